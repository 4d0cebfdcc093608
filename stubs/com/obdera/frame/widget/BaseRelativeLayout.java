// Stands in for the maker's in-house framework (not shipped with the app): the base of views built
// in code on a RelativeLayout.
package com.obdera.frame.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/** The constructors call initView(Context), where a subclass builds its children. */
public class BaseRelativeLayout extends RelativeLayout {

	protected Context context;

	public BaseRelativeLayout(Context context) {
		super(context);
		this.context = context;
		initView(context);
	}

	public BaseRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView(context);
	}

	protected void initView(Context context) {
	}

	/** dp to pixels on this display. */
	public int dpToPx(int dp) {
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}
}
