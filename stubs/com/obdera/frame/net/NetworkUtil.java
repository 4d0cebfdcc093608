// Stands in for the maker's in-house framework (not served by any registry): only the members the app calls.
package com.obdera.frame.net;

import android.content.Context;

/** Another name of com.obdera.frame.util.NetworkUtil. */
public class NetworkUtil {

	public static boolean isNetworkAvailable(Context context) {
		return com.obdera.frame.util.NetworkUtil.isNetworkAvailable(context);
	}

	public static boolean isConnected(Context context) {
		return com.obdera.frame.util.NetworkUtil.isNetworkAvailable(context);
	}
}
