/*
 * Draws a circular progress arc for values 0 to 100 with a centred text label. The constructor
 * sets the colours, a 5 dp ring width, text size 18 and the label 0%. Only setProgress calls
 * invalidate, so the other setters take effect on the next redraw.
 */
package com.obdera.chinaacc.ebook.scan.player.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class LoadingCircleView extends View {

	private final Context context;
	/** 画笔 **/
	private final Paint paint;
	/** 外环背景颜色 **/
	private int ringColor;
	/** 外环背景宽度 **/
	private int ringWidth;
	/** 进度条颜色 **/
	private int progressColor;
	/** 显示进度 数字：0-100 **/
	private int progress;
	private int textColor;
	private int textSize;
	private String text;

	private Resources resources;

	RectF arcBounds;

	public LoadingCircleView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		paint = new Paint();
		resources = context.getResources();
		paint.setAntiAlias(true);

		ringWidth = dpToPx(context, 5);// 设置圆环宽度
		ringColor = Color.rgb(199, 199, 199);// 设置外环颜色
		progressColor = Color.rgb(150, 180, 227);// 设置进度条颜色
		textColor = Color.rgb(186, 186, 186);// 设置字体颜色
		textSize = 18;// 设置字体大小
		text = "0%";// 设置字符
		progress = 0;// 设置进度
	}

	public LoadingCircleView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LoadingCircleView(final Context context) {
		this(context, null);
	}

	/**
	 * Values outside 0..100 are ignored, e.g. 120 keeps the previous progress.
	 */
	public void setProgress(final int progress) {
		// 有效进度
		if (progress >= 0 && progress <= 100) {
			this.progress = progress;
			invalidate();
		}

	}

	/**
	 * Takes a colour resource id resolved through Resources, as do setProgressColor and
	 * setTextColor, not a colour value.
	 */
	public void setRingColor(final int color) {
		ringColor = resources.getColor(color);
	}

	public void setProgressColor(final int color) {
		progressColor = resources.getColor(color);
	}

	public void setTextColor(final int color) {
		textColor = resources.getColor(color);
	}

	/**
	 * Raw pixels passed to Paint.setTextSize, not scaled by density.
	 */
	public void setTextSize(final int textSize) {
		this.textSize = textSize;
	}

	public void setText(final String text) {
		this.text = text;
	}

	public void setRingWidthDip(final int dip) {
		ringWidth = dpToPx(context, dip);
	}

	/**
	 * 绘制画板
	 */
	@Override
	protected void onDraw(final Canvas canvas) {

		// The centre is (width/2, width/2), so only the width sizes the circle and a view taller
		// than wide draws in its upper part.
		final int centralPoint = getWidth() / 2; // 获取圆心的x坐标

		// Subtracting half the stroke keeps the ring inside the view: width 100 px and ring 10 px
		// give radius 45, a stroke from 40 to 50 px off centre.
		final int radius = centralPoint - (ringWidth / 2); // 圆环半径

		// 设置圆环画笔
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(ringColor);
		paint.setStrokeWidth(ringWidth);
		// Bounds are cached on the first draw, so later changes to size or ring width do not move
		// the arc.
		if (arcBounds == null) {
			arcBounds = new RectF(centralPoint - radius, centralPoint - radius,
					centralPoint + radius, centralPoint + radius);// 设置圆的外接矩形RectF
		}
		paint.setColor(progressColor);
		// Sweep starts at 90 degrees, clockwise from the right, so at the bottom; multiplying
		// before the integer division keeps small values, e.g. progress 1 gives 3 degrees and 25
		// gives 90.
		canvas.drawArc(arcBounds, 90, 360 * progress / 100, false, paint); // 进度

		// 画文字
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(textColor);
		paint.setStrokeWidth(0);
		paint.setTextSize(textSize);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		final float textWidth = paint.measureText(text);// 测量字体宽度，我们需要根据字体的长度来设置字体在中间
		// x subtracts half the measured text width; the baseline sits textSize/2 below the centre
		// to roughly centre the text vertically.
		canvas.drawText(text, centralPoint - (textWidth / 2.0f), (textSize / 2) + centralPoint,
				paint);
		super.onDraw(canvas);
	}

	/**
	 * 得到相对于当前分辩率下的像素点
	 *
	 * @param dp dp
	 * @return int
	 */
	public static int dpToPx(final Context context, final float dp) {
		final Resources r = context.getResources();
		// Adding 0.5 rounds to the nearest pixel: 5 dp at density 1.5 gives 7.5 + 0.5 = 8.
		return (int) ((dp * r.getDisplayMetrics().density) + 0.5f);
	}

}
