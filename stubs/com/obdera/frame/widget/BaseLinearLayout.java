// Stands in for the maker's in-house framework (not shipped with the app): the base of views built
// in code on a LinearLayout.
package com.obdera.frame.widget;

import android.content.Context;
import android.widget.LinearLayout;

/** The constructor calls init(Context), where a subclass builds its children. */
public class BaseLinearLayout extends LinearLayout {

	protected Context context;

	public BaseLinearLayout(Context context) {
		super(context);
		this.context = context;
		init(context);
	}

	protected void init(Context context) {
	}

	/** dp to pixels on this display. */
	public int dip2px(int dp) {
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}
}
