// Stands in for the maker's in-house framework (not served by any registry): only the members the app calls.
package com.obdera.frame.util;

import java.util.Map;

/** Another name of StringUtil.buildUrl. */
public class UrlUtil {

	public static String buildUrl(String url, Map<String, String> params) {
		return StringUtil.buildUrl(url, params);
	}
}
