// Stands in for the maker's in-house framework (not shipped with the app): another name of the
// app's settings (ConfigManager).
package com.obdera.frame.config;

/** The same settings as ConfigManager: Config.getInstance() returns the one ConfigManager. */
public class Config extends ConfigManager {

	protected Config() {
	}
}
