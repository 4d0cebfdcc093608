/*
 * Static helpers with no shared state: display size and density from the context's resources, the
 * line spacing rule used by the content views, a URL builder that hands off to StringUtil, and
 * small string, number and file checks.
 */
package com.obdera.chinaacc.ebook.app.util;

import android.content.Context;
import android.util.DisplayMetrics;

import com.obdera.frame.util.StringUtil;

import java.io.File;
import java.util.Map;

/**
 * Screen sizes and unit conversion, plus the small string, number and file tests the app keeps
 * here.
 */
public class ScreenUtil {

	/**
	 * @return width and height of the screen in pixels
	 */
	public static int[] getScreenSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new int[] { dm.widthPixels, dm.heightPixels };
	}

	public static int dip2px(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel. Example: density 2.75 and 10 dp give 27.5 + 0.5 = 28.
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * Extra line spacing, in pixels, for text of the given size in pixels.
	 */
	public static float getLineSpacingExtra(int textSize) {
		// Example: 20 px text gets 8 px of extra spacing.
		return textSize * 0.4f;
	}

	public static String buildUrl(String url, Map<String, String> params) {
		return StringUtil.buildUrl(url, params);
	}

	public static boolean isEmpty(String s) {
		// Text made only of whitespace counts as empty.
		return s == null || s.trim().length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/** Not empty and not the text "null". */
	public static boolean isValid(String s) {
		// Also rejects "NULL" or " null ", in any case and with surrounding spaces.
		return !isEmpty(s) && !"null".equalsIgnoreCase(s.trim());
	}

	/** A plain decimal number such as "12" or "12.50". */
	public static boolean isNumeric(String s) {
		// Allows an optional minus and at most one fraction part; "+1", ".5", "1." and "1e3" all
		// fail, while surrounding spaces are allowed.
		return s != null && s.trim().matches("-?\\d+(\\.\\d+)?");
	}

	/**
	 * The first decimal number in the text ("¥12.50" gives 12.5), or 0 when there is none.
	 */
	public static double parseNumber(String s) {
		if (s == null) {
			return 0;
		}
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("-?\\d+(\\.\\d+)?").matcher(s);
		// Only the first match counts. Example: "-3.5 to 7" gives -3.5, and "1,200" gives 1.
		return m.find() ? Double.parseDouble(m.group()) : 0;
	}

	public static boolean fileExists(String path) {
		// A null or blank path returns false without touching the file system.
		return !isEmpty(path) && new File(path).exists();
	}
}
