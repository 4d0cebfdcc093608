// Stands in for the maker's in-house framework (not shipped with the app): another name of the
// progress dialogs of DialogUtil.
package com.obdera.frame.widget;

import android.app.ProgressDialog;
import android.content.Context;

public class DialogFactory {

	public static ProgressDialog createLoadingDialog(Context context, String message) {
		return DialogUtil.createProgressDialog(context, message);
	}
}
