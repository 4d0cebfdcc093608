// Stands in for the maker's in-house framework (not served by any registry): only the members the app calls.
package com.obdera.statistics;

import android.text.TextUtils;
import android.util.Log;

/**
 * User statistics: each event is written to the log, its fields joined by '|'. No network.
 * com.obdera.analytics.UserStatistics, LoginAnalysis and UserAnalysis record through here.
 */
public class UserStatistics {

	private static final String TAG = "UserStatistics";

	public static void recordLogin(String uid, String userName) {
		record("login", uid, userName);
	}

	public static void recordLoginLimit(String uid, String userName) {
		record("login_limit", uid, userName);
	}

	public static void recordRegister(String uid, String phone, String userName) {
		record("register", uid, phone, userName);
	}

	public static void recordKicked(String uid, String userName) {
		record("kicked", uid, userName);
	}

	public static void recordCourseClick(String uid, String cwareId, String videoId, boolean isBuy,
			String startSeconds, String url) {
		record("course_click", uid, cwareId, videoId, String.valueOf(isBuy), startSeconds, url);
	}

	/** Writes one event (also used by the other statistics names of the framework). */
	public static void record(String event, String... fields) {
		Log.i(TAG, event + ": " + TextUtils.join("|", fields));
	}
}
