// Stands in for the maker's in-house framework (not served by any registry): only the members the app calls.
package com.obdera.frame.util;

import android.content.Context;

public class AppInfoUtil {

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}
}
