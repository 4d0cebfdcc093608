// Stands in for the maker's in-house framework (not served by any registry): only the members the app calls.
package com.obdera.frame.analysis;

import com.obdera.frame.config.ConfigManager;

import java.util.Properties;

/** Server addresses of the analysis part, built from the app's config (key memberapi). */
public class AnalysisConfig {

	public static final String WARNING_PATH = "/api/user/warning";
	public static final String FEEDBACK_PATH = "/api/feedback";

	/** The page that warns a user about an unusual account use. */
	public static String WARNING_URL = memberApi() + WARNING_PATH;

	static String memberApi() {
		Properties p = ConfigManager.getInstance().getProperties();
		String api = p == null ? null : p.getProperty("memberapi");
		return api == null ? "" : api;
	}
}
