// Stands in for the maker's in-house framework (not served by any registry): only the members the app calls.
package com.obdera.frame.utils;

import java.util.Map;

/** Another name of com.obdera.frame.util.StringUtil. */
public class StringUtil {

	public static boolean isEmpty(String s) {
		return com.obdera.frame.util.StringUtil.isEmpty(s);
	}

	public static String buildUrl(String url, Map<String, String> params) {
		return com.obdera.frame.util.StringUtil.buildUrl(url, params);
	}
}
