// Stands in for the maker's in-house framework (not shipped with the app): toasts, optionally with
// an icon beside the text.
package com.obdera.frame.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/** The same toasts as ToastUtil, plus one with an icon. */
public class TipToast {

	public static void showText(Context context, String text) {
		ToastUtil.showToast(context, text, Toast.LENGTH_SHORT);
	}

	public static void showTextRes(Context context, int resId) {
		ToastUtil.showToast(context, context.getString(resId), Toast.LENGTH_SHORT);
	}

	/** A toast of the text resource with the drawable resource above it. */
	public static void show(Context context, int iconRes, int textRes) {
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		TextView view = new TextView(context);
		view.setText(textRes);
		view.setGravity(Gravity.CENTER);
		view.setPadding(pad, pad, pad, pad);
		view.setBackgroundColor(0xcc000000);
		view.setTextColor(0xffffffff);
		view.setCompoundDrawablePadding(pad / 2);
		view.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
		Toast toast = new Toast(context);
		toast.setView(view);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
