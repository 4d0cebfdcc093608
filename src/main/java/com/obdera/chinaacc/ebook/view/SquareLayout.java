/*
 * Forces this relative layout and its children to measure as a square whose side equals the width
 * the parent allows, ignoring the height offered.
 */
package com.obdera.chinaacc.ebook.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareLayout extends RelativeLayout {

	public SquareLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SquareLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 使此视图的 measureHeight 和 measureWidth 变量更新...
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
				getDefaultSize(0, heightMeasureSpec));

		// For example, a width spec of EXACTLY 300 and a height spec of AT_MOST 500 give measured
		// sizes 300 and 500; both specs then become EXACTLY 300, giving a 300 by 300 result.
		int childWidthSize = getMeasuredWidth();
		// 这将应用于此元素中的所有子项...
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSize,
				MeasureSpec.EXACTLY);
		// 高度与宽度一致，保持正方形
		heightMeasureSpec = widthMeasureSpec;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
