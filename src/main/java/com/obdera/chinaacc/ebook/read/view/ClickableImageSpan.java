/*
 * An image span that leaves click handling to subclasses through onTap. It centers the bitmap
 * vertically in its line and records the horizontal extent where it was last drawn, which
 * SpanLinkMovementMethod reads to check that a tap landed on the image.
 */
package com.obdera.chinaacc.ebook.read.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;
import android.view.View;

import com.obdera.chinaacc.ebook.read.data.ResourceInfo;

/**
 * 可点击的图片显示
 */
public abstract class ClickableImageSpan extends ImageSpan
{
	private ResourceInfo pageInfo;
	/**
	 * Left and right x of the last draw; both stay 0 until the span is first drawn.
	 */
	private int left;
	private int right;

	public ClickableImageSpan(Context context, Bitmap bitmap, ResourceInfo pageInfo)
	{
		super(context, bitmap);
		this.pageInfo = pageInfo;
	}

	public abstract void onTap(View widget);

	public ResourceInfo getPageInfo()
	{
		return pageInfo;
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fontMetricsInt)
	{
		Rect rect = getDrawable().getBounds();
		if (fontMetricsInt != null)
		{
			Paint.FontMetricsInt fmParent = paint.getFontMetricsInt();
			int fontHeight = fmParent.bottom - fmParent.top;
			int drHeight = rect.bottom - rect.top;

			// Sets the line metrics to span the drawable height, shifted up by a quarter of the
			// font height: a drawable of 40 and a font of 20 give top -25 and bottom 15.
			fontMetricsInt.ascent = -drHeight / 2 - fontHeight / 4;
			fontMetricsInt.top = -drHeight / 2 - fontHeight / 4;
			fontMetricsInt.bottom = drHeight / 2 - fontHeight / 4;
			fontMetricsInt.descent = drHeight / 2 - fontHeight / 4;
		}

		// The width is the bounds' right edge, which equals the image width only when the bounds
		// start at 0.
		return rect.right;
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint)
	{
		Drawable b = getDrawable();
		canvas.save();
		int transY = 0;
		// Centers the drawable in the line: top 0, bottom 60 and a drawable height of 40 give a
		// shift of 10.
		transY = ((bottom - top) - b.getBounds().bottom) / 2 + top;
		canvas.translate(x, transY);
		b.draw(canvas);
		left = (int) x;
		right = (int) x + b.getBounds().right;
		canvas.restore();
	}

	public int getLeft()
	{
		return left;
	}

	public int getRight()
	{
		return right;
	}
}
