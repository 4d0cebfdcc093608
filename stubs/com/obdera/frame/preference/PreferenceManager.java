// Stands in for the maker's in-house framework (not shipped with the app): string values kept in
// the shared preferences.
package com.obdera.frame.preference;

import com.obdera.frame.config.BasePreferences;

/** Reads and writes single values of the shared preferences. */
public class PreferenceManager extends BasePreferences {

	private static PreferenceManager instance;

	public static synchronized PreferenceManager getInstance() {
		if (instance == null) {
			instance = new PreferenceManager();
		}
		return instance;
	}

	public void putString(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}

	public String getString(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	public void remove(String key) {
		preferences.edit().remove(key).commit();
	}
}
