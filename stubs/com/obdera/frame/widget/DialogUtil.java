// Stands in for the maker's in-house framework (not shipped with the app): progress dialogs.
package com.obdera.frame.widget;

import android.app.ProgressDialog;
import android.content.Context;

/** Builds (does not show) a spinning progress dialog with a message. */
public class DialogUtil {

	public static ProgressDialog createProgressDialog(Context context, String message) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setIndeterminate(true);
		dialog.setMessage(message);
		return dialog;
	}
}
