/*
 * Static helpers: one broadcasts a login or logout action, and the other counts history rows whose
 * state is "0" through the provider.
 */
package com.obdera.chinaacc.ebook.jpush.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.obdera.chinaacc.ebook.jpush.JPushHistoryContentProvider;

public class JPushStatusHelper {

	public static void broadcastLoginState(Context cxt, boolean isLogin) {
		Intent intent = new Intent();
		if (isLogin) {
			intent.setAction("com.obdera.chinaacc.ebook.Login");
		} else {
			intent.setAction("com.obdera.chinaacc.ebook.Logout");

		}
		cxt.sendBroadcast(intent);
	}

	public static int getUnreadCount(Context cxt) {
		int result = 0;
		// Passing a selection overrides the provider's package filter, so rows from every package
		// are counted. The result is 0 when the cursor is null or has no row.
		String[] projection = { "count(_id)" };
		String selection = "state=?";
		String[] selectionArgs = { "0" };
		Cursor c = cxt.getContentResolver().query(
				JPushHistoryContentProvider.historyUri, projection,
				selection, selectionArgs, null);
		if (c != null && c.moveToFirst()) {
			result = c.getInt(0);
			c.close();
		}
		return result;
	}

}
