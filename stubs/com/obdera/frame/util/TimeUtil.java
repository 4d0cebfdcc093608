// Stands in for the maker's in-house framework (not served by any registry): only the members the app calls.
package com.obdera.frame.util;

import java.util.Date;
import java.util.Locale;

/** Current-time texts (as DateUtil.format) and the player clock. */
public class TimeUtil {

	public static String format(Date date) {
		return DateUtil.format(date);
	}

	public static String getCurrentTime() {
		return DateUtil.format(new Date());
	}

	public static String now() {
		return DateUtil.format(new Date());
	}

	/** Seconds as "mm:ss", or "h:mm:ss" from one hour on. */
	public static String formatTime(int seconds) {
		if (seconds < 0) {
			seconds = 0;
		}
		int h = seconds / 3600;
		int m = seconds % 3600 / 60;
		int s = seconds % 60;
		if (h > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
		}
		return String.format(Locale.US, "%02d:%02d", m, s);
	}

	/** "h:mm:ss", "mm:ss" or a plain number of seconds to seconds (0 when empty or not a time). */
	public static int parseSeconds(String time) {
		if (StringUtil.isEmpty(time)) {
			return 0;
		}
		int total = 0;
		try {
			for (String part : time.trim().split(":")) {
				total = total * 60 + (int) Double.parseDouble(part.trim());
			}
		} catch (NumberFormatException e) {
			return 0;
		}
		return total;
	}
}
