/*
 * Stores download settings in the preferences provided by BasePreference; a lazily created
 * singleton writes the downloadcheck flag with commit, which finishes the write before returning.
 */
package com.obdera.chinaacc.ebook.shelf.download;

import android.content.SharedPreferences;

import com.obdera.frame.prefs.BasePreference;

public class DownloadPrefs extends BasePreference {
	protected static DownloadPrefs instance;

	public static DownloadPrefs getInstance() {
		if (instance == null) {
			instance = new DownloadPrefs();
		}
		return instance;
	}

	public void setDownloadCheck(boolean check) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("downloadcheck", check);
		editor.commit();
	}


}
