// Stand-in for the iFlytek MSC speech SDK's SpeechUtility (not served by any registry): keeps the
// application context and the given app parameters; there is no speech service to log in to.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

	private static SpeechUtility utility;
	private final Context context;
	private final String params;

	private SpeechUtility(Context context, String params) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.params = params;
	}

	public static synchronized SpeechUtility createUtility(Context context, String params) {
		if (utility == null) {
			utility = new SpeechUtility(context, params);
		}
		return utility;
	}

	public String getParameter(String key) {
		if (params == null) {
			return null;
		}
		for (String pair : params.split(",")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).trim().equals(key)) {
				return pair.substring(eq + 1).trim();
			}
		}
		return null;
	}
}
