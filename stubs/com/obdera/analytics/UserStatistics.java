// Stands in for the maker's in-house framework (not served by any registry): only the members the app calls.
package com.obdera.analytics;

/** Another name of com.obdera.statistics.UserStatistics (events recorded on the device, no network). */
public class UserStatistics {

	public static void onLogin(String uid, String userName) {
		com.obdera.statistics.UserStatistics.recordLogin(uid, userName);
	}

	public static void onLoginLimited(String uid, String userName) {
		com.obdera.statistics.UserStatistics.recordLoginLimit(uid, userName);
	}

	public static void onRegister(String uid, String phone, String userName) {
		com.obdera.statistics.UserStatistics.recordRegister(uid, phone, userName);
	}

	/** Marks the end of the user's session (logout). */
	public static void stop() {
		com.obdera.statistics.UserStatistics.record("logout");
	}

	public static void syncBook(String uid, String bookId) {
		com.obdera.statistics.UserStatistics.record("sync_book", uid, bookId);
	}
}
