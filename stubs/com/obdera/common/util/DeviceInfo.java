// Stands in for the maker's in-house framework (not served by any registry): only the members the app calls.
package com.obdera.common.util;

import android.content.Context;

import com.obdera.frame.util.VersionUtil;

/** The app's version name (another name of VersionUtil.getVersionName). */
public class DeviceInfo {

	public static String getVersion(Context context) {
		return VersionUtil.getVersionName(context);
	}
}
