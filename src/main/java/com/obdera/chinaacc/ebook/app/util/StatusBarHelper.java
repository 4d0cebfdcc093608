/*
 * Holds the window of one activity, taken once in the constructor, and changes its status bar
 * flags by API level; each setter does nothing on levels that lack the feature. On API 21 and
 * later, setTranslucent(true) is what lets setStatusBarColor take effect.
 */
package com.obdera.chinaacc.ebook.app.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status bar of an activity's window: the app draws its background in a colour of its own, with
 * light or dark icons.
 */
public class StatusBarHelper {

	private Window window;

	public StatusBarHelper(Activity activity) {
		window = activity.getWindow();
	}

	/**
	 * On: the app takes over the status bar background (from API 21 it paints it in the colour of
	 * setStatusBarColor; on API 19 and 20 the bar is made translucent).
	 */
	public void setTranslucent(boolean on) {
		if (Build.VERSION.SDK_INT >= 21) {
			if (on) {
				// The translucent flag is cleared because, while it is set, the system ignores the
				// colour given through setStatusBarColor.
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			} else {
				// Turning off only clears the drawing flag; the translucent flag stays cleared.
				window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			}
		} else if (Build.VERSION.SDK_INT >= 19) {
			if (on) {
				window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			} else {
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			}
		}
	}

	/**
	 * @param color ARGB colour of the status bar (API 21 and later)
	 */
	public void setStatusBarColor(int color) {
		if (Build.VERSION.SDK_INT >= 21) {
			window.setStatusBarColor(color);
		}
	}

	/**
	 * Dark status bar icons for a light bar (API 23 and later).
	 */
	public void setDarkFont(boolean dark) {
		if (Build.VERSION.SDK_INT >= 23) {
			View decor = window.getDecorView();
			// Reads the flags, changes one bit and writes them back, so the decor view's other
			// system UI flags are kept.
			int flags = decor.getSystemUiVisibility();
			if (dark) {
				flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			} else {
				flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			}
			decor.setSystemUiVisibility(flags);
		}
	}
}
