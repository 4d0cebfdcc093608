// Stands in for the maker's in-house framework (not shipped with the app): the app's settings,
// read from .properties files in the app's assets.
package com.obdera.frame.config;

import android.content.Context;

import com.obdera.frame.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/** One set of properties for the app; each loadConfig adds the keys of one asset file. */
public class ConfigManager {

	private static ConfigManager instance;
	private final Properties properties = new Properties();

	protected ConfigManager() {
	}

	public static synchronized ConfigManager getInstance() {
		if (instance == null) {
			instance = new ConfigManager();
		}
		return instance;
	}

	/** Reads the named .properties file (UTF-8) from the assets into the shared properties. */
	public void loadConfig(Context context, String assetName) {
		InputStream in = null;
		try {
			in = context.getAssets().open(assetName);
			properties.load(new InputStreamReader(in, "UTF-8"));
		} catch (IOException e) {
			Logger.error("ConfigManager", "cannot load " + assetName + ": " + e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	public Properties getProperties() {
		return properties;
	}

	public Properties getConfig() {
		return properties;
	}
}
