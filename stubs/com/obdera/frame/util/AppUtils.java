// Stands in for the maker's in-house framework (not served by any registry): only the members the app calls.
package com.obdera.frame.util;

import android.content.Context;

import com.obdera.frame.crypto.HashUtil;

/** The app code (key of the app's local ciphers) and the key of the local video files. */
public class AppUtils {

	/** A 16-character code derived from the package name (MD5 cut to 16), stable for the install's package. */
	public static String getAppCode(Context context) {
		return HashUtil.hash(context.getPackageName(), 16);
	}

	/** The key the local video files are encrypted with (see com.obdera.encode.Encode). */
	public static String getEncodeKey(Context context) {
		return HashUtil.hash(context.getPackageName() + ".video", 16);
	}
}
