// Stands in for the maker's in-house framework (not shipped with the app): the base of dialogs
// whose content view draws its own frame.
package com.obdera.frame.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;

/** A dialog without title and window background; setWindowParams sizes and places it. */
public abstract class BaseDialog extends Dialog {

	public BaseDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	/** Sets the window width in pixels and its gravity on screen. */
	protected void setWindowParams(int width, int gravity) {
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = width;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.gravity = gravity;
		window.setAttributes(params);
	}
}
