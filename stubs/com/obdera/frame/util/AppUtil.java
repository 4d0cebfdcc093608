// Stands in for the maker's in-house framework (not served by any registry): only the members the app calls.
package com.obdera.frame.util;

import android.app.Activity;
import android.content.Context;

import com.obdera.frame.activity.BaseApplication;

/** Version name and "quit the app"; the other exit names (ExitUtil, ActivityUtil) delegate to exit here. */
public class AppUtil {

	public static String getVersionName(Context context) {
		return VersionUtil.getVersionName(context);
	}

	/** Finishes every screen on the application's activity list, then the given one. */
	public static void exit(Activity activity) {
		BaseApplication app = BaseApplication.getInstance();
		if (app != null) {
			app.exit();
		}
		if (activity != null && !activity.isFinishing()) {
			activity.finish();
		}
	}
}
