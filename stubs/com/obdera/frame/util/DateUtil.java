// Stands in for the maker's in-house framework (not served by any registry): only the members the app calls.
package com.obdera.frame.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Date texts: format = "yyyy-MM-dd HH:mm:ss", formatDate = "yyyy-MM-dd". TimeUtil's date texts delegate here. */
public class DateUtil {

	public static String format(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
	}

	public static String formatDate(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
	}
}
