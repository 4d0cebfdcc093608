// Stands in for the maker's in-house framework (not shipped with the app): another name of the
// toasts of ToastUtil.
package com.obdera.frame.widget;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {

	public static void show(Context context, String text) {
		ToastUtil.showToast(context, text, Toast.LENGTH_SHORT);
	}
}
