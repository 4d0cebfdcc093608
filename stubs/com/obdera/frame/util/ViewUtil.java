// Stands in for the maker's in-house framework (not served by any registry): only the members the app calls.
package com.obdera.frame.util;

import android.view.View;

/** Another name of AppContextHolder.expandTouchArea. */
public class ViewUtil {

	public static void expandTouchArea(View view, int top, int bottom, int left, int right) {
		AppContextHolder.expandTouchArea(view, top, bottom, left, right);
	}
}
