// Stands in for the maker's in-house framework (not served by any registry): only the members the app calls.
package com.obdera.frame.util;

import android.app.Activity;

/** Another name of AppUtil.exit. */
public class ExitUtil {

	public static void exit(Activity activity) {
		AppUtil.exit(activity);
	}
}
