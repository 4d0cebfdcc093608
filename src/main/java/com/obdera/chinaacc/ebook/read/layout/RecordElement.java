/*
 * Places a screen-recording icon inline with the text and records its bounds. measure first sets
 * hasVideo when the book is bought and a matching file exists in its video folder, then sizes a
 * temporarily decoded icon. draw decodes the icon into the field if needed, paints it at the same
 * spot, then recycles it. Both advance the pen past the icon and a gap and move y down for the
 * text that follows; the bounded variants return the point unchanged.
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
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.frame.util.StringUtil;

import java.io.File;

/**
 * 录屏按钮
 *
 */
public class RecordElement extends PageElement
{
	public Bitmap icon;
	public Rect bounds;
	/** 录屏跳转地址 */
	public String url;
	/** 录屏文件完整路径  **/
	public String path;
	/** 录屏MP4 文件名  **/
	public String fileName;
	/** 按钮和文字之间的距离 */
	public int spacing = 5 * 4;
	/**  判断是否有对应视频   **/
	public boolean hasVideo = false;
	@Override
	public Point measure(Context context, Point point, int wordNum)
	{
		// 判断视频文件是否存在
		if(ReadActivity.isBuy){  //仅在购买时查询录屏是否真实存在
			String videoPath = ReadActivity.buyBookDir + "/" + ReadActivity.bookId + "/video/" + fileName;
			File videoFile = new File(videoPath);
			if (videoFile != null && videoFile.exists()) 
			{
				// hasVideo needs the file to exist and a name that is non-empty and not the text
				// undefined. Nothing here sets it back to false.
				if (StringUtil.isNotEmpty(fileName) && !"undefined".equals(fileName)) {
					hasVideo = true;

				}
			}
		}

		point.y = point.y == 0 ? (ReaderStyle.getTopMargin() + ReaderStyle
				.getFontSize()) : point.y;
		Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.read_icon_record_noemal);
		// The fit test scales the gap by ReaderStyle.scale, while the bounds and the pen advance
		// below use spacing (20) unscaled. On the same line, x is kept but never less than the
		// side margin.
		if (point.x + ReaderStyle.getSideMargin() + icon.getWidth() + spacing
				* ReaderStyle.scale < ReaderStyle.screenWidth)
		{
			// 同一行
			point.x = Math.max(point.x, ReaderStyle.getSideMargin());
			point.y = point.y - ReaderStyle.getFontSize();
		}
		else
		{
			// 新起一行
			point.x = ReaderStyle.getSideMargin();
			point.y = point.y + ReaderStyle.getLineHeight();
		}
		
		if (point.y + ReaderStyle.getTopMargin()   > ReaderStyle.screenHeight)
		{
			// 不够排了，交给下一页
			point.x = -1988;
			point.y = 0;
		}
		else
		{
			bounds = new Rect(point.x, point.y, point.x + icon.getWidth()
					+ spacing, point.y + icon.getHeight());
			point.x = point.x + icon.getWidth() + spacing;
			// The bounds span the icon plus the gap. The new y sits near the icon's middle: with a
			// 60-high icon and font 30, y grows by 30 + 15 - 3 = 42.
			point.y = point.y + icon.getHeight() / 2 + ReaderStyle.getFontSize() / 2
					- ReaderStyle.getFontSize() / 10;
		}
		if (icon != null)
		{
			icon.recycle();
		}
		return point;
	}

	@Override
	public Point draw(Context context, Canvas canvas, Point point, int wordNum,
			boolean drawable, int paraIndex)
	{
		point.y = point.y == 0 ? (ReaderStyle.getTopMargin() + ReaderStyle
				.getFontSize()) : point.y;
		if (icon == null || icon.isRecycled())
		{
			icon = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.read_icon_record_noemal);
		}
		// Same placement rule as measure, so the drawn icon lands where the measured bounds put
		// it.
		if (point.x + ReaderStyle.getSideMargin() + icon.getWidth() + spacing
				* ReaderStyle.scale < ReaderStyle.screenWidth)
		{
			// 同一行
			point.x = Math.max(point.x, ReaderStyle.getSideMargin());
			point.y = point.y - ReaderStyle.getFontSize();
		}
		else
		{
			// 新起一行
			point.x = ReaderStyle.getSideMargin();
			point.y = point.y + ReaderStyle.getLineHeight();
		}
		if (point.y + ReaderStyle.getTopMargin() > ReaderStyle.screenHeight)
		{
			// 不够排了，交给下一页
			point.x = -1988;
			point.y = 0;
		}
		else
		{
			bounds = new Rect(point.x, point.y, point.x + icon.getWidth()
					+ spacing, point.y + icon.getHeight());
			canvas.drawBitmap(icon, point.x, point.y,
					ReaderStyle.getSubtitlePaint(context));
			point.x = point.x + icon.getWidth() + spacing;
			point.y = point.y + icon.getHeight() / 2 + ReaderStyle.getFontSize()
					/ 2 - ReaderStyle.getFontSize() / 10;
		}
		if (icon != null)
		{
			// The icon is recycled and cleared after each draw, so the next draw decodes the
			// resource again.
			icon.recycle();
			icon = null;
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
