// Stands in for the maker's in-house framework (not shipped with the app): the preference file the
// framework's preference classes share.
package com.obdera.frame.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdera.frame.activity.BaseApplication;

/**
 * The framework keeps its preferences (BasePreferences, BasePreference, FramePreferences,
 * PreferenceManager) in the app's default preference file.
 */
public class SharedPrefStore {

	private static Context context;

	public static void init(Context ctx) {
		context = ctx.getApplicationContext();
	}

	/** The shared preferences, from the context given to init or else the application's. */
	public static SharedPreferences get() {
		Context ctx = context != null ? context : BaseApplication.appContext;
		return android.preference.PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	/** Removes every stored preference. */
	public static void clearAll() {
		get().edit().clear().commit();
	}
}
