// Stand-in for the JPush Android client's JPushInterface (not served by any registry). It keeps the
// push state (stopped flag, alias and tags) in the app's preferences and delivers nothing by itself:
// there is no push service here.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class JPushInterface {

	private static final String PREFS = "jpush_stand_in";
	private static final String KEY_STOPPED = "stopped";
	private static final String KEY_ALIAS = "alias";
	private static final String KEY_TAGS = "tags";

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static boolean isPushStopped(Context context) {
		return prefs(context).getBoolean(KEY_STOPPED, false);
	}

	public static void stopPush(Context context) {
		prefs(context).edit().putBoolean(KEY_STOPPED, true).commit();
	}

	public static void resumePush(Context context) {
		prefs(context).edit().putBoolean(KEY_STOPPED, false).commit();
	}

	public static void setAliasAndTags(Context context, String alias, Set<String> tags) {
		SharedPreferences.Editor editor = prefs(context).edit();
		if (alias != null) {
			editor.putString(KEY_ALIAS, alias);
		}
		if (tags != null) {
			editor.putStringSet(KEY_TAGS, new HashSet<String>(tags));
		}
		editor.commit();
	}

	public static String getAlias(Context context) {
		return prefs(context).getString(KEY_ALIAS, null);
	}

	public static Set<String> getTags(Context context) {
		return Collections.unmodifiableSet(prefs(context).getStringSet(KEY_TAGS, new HashSet<String>()));
	}
}
