/*
 * Makes an expandable list report the full height of all its rows instead of a height bounded by
 * its parent.
 */
package com.obdera.chinaacc.ebook.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class MyExpandListView extends ExpandableListView {

	public MyExpandListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A measure spec keeps its mode in the top two bits, so Integer.MAX_VALUE >> 2 is used as
		// a size that still fits; AT_MOST then lets the list grow to its content.
		int expandSpec = MeasureSpec.makeMeasureSpec( Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST );
		
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
