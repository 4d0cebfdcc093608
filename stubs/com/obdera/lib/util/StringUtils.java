// Stands in for the maker's in-house framework (not served by any registry): only the members the app calls.
package com.obdera.lib.util;

import com.obdera.frame.util.StringUtil;

/** Another name of com.obdera.frame.util.StringUtil. */
public class StringUtils {

	public static boolean isNotEmpty(String s) {
		return StringUtil.isNotEmpty(s);
	}
}
