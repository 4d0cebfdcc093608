/*
 * Wraps GridView so that, when measured, it reports a height that holds all of its rows instead of
 * the height its parent offers; the constructors only pass through to GridView.
 */
package com.obdera.chinaacc.ebook.exam.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class LongGridView extends GridView {

	public LongGridView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	public LongGridView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public LongGridView(final Context context) {
		super(context);
	}

	@Override
	public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

		// MeasureSpec keeps its mode in the top two bits, so Integer.MAX_VALUE >> 2 is the largest
		// size that fits. With AT_MOST and that size, GridView measures every row and sums their
		// heights. The width spec passes through unchanged.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);

	}

}
