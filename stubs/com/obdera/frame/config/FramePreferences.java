// Stands in for the maker's in-house framework (not shipped with the app): the framework's own
// stored values.
package com.obdera.frame.config;

/** Stored values of the framework, in the shared preferences. */
public class FramePreferences extends BasePreferences {

	private static FramePreferences instance;

	public static synchronized FramePreferences getInstance() {
		if (instance == null) {
			instance = new FramePreferences();
		}
		return instance;
	}

	public void putLong(String key, long value) {
		preferences.edit().putLong(key, value).commit();
	}
}
