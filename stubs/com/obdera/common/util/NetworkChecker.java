// Stands in for the maker's in-house framework (not served by any registry): only the members the app calls.
package com.obdera.common.util;

import android.content.Context;

import com.obdera.frame.util.NetworkUtil;

/** Another name of com.obdera.frame.util.NetworkUtil. */
public class NetworkChecker {

	public static boolean isConnected(Context context) {
		return NetworkUtil.isNetworkAvailable(context);
	}
}
