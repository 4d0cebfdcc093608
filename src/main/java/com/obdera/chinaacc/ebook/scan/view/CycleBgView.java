/*
 * Draws a circular progress ring. A full circle is drawn in the second colour, and an arc in the
 * first colour is laid over it, starting at the top and sweeping clockwise by progress times 360
 * degrees. setProgress stores the fraction and invalidates, so onDraw repaints. setRingWidthDip
 * only changes the stroke width and does not trigger a repaint by itself.
 */
package com.obdera.chinaacc.ebook.scan.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.obdera.chinaacc.ebook.R;

public class CycleBgView extends View {

	private final Context context;
	private float progress = 0.0f;
	private final Paint paint;
	private int ringWidth;
	private int[] colors;
	private Resources resources;

	public CycleBgView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		paint = new Paint();
		resources = context.getResources();
		paint.setAntiAlias(true);
		ringWidth = dipToPx(context, 4);
		colors = new int[] { R.color.scan_page_cycle_bg,
				R.color.scan_page_cycle_fore };
	}

	public CycleBgView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CycleBgView(Context context) {
		this(context, null);
	}

	public void setRingWidthDip(int dip) {
		this.ringWidth = dipToPx(this.context, dip);
	}

	public void setProgress(float progress) {
		this.progress = progress;
		this.invalidate();
	}

	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
		
		int width = getWidth();
		int center = width / 2;
		// Only the width is read, so the circle is sized by width even when the view is not
		// square. For example, a width of 100 px with an 8 px ring gives center 50 and radius 42,
		// and the stroke spans 38 to 46 px from the center.
		int radius = center - ringWidth;
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(ringWidth);

		RectF rectf = new RectF(center - radius, center - radius, center
				+ radius, center + radius);
		paint.setColor(resources.getColor(colors[1]));
		canvas.drawArc(rectf, 0, (360), false, paint);

		paint.setColor(resources.getColor(colors[0]));
		// An angle of -90 degrees is the 12 o'clock position, so progress 0.25 sweeps 90 degrees
		// to 3 o'clock. Values above 1 are not clamped.
		canvas.drawArc(rectf, -90, (360 * progress), false, paint);

		super.onDraw(canvas);
	}

	public static int dipToPx(final Context context, final float dip) {
		// Adding 0.5 before the int cast rounds to the nearest pixel: 3 dip at density 1.5 gives
		// 4.5 + 0.5 = 5.0, which becomes 5.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

}
