/*
 * Converts server timestamp strings into Dates and renders them in two display styles. It returns
 * an empty string when a value is missing or cannot be parsed. The String overloads go through
 * parseDate and then the Date overloads.
 */
package com.obdera.chinaacc.ebook.faq.util;

import com.obdera.frame.util.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FaqDateUtils {
    public static final SimpleDateFormat shortFormat = new SimpleDateFormat("d/M HH:mm");
    public static final SimpleDateFormat dottedFormat = new SimpleDateFormat("yyyy.M.d HH:mm");

    private static final SimpleDateFormat isoSecondFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");
    private static final SimpleDateFormat isoMinuteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public static String formatShort(Date date) {
        return date != null ? shortFormat.format(date) : "";
    }

    public static String formatDotted(Date date) {
        return date != null ? dottedFormat.format(date) : "";
    }

    public static String formatShort(String dateString) {
        return formatShort(parseDate(dateString));
    }

    public static String formatDotted(String dateString) {
        return formatDotted(parseDate(dateString));
    }

    /**
     * Tries the pattern with seconds first, because SimpleDateFormat.parse accepts a leading
     * match: the minute pattern would also accept a string with seconds and drop them. Null or
     * empty input returns null without parsing, and a string matching neither pattern also yields
     * null.
     */
    public static Date parseDate(String dateString) {
        Date date = null;
        if (StringUtil.isNotEmpty(dateString)) {
            try {
                date = isoSecondFormat.parse(dateString);
            } catch (ParseException e) {
                try {
                    date = isoMinuteFormat.parse(dateString);
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return date;
    }
}
