/*
 * Places a video icon in the flow of text. draw paints the bundled icon bitmap and measure only
 * computes where it would go; both set bounds to the icon's rectangle and return the pen just
 * after it. Each call decodes the bitmap and recycles it before returning, so icon is null after
 * every draw. The bounded variants return origin unchanged.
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

public class VideoElement extends PageElement {
    public String videoCover;
    public String videoUrl;
    public String videoPath;
    public String videoTitle;

    /**
     * Rectangle of the last placement, top-left at the icon plus iconGap on the right; set by both
     * draw and measure, and not updated on page overflow.
     */
    public Rect bounds;

    /**
     * Decoded on demand in draw and recycled and cleared before draw returns.
     */
    public Bitmap icon;

    /**
     * Space after the icon. The fit test scales it by ReaderStyle.scale, but bounds and the pen
     * advance add it unscaled.
     */
    public int iconGap = 20;

    @Override
    public Point draw(Context ctx, Canvas canvas, Point origin, int start,
                      boolean highlight, int bookId) {

        // A pen at y 0 is moved to the first baseline so the fit test below works from a real
        // line.
        origin.y = origin.y == 0 ? ReaderStyle.getTopMargin() + ReaderStyle.getFontSize() : origin.y;

        if (icon == null || icon.isRecycled()) {
            icon = BitmapFactory.decodeResource(ctx.getResources(),  R.drawable.read_icon_video_normal);
        }
        // 如果图片的绘制长度大于屏幕宽度，进行换行处理
        if (origin.x
                + ReaderStyle.getSideMargin() + icon.getWidth()
                + iconGap * ReaderStyle.scale < ReaderStyle.screenWidth) {
            // When the icon fits it stays at the pen, never left of the left margin, and y rises
            // one font size so the icon's top meets the top of the current text line; otherwise
            // it goes to the left margin and y drops by the line height.
            origin.x = Math.max(origin.x, ReaderStyle.getSideMargin());
            origin.y = origin.y - ReaderStyle.getFontSize();
        } else {
            origin.x = ReaderStyle.getSideMargin();
            origin.y = origin.y + ReaderStyle.getLineHeight();
        }

        // If the icon's top is past the page, nothing is drawn and the marker x = -1988 with y 0
        // is returned.
        if (origin.y + ReaderStyle.getTopMargin() > ReaderStyle.screenHeight) {
            origin.x = -1988;
            origin.y = 0;
        } else {
            bounds = new Rect(origin.x, origin.y, origin.x + icon.getWidth()
                    + iconGap, origin.y + icon.getHeight());
            canvas.drawBitmap(icon, origin.x, origin.y,
                    ReaderStyle.getSubtitlePaint(ctx));
            // The pen goes past the icon and gap. y goes from the icon's top to its middle, then
            // down half a font minus a tenth: top 100, icon 60, font 30 give 100+30+15-3 = 142.
            origin.x = origin.x + icon.getWidth() + iconGap;
            origin.y = origin.y + icon.getHeight() / 2 + ReaderStyle.getFontSize()
                    / 2 - ReaderStyle.getFontSize() / 10;
        }

        // The bitmap is released after every call, so the next draw decodes the resource again.
        if (icon != null) {
            icon.recycle();
            icon = null;
        }

        return origin;
    }

    @Override
    public Point measure(Context ctx, Point origin, int start) {

        // Uses its own local bitmap and leaves the icon field untouched.
        origin.y = origin.y == 0 ? ReaderStyle.getTopMargin() + ReaderStyle.getFontSize() : origin.y;

        Bitmap icon = BitmapFactory.decodeResource(ctx.getResources(),
                 R.drawable.read_icon_video_normal);
        // 如果图片的绘制长度大于屏幕宽度，进行换行处理
        if (origin.x
                + ReaderStyle.getSideMargin() + icon.getWidth()
                + iconGap * ReaderStyle.scale < ReaderStyle.screenWidth) {
            origin.x = Math.max(origin.x, ReaderStyle.getSideMargin());
            origin.y = origin.y - ReaderStyle.getFontSize();
        } else {
            origin.x = ReaderStyle.getSideMargin();
            origin.y = origin.y + ReaderStyle.getLineHeight();
        }

        // Same overflow marker as draw, with bounds left as before.
        if (origin.y + ReaderStyle.getTopMargin() > ReaderStyle.screenHeight) {
            origin.x = -1988;
            origin.y = 0;
        } else {
            bounds = new Rect(origin.x, origin.y, origin.x + icon.getWidth()
                    + iconGap, origin.y + icon.getHeight());

            origin.x = origin.x + icon.getWidth() + iconGap;
            origin.y = origin.y + icon.getHeight() / 2 + ReaderStyle.getFontSize()
                    / 2 - ReaderStyle.getFontSize() / 10;
        }

        // The local bitmap is recycled once its size has been read.
        if (icon != null) {
            icon.recycle();
        }

        return origin;
    }

    @Override
    public Point drawWithBounds(Context ctx, Canvas canvas, Point origin,
                                int start, boolean highlight, int bookId, int left, int rightBound,
                                int maxLine) {
        // Returning origin unchanged means the icon takes no space in bounded layout.
        return origin;
    }

    @Override
    public Point measureWithBounds(Context ctx, Point origin, int start, int left,
                                   int rightBound, int maxLine) {
        return origin;
    }

}
