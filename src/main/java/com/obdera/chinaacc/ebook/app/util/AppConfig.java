/*
 * Static accessors that look up string settings by key in the Properties held by the ConfigManager
 * singleton. Every call fetches the singleton and its Properties again, so each value reflects
 * what that object holds at call time rather than a copy taken once. A key missing from the
 * Properties yields null, and keys are matched exactly, including case.
 */
package com.obdera.chinaacc.ebook.app.util;

import com.obdera.frame.config.ConfigManager;

public class AppConfig {

	/**
	 * This key and the other OPEN_APP_ keys are upper case, unlike the lower-case keys below;
	 * lookups are case-sensitive, so the properties source must use each spelling exactly.
	 */
	public static String getOpenAppAction() {
		return ConfigManager.getInstance().getProperties().getProperty("OPEN_APP_ACTION");
	}

	public static String getOpenAppPackageName() {
		return ConfigManager.getInstance().getProperties().getProperty("OPEN_APP_PACKAGENAME");
	}
	
	public static String getPlatformSource() {
		return ConfigManager.getInstance().getProperties().getProperty("platformsource");
	}

	public static String getOpenAppDownload() {
		return ConfigManager.getInstance().getProperties().getProperty("OPEN_APP_DOWNLOAD");
	}
	
	public static String getBookPath() {
		return ConfigManager.getInstance().getProperties().getProperty("bookpath");
	}
	
	public static String getPhoneCode() {
		return ConfigManager.getInstance().getProperties().getProperty("phonecode");
	}

	public static String getTryPath() {
		return ConfigManager.getInstance().getProperties().getProperty("trypath");
	}

	public static String getDownloadPath() {
		return ConfigManager.getInstance().getProperties().getProperty("downloadpath");
	}

	public static String getPersonalKey() {
		return ConfigManager.getInstance().getProperties().getProperty("personal_key");
	}

	public static String getMemberApi() {
		return ConfigManager.getInstance().getProperties().getProperty("memberapi");
	}

	public static String getLoginPersonalKey() {
		return ConfigManager.getInstance().getProperties().getProperty("login_personal_key");
	}

	public static String getApiHost() {
		return ConfigManager.getInstance().getProperties().getProperty("apihost");
	}

	public static String getApiUrl() {
		return ConfigManager.getInstance().getProperties().getProperty("apiurl");
	}

	public static String getPrivateKey() {
		return ConfigManager.getInstance().getProperties().getProperty("private_key");
	}

	public static String getSignKey() {
		return ConfigManager.getInstance().getProperties().getProperty("sign_key");
	}

	/**
	 * Unlike every other getter here, this returns a fixed name and never consults the
	 * configuration.
	 */
	public static String getListFileName() {
		return "list.xml";
	}

}
