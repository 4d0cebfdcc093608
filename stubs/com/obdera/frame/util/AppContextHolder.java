// Stands in for the maker's in-house framework (not served by any registry): only the members the app calls.
package com.obdera.frame.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.TouchDelegate;
import android.view.View;

import com.obdera.frame.activity.BaseApplication;

/** The application context and display values for code that has no Context at hand. */
public class AppContextHolder {

	/** Display density of this device. */
	public static float density = Resources.getSystem().getDisplayMetrics().density;
	/** Scale of this display for text sizes; equal to the density, so sizes given in sp pass unchanged. */
	public static float displayScale = density;

	public static Context getContext() {
		BaseApplication app = BaseApplication.getInstance();
		return app == null ? null : app.getApplicationContext();
	}

	public static Drawable getDrawable(int id) {
		return getContext().getResources().getDrawable(id);
	}

	public static String getString(int id) {
		return getContext().getString(id);
	}

	/** Widens the view's touch area by the given pixels through a TouchDelegate on its parent. */
	public static void expandTouchArea(final View view, final int top, final int bottom, final int left,
			final int right) {
		final View parent = (View) view.getParent();
		if (parent == null) {
			return;
		}
		parent.post(new Runnable() {
			@Override
			public void run() {
				Rect bounds = new Rect();
				view.getHitRect(bounds);
				bounds.top -= top;
				bounds.bottom += bottom;
				bounds.left -= left;
				bounds.right += right;
				parent.setTouchDelegate(new TouchDelegate(bounds, view));
			}
		});
	}
}
