/*
 * Places a question button image at the right edge of a line and records its bounds. measure
 * decodes a temporary bitmap, highlighted or normal, only to size it, and then recycles it. draw
 * decodes into the bitmap field when that field is null or recycled, paints it at the same spot,
 * then recycles it and clears the field. Both move the pen past the button; the bounded variants
 * return the point unchanged.
 */
package com.obdera.chinaacc.ebook.read.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.read.data.ReaderStyle;

/**
 * 试题按钮
 *
 */
public class PageButtonElement extends PageElement
{
	public boolean highlighted;
	public Bitmap bitmap;
	public Rect bounds;
	public String imagePath;
	/**试题地址*/
	public String url;

	@Override
	public Point measure(Context context, Point point, int wordNum)
	{
		// A y of 0 means nothing is placed on the page yet, so the first baseline starts at font
		// size plus top margin.
		point.y = point.y == 0 ? (ReaderStyle.getFontSize() + ReaderStyle
				.getTopMargin()) : point.y;
		Bitmap bitmap;
		if (highlighted)
		{
			bitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.read_btn_write_highlight);
		}
		else
		{
			bitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.btn_read_zt_normal);
		}
		// Either way, x is right-aligned to screen width minus side margin minus bitmap width; the
		// test only picks the y step. With a 720 screen, margin 20 and a 100-wide button, x 500
		// fits (620 < 720) and y rises by the font size to the line top, while x 650 does not fit
		// and y drops one line height.
		if (point.x + ReaderStyle.getSideMargin() + bitmap.getWidth() < ReaderStyle.screenWidth)
		{
			// 同一行
			point.x = ReaderStyle.screenWidth - ReaderStyle.getSideMargin()
					- bitmap.getWidth();
			point.y = point.y - ReaderStyle.getFontSize();
		}
		else
		{
			// 新起一行
			point.x = ReaderStyle.screenWidth - ReaderStyle.getSideMargin()
					- bitmap.getWidth();
			point.y = point.y + ReaderStyle.getLineHeight();
		}
		// Only the button's top y is tested, with the top margin counted twice.
		if (point.y + ReaderStyle.getTopMargin() + ReaderStyle.getTopMargin() > ReaderStyle.screenHeight)
		{
			// 不够排了，交给下一页
			point.x = -1988;
			point.y = 0;
		}
		else
		{
			bounds = new Rect(point.x, point.y, point.x + bitmap.getWidth(),
					point.y + bitmap.getHeight());
			// Moving x to the full screen width makes the line count as full, so a further button
			// would take the new-line branch.
			point.x = ReaderStyle.screenWidth;
			point.y = point.y + bitmap.getHeight();
		}
		if (bitmap != null)
		{
			bitmap.recycle();
		}
		return point;
	}

	@Override
	public Point draw(Context context, Canvas canvas, Point point, int wordNum,
			boolean drawable, int paraIndex)
	{
		point.y = point.y == 0 ? (ReaderStyle.getTopMargin() + ReaderStyle
				.getFontSize()) : point.y;
		if (bitmap == null || bitmap.isRecycled())
		{
			if (highlighted)
			{
				bitmap = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.read_btn_write_highlight);
			}
			else
			{
				bitmap = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.btn_read_zt_normal);
			}
		}
		if (point.x + ReaderStyle.getSideMargin() + bitmap.getWidth() < ReaderStyle.screenWidth)
		{
			// 同一行
			point.x = ReaderStyle.screenWidth - ReaderStyle.getSideMargin()
					- bitmap.getWidth();
			point.y = point.y - ReaderStyle.getFontSize();
		}
		else
		{
			// 新起一行
			point.x = ReaderStyle.screenWidth - ReaderStyle.getSideMargin()
					- bitmap.getWidth();
			point.y = point.y + ReaderStyle.getLineHeight();
		}
		if (point.y + ReaderStyle.getTopMargin() + ReaderStyle.getTopMargin() > ReaderStyle.screenHeight)
		{
			// 不够排了，交给下一页
			point.x = -1988;
			point.y = 0;
		}
		else
		{
			bounds = new Rect(point.x, point.y, point.x + bitmap.getWidth(),
					point.y + bitmap.getHeight());
			canvas.drawBitmap(bitmap, point.x, point.y,
					ReaderStyle.getSubtitlePaint(context));
			point.x = ReaderStyle.screenWidth;
			point.y = point.y + bitmap.getHeight();
		}
		if (bitmap != null)
		{
			bitmap.recycle();
			bitmap = null;
		}
		return point;
	}

	@Override
	public Point drawWithBounds(Context context, Canvas canvas, Point point,
			int wordNum, boolean drawable, int paraIndex, int left, int right,
			int top)
	{
		return point;
	}

	@Override
	public Point measureWithBounds(Context context, Point point, int wordNum,
			int left, int right, int top)
	{
		return point;
	}
	
}
