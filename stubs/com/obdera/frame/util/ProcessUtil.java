// Stands in for the maker's in-house framework (not served by any registry): only the members the app calls.
package com.obdera.frame.util;

import android.app.Activity;

/** Quits the app (AppUtil.exit) and ends its process. */
public class ProcessUtil {

	public static void exitProcess(Activity activity) {
		AppUtil.exit(activity);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
