// Stands in for the maker's in-house framework (not served by any registry): the push client's receiver,
// which keeps each pushed message in the history that the message centre lists.
package com.obdera.frame.jpush.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.obdera.chinaacc.ebook.jpush.JPushHistoryContentProvider;

import org.json.JSONException;
import org.json.JSONObject;

import cn.jpush.android.api.JPushInterface;

/** Stores a received message (title, content, its extras and their "url") as an unread history row. */
public class JPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("title", intent.getStringExtra(JPushInterface.EXTRA_TITLE));
		values.put("content", intent.getStringExtra(JPushInterface.EXTRA_MESSAGE));
		String extras = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
		values.put("query", extras);
		if (extras != null) {
			try {
				values.put("url", new JSONObject(extras).optString("url"));
			} catch (JSONException e) {
				// extras that are no JSON carry no link
			}
		}
		context.getContentResolver().insert(JPushHistoryContentProvider.historyUri, values);
	}
}
