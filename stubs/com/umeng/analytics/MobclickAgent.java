// Stand-in for the Umeng analytics SDK's MobclickAgent (not served by any registry): analytics are
// not collected here, so every call is a no-op.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onEvent(Context context, String eventId) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void setCatchUncaughtExceptions(boolean enabled) {
	}
}
