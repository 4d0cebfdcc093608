/*
 * Shows question content either in a web view or as styled text, choosing by looking at the
 * string. setContent ignores empty input, trims the text and removes the previous child. It sends
 * the text to an ExamImageView when it looks like HTML markup or contains "http:/". Otherwise it
 * renders it with Html.fromHtml in a TextView, using the stored colour and size. The XML
 * constructor reads colour, size and content attributes and shows the content immediately.
 */
package com.obdera.chinaacc.ebook.scan.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.util.ScreenUtil;

/**
 * 包含文字和题库ExamImageView的一个组合view
 */
public class SearchExamContentView extends LinearLayout {

	private ExamImageView examView;
	private TextView textView;
	private String content;
	private int textColor;
	private float textSize;

	/**
	 * This constructor reads no attributes, so textColor stays 0, which is fully transparent,
	 * until setTextColor is called.
	 */
	public SearchExamContentView(Context context) {
		super(context);
	}

	public SearchExamContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyAttributes(attrs);
	}

	private void applyAttributes(AttributeSet attrs) {
		Context context = getContext();
		TypedArray attributes = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.SearchExamContentView, 0, 0);
		try {
			// Indices 0 to 2 follow the attribute order declared in the styleable.
			textColor = attributes.getColor(0, Color.BLACK);
			// The pixel dimension is converted back to sp by dividing by scaled density, because
			// setTextSize(float) takes sp: 28 px at 2.0 gives 14 sp. A missing size gives 0, which
			// setContent skips.
			textSize = attributes.getDimension(1, 0)
					/ context.getResources().getDisplayMetrics().scaledDensity;
			content = attributes.getString(2);
		} catch (Exception e) {
			attributes.recycle();
		}
		if (!ScreenUtil.isEmpty(content)) {
			setContent(content);
		}
	}

	public void setContent(String newContent) {
		if (ScreenUtil.isEmpty(newContent))
			return;
		this.removeAllViews();
		newContent = newContent.trim();
		// For example, "<b>x</b>" passes the first test and "<br/>" passes the second. "a > b"
		// passes neither, because it has no "</".
		if ((newContent.contains(">") && newContent.contains("</"))
				|| (newContent.contains("<") && newContent.contains("/>"))
				|| newContent.contains("http:/")) {
			if (examView == null) {
				examView = new ExamImageView(getContext());
			}
			examView.setContent(newContent);
			examView.loadData("", newContent, "text/html", "UTF-8", "");
			addView(examView, ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
			
		} else {
			if (textView == null) {
				textView = new TextView(getContext());
			}
			textView.setTextColor(textColor);
			if (textSize > 0) {
				textView.setTextSize(textSize);
			}
			// Plain text still goes through Html.fromHtml, so entities such as "&amp;" are decoded
			// and tags are interpreted.
			Spanned text = Html.fromHtml(newContent);
			
			textView.setText(text);
			addView(textView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	/**
	 * A new colour or size only takes effect on the next setContent call.
	 */
	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

}
