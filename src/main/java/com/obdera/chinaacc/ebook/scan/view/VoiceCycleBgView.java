/*
 * Draws two concentric rings that swap colours on every frame, producing a blinking animation.
 * Each onDraw picks the two colours from the clockwise flag and draws the outer ring. It then
 * draws an inner ring whose radius is 10 dp smaller. Finally it schedules another draw 300 ms
 * later and flips the flag, so the cycle repeats on its own once drawing starts.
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

public class VoiceCycleBgView extends View {

	private final Context context;
	private final Paint forePaint, backPaint;
	private int ringWidth;
	private int[] colors;
	private Resources resources;
	/** 是否交换内外圈颜色，每次绘制后切换 */
	private boolean clockwise = false;

	public VoiceCycleBgView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		forePaint = new Paint();
		backPaint = new Paint();
		resources = context.getResources();
		forePaint.setAntiAlias(true);
		backPaint.setAntiAlias(true);
		ringWidth = dipToPx(context, 2);
		colors = new int[] {R.color.fbx_voice_cycle_fore,R.color.fbx_voice_cycle_bg};
	}

	public VoiceCycleBgView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VoiceCycleBgView(Context context) {
		this(context, null);
	}

	/**
	 * No invalidate is needed here, because the redraw loop picks up the new width within 300 ms.
	 */
	public void setRingWidthDip(int dip) {
		this.ringWidth = dipToPx(this.context, dip);
	}
	
	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
		// pxMargin insets every edge of the inner rectangle, so the inner radius equals the outer
		// radius minus 10 dp. For example, with width 120 px, ring 4 px and a 20 px margin, the
		// outer radius is 56 and the inner radius is 36.
		int pxMargin = dipToPx(context, 10);
		int width = getWidth();
		int center = width / 2;
		int radius = center - ringWidth;

		forePaint.setStyle(Paint.Style.STROKE);
		forePaint.setStrokeWidth(ringWidth);
		backPaint.setStyle(Paint.Style.STROKE);
		backPaint.setStrokeWidth(ringWidth);

		RectF rectFCenter = new RectF(center - radius + pxMargin, center
				- radius + pxMargin, center + radius - pxMargin, center + radius
				- pxMargin);
		RectF rectFOutter = new RectF(center - radius, center - radius, center
				+ radius, center + radius);
		// When the flag is true, the outer ring takes the fore colour and the inner ring the bg
		// colour. When it is false, the colours are reversed.
		if (clockwise) {
			backPaint.setColor(resources.getColor(colors[0]));
			forePaint.setColor(resources.getColor(colors[1]));
		} else {
			backPaint.setColor(resources.getColor(colors[1]));
			forePaint.setColor(resources.getColor(colors[0]));
		}
		canvas.drawArc(rectFOutter, 0, (360), false, backPaint);
		canvas.drawArc(rectFCenter, 0, (360), false, forePaint);

		// Requesting the next draw from inside onDraw keeps the loop going. Each colour pairing
		// therefore stays on screen for about 300 ms before the flip below swaps it.
		postInvalidateDelayed(300);
		// 切换内外圈颜色，形成闪烁效果
		clockwise = !clockwise;
		super.onDraw(canvas);
	}

	public static int dipToPx(final Context context, final float dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

}
