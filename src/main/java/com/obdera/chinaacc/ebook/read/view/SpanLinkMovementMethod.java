/*
 * Maps a TextView touch to the character under it and then follows a ClickableSpan or taps a
 * ClickableImageSpan found there. A text link wins over an image at the same offset. DOWN selects
 * the span's text and UP triggers it.
 */
package com.obdera.chinaacc.ebook.read.view;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 功能说明: 同时处理ImageSpan和ClickableSpan的点击，在TextView点击时可点击图片，可点击文字
 */
public class SpanLinkMovementMethod extends LinkMovementMethod
{
	/**
	 * Created on the first getInstance call and shared by every later caller.
	 */
	private static SpanLinkMovementMethod instance;

	public static SpanLinkMovementMethod getInstance()
	{
		if (instance == null)
		{
			instance = new SpanLinkMovementMethod();
		}
		return instance;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event)
	{
		int action = event.getAction();

		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN)
		{
			int x = (int) event.getX();
			int y = (int) event.getY();

			// Converts view coordinates to layout coordinates by removing padding and adding
			// scroll, so the offset lookup matches the text layout.
			x -= widget.getTotalPaddingLeft();
			y -= widget.getTotalPaddingTop();

			x += widget.getScrollX();
			y += widget.getScrollY();

			Layout layout = widget.getLayout();
			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);

			ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
			ClickableImageSpan[] img = buffer.getSpans(off, off, ClickableImageSpan.class);
			if (link.length != 0)
			{
				if (action == MotionEvent.ACTION_UP)
				{
					link[0].onClick(widget);
				} else if (action == MotionEvent.ACTION_DOWN)
				{
					Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
				}
				return true;
			} else if (img.length != 0)
			{
				if (action == MotionEvent.ACTION_UP)
				{
					// getOffsetForHorizontal gives the nearest offset even beside the image, so
					// onTap fires only when x lies strictly between the edges recorded at the
					// span's last draw.
					if (x > img[0].getLeft() && x < img[0].getRight())
					{
						img[0].onTap(widget);
					}
				} else if (action == MotionEvent.ACTION_DOWN)
				{
					Selection.setSelection(buffer, buffer.getSpanStart(img[0]), buffer.getSpanEnd(img[0]));
				}
				return true;
			} else
			{
				// A touch on plain text clears any selection left by an earlier DOWN.
				Selection.removeSelection(buffer);
			}
		}
		// Other actions, and touches that hit no span, return false without calling the superclass
		// handler.
		return false;
	}
}
