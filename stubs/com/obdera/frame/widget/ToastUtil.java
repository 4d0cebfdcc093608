// Stands in for the maker's in-house framework (not shipped with the app): short messages shown
// as toasts.
package com.obdera.frame.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Shows toasts; calls from worker threads are passed to the main thread. */
public class ToastUtil {

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	static void showToast(final Context context, final CharSequence text, final int duration) {
		if (context == null || text == null) {
			return;
		}
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, text, duration).show();
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, text, duration).show();
				}
			});
		}
	}

	public static void show(Context context, String text) {
		showToast(context, text, Toast.LENGTH_SHORT);
	}

	public static void show(Context context, int resId) {
		showToast(context, context.getString(resId), Toast.LENGTH_SHORT);
	}

	public static void showToast(Context context, String text) {
		showToast(context, text, Toast.LENGTH_SHORT);
	}

	public static void showToast(Context context, int resId) {
		showToast(context, context.getString(resId), Toast.LENGTH_SHORT);
	}

	public static void showText(Context context, String text) {
		showToast(context, text, Toast.LENGTH_SHORT);
	}

	public static void showTextRes(Context context, int resId) {
		showToast(context, context.getString(resId), Toast.LENGTH_SHORT);
	}

	public static void showShort(Context context, String text) {
		showToast(context, text, Toast.LENGTH_SHORT);
	}

	public static void showLong(Context context, String text) {
		showToast(context, text, Toast.LENGTH_LONG);
	}

	public static void showMessage(Context context, String text) {
		showToast(context, text, Toast.LENGTH_SHORT);
	}

	public static void showNotice(Context context, String text) {
		showToast(context, text, Toast.LENGTH_LONG);
	}
}
