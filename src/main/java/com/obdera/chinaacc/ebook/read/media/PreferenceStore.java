/*
 * Gives process-wide access to one private SharedPreferences file. init must run before any
 * instance method, because only init sets the static prefs that getString, putString and clear
 * use; getInstance just returns a singleton without state of its own.
 */
package com.obdera.chinaacc.ebook.read.media;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdera.frame.util.StringUtil;

public class PreferenceStore {
    private static Context context;
    private static String prefsName = "SYNC_UPDATE_TIME";
    private static PreferenceStore instance;
    public static SharedPreferences prefs;

    protected PreferenceStore() {
    }

    public static void init(Context context) {
        PreferenceStore.context = context;
        if (StringUtil.isNotEmpty(prefsName)) {
            prefs = PreferenceStore.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
    }

    /** Opens the preferences file again (after a login the stored values are read anew). */
    public void loadSettings() {
        init(context);
    }

    public static PreferenceStore getInstance() {
        if (instance == null) {
            instance = new PreferenceStore();
        }
        return instance;
    }

    public void clear() {
        SharedPreferences.Editor settings = prefs.edit();
        settings.clear();
        settings.commit();

    }

    public String getString(String key) {
        // A missing key reads as an empty string.
        String str = prefs.getString(key, "");
        return str;
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor settings = prefs.edit();
        // A null value deletes the key instead of storing it. commit writes synchronously on the
        // calling thread.
        if (value == null) {
            settings.remove(key);
        } else {
            settings.putString(key, value);
        }
        settings.commit();

    }

}
