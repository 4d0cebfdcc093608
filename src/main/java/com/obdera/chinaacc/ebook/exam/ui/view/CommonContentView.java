/*
 * A TextView for exam content with separate setters for each use: setContent renders HTML with its
 * images and makes them tappable, setColoredContent shows plain text in one colour, and the size,
 * colour and tag setters apply the chosen style. The setters are independent of one another, and
 * each call replaces what the previous call of that setter set.
 */
package com.obdera.chinaacc.ebook.exam.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.app.util.HtmlImageGetter;
import com.obdera.chinaacc.ebook.app.util.ScreenUtil;

/**
 * Text of a question, answer or solution: HTML with its images, in the size the user chose.
 */
public class CommonContentView extends TextView {

	public CommonContentView(Context context) {
		super(context);
	}

	public CommonContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CommonContentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Shows the HTML content; its images are loaded by HtmlImageGetter, and a tap on one opens it zoomed.
	 */
	public void setContent(String content) {
		// Null content is shown as empty text instead of reaching Html.fromHtml.
		if (content == null) {
			content = "";
		}
		// A new getter is made for each call, bound to this view and this content.
		HtmlImageGetter imageGetter = new HtmlImageGetter(getContext(), this, content);
		Spanned text = Html.fromHtml(content, imageGetter, null);
		// a text with a picture passes taps to the picture's click span (a plain text leaves them to its parent)
		if (text.getSpans(0, text.length(), ImageSpan.class).length > 0) {
			setMovementMethod(LinkMovementMethod.getInstance());
		}
		// The text is set with the image click spans added, so taps on images reach those spans
		// through the movement method set above.
		setText(imageGetter.addImageClickSpans(text));
	}

	/**
	 * Shows plain text in one colour, given as "#rrggbb".
	 */
	public void setColoredContent(String text, String color) {
		// Color.parseColor throws IllegalArgumentException for a string it cannot read, so color
		// must be a valid colour string.
		SpannableString span = new SpannableString(text);
		span.setSpan(new ForegroundColorSpan(Color.parseColor(color)), 0, span.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		setText(span);
	}

	/**
	 * @param textSize size in pixels; the line spacing follows it
	 */
	public void setContentTextSize(int textSize) {
		// The size is in pixels, so no density or font-scale conversion is applied.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		// The extra spacing follows the size. Example: 30 px text gets 12 px of extra spacing,
		// with the line multiplier left at 1.0.
		setLineSpacing(ScreenUtil.getLineSpacingExtra(textSize), 1.0f);
	}

	/**
	 * @param colorRes colour resource of the text
	 */
	public void setTextColorValue(int colorRes) {
		// colorRes is a resource id, resolved to a colour value through the view's resources.
		setTextColor(getResources().getColor(colorRes));
	}

	/**
	 * The skin tag ("skin:name:attribute") the skin manager reads from the view.
	 */
	public void setTextTagValue(String tag) {
		// setTag replaces any tag object the view held before.
		setTag(tag);
	}
}
