// Stand-in for the JPush Android client's JPushInterface (not served by any registry). It keeps the
// stopped flag in the app's preferences; alias and tags go nowhere. There is no push service here:
// deliver() hands a message to the app as the push service would, as its MESSAGE_RECEIVED broadcast.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;

public class JPushInterface {

	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String EXTRA_TITLE = "cn.jpush.android.TITLE";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	private static final String PREFS = "jpush_stand_in";
	private static final String KEY_STOPPED = "stopped";

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static boolean isPushStopped(Context context) {
		return prefs(context).getBoolean(KEY_STOPPED, false);
	}

	/**
	 * Here this only clears the stored flag. JPush's resumePush restarts its push service.
	 */
	public static void resumePush(Context context) {
		prefs(context).edit().putBoolean(KEY_STOPPED, false).commit();
	}

	/**
	 * Empty here, so the alias and tags go nowhere. JPush sends them to its push server for
	 * targeting.
	 */
	public static void setAliasAndTags(Context context, String alias, Set<String> tags) {
	}

	/** Hands a pushed message (url may be null) to the app's receiver; nothing arrives while push is stopped. */
	public static void deliver(Context context, String title, String content, String url) {
		if (isPushStopped(context)) {
			return;
		}
		JSONObject extras = new JSONObject();
		try {
			extras.put("url", url);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		Intent intent = new Intent(ACTION_MESSAGE_RECEIVED);
		intent.addCategory(context.getPackageName());
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_TITLE, title);
		intent.putExtra(EXTRA_MESSAGE, content);
		intent.putExtra(EXTRA_EXTRA, extras.toString());
		context.sendBroadcast(intent);
	}
}
