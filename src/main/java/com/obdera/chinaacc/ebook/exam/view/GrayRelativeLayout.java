/*
 * Paints a dim colour over its own area, then cuts a circle out of it with a CLEAR paint;
 * setHighlightCircle moves the circle and redraws.
 */
package com.obdera.chinaacc.ebook.exam.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A guide overlay: the screen is dimmed except for a clear circle around the control it points
 * at; its children (the guide text) are drawn on top.
 */
public class GrayRelativeLayout extends RelativeLayout {

	private static final int DIM_COLOR = 0xB0000000;

	private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float circleX;
	private float circleY;
	private float circleRadius;

	public GrayRelativeLayout(Context context) {
		this(context, null);
	}

	public GrayRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// ViewGroups skip onDraw by default, and without this the dim layer would never be drawn.
		setWillNotDraw(false);
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	/**
	 * The clear circle, in this view's coordinates.
	 */
	public void setHighlightCircle(float cx, float cy, float r) {
		circleX = cx;
		circleY = cy;
		circleRadius = r;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// In an offscreen layer, CLEAR erases only the dim colour, so what lies behind the view
		// shows through the circle once the layer is composited.
		int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
		canvas.drawColor(DIM_COLOR);
		// A radius of 0, the default, leaves the whole view dimmed.
		if (circleRadius > 0) {
			canvas.drawCircle(circleX, circleY, circleRadius, clearPaint);
		}
		canvas.restoreToCount(layer);
	}
}
