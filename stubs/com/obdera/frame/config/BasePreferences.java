// Stands in for the maker's in-house framework (not shipped with the app): the base of the app's
// preference classes.
package com.obdera.frame.config;

import android.content.SharedPreferences;

/**
 * Gives subclasses the shared preferences of the application. Static: AppPreferences reads it
 * from static methods too.
 */
public class BasePreferences {

	protected static SharedPreferences preferences;

	public BasePreferences() {
		preferences = SharedPrefStore.get();
	}
}
