package com.obdera.chinaacc.ebook.app.config;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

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
		Properties properties = new Properties();
		InputStream in = null;
		try {
			in = context.getAssets().open(fileName);
			properties.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		MORE_APP_URL = properties.getProperty("MORE_APP_URL", MORE_APP_URL);
	}
}
