// Stands in for the maker's in-house framework (not shipped with the app): another name of the base
// of the app's preference classes (config.BasePreferences).
package com.obdera.frame.prefs;

import com.obdera.frame.config.BasePreferences;

/** The same as BasePreferences: subclasses get the shared preferences. */
public class BasePreference extends BasePreferences {
}
