/*
 * Converts between Date values and a few fixed text patterns through shared static
 * SimpleDateFormat instances, which use the default time zone. Parsing falls back from the
 * dash-separated pattern to the pattern Date.toString produces, and every formatter maps a null
 * Date to an empty string instead of throwing.
 */
package com.obdera.chinaacc.ebook.app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

	private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	private static final SimpleDateFormat fileNameFormat = new SimpleDateFormat(
			"yyyyMMdd-HHmmss");
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd");
	/**
	 * Locale.US lets English day and month names parse whatever the device locale is.
	 */
	private static final SimpleDateFormat usDateFormat = new SimpleDateFormat(
			"EEE MMM dd HH:mm:ss z yyyy",Locale.US);

	/** 解析时间 **/
	public static Date parseDate(String dateString) {
		// Returns null when the input is empty or neither pattern matches; parse failures are only
		// printed, not thrown.
		Date date = null;
		if (com.obdera.frame.util.StringUtil.isNotNull(dateString)) {
			try {
				date = dateTimeFormat.parse(dateString);
			} catch (ParseException e) {
				// try to parse date
				try {
					date = usDateFormat.parse(dateString);
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
			}
		}
		return date;
	}

	public static String formatDate(Date date) {
		return date != null ? dateFormat.format(date) : "";
	}

	public static String formatDateTime(Date date) {
		return date != null ? dateTimeFormat.format(date) : "";
	}

	public static String formatDay(Date date) {
		return date != null ? dateFormat.format(date) : "";
	}

	public static String formatFileTime(Date date) {
		return date != null ? fileNameFormat.format(date) : "";
	}

	public static String formatMillisString(String dates) {
		String millis = "";
		if (com.obdera.frame.util.StringUtil.isNotNull(dates)) {
			// A dash at index 8 matches the yyyyMMdd-HHmmss shape, so such input is returned
			// unchanged; anything else is read as epoch milliseconds from the text before the
			// first dash, e.g. "12345-abc" parses as 12345.
			if (dates.indexOf("-") != 8) {
				// Long.valueOf throws NumberFormatException when that prefix is not a whole
				// number, and nothing here catches it.
				long time = Long.valueOf(dates.indexOf("-") < 0 ? dates : dates.substring(0, dates.indexOf("-")));
				Date date = new Date(time);
				 millis=fileNameFormat.format(date);
			}else{
				millis=dates;
			}
		}
		return millis;
	}
	
	/** 获取当前系统时间 **/
	public static String currentDateTime() {
		Date date = new Date();
		return dateTimeFormat.format(date);
	}

}
