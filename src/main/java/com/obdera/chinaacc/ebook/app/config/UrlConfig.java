/*
 * Keeps app addresses in static fields that loadConfig fills from a properties file through
 * ConfigManager; until loadConfig runs, MORE_APP_URL is null. getInstance lazily creates one
 * shared instance under a lock, and that instance only serves to call loadConfig.
 */
package com.obdera.chinaacc.ebook.app.config;

import android.content.Context;

import com.obdera.frame.config.ConfigManager;

/**
 * Full addresses read from an assets properties file (url.properties) at start.
 */
public class UrlConfig {

	/** 更多应用 */
	public static String MORE_APP_URL;

	private static UrlConfig instance;

	private UrlConfig() {
	}

	public static synchronized UrlConfig getInstance() {
		if (instance == null) {
			instance = new UrlConfig();
		}
		return instance;
	}

	/**
	 * Loads the assets file; a key missing from it leaves its field as it was.
	 */
	public void loadConfig(Context context, String fileName) {
		ConfigManager.getInstance().loadConfig(context, fileName);
		// Read right after the load above, from the properties ConfigManager now holds.
		MORE_APP_URL = ConfigManager.getInstance().getProperties().getProperty("MORE_APP_URL", MORE_APP_URL);
	}
}
