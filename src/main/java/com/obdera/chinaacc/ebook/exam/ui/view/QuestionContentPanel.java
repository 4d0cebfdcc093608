/*
 * Wraps a CommonContentView for the question body. Every constructor inflates the same layout and
 * sets its text color and skin tag. setContent loads new content, then reapplies the user's text
 * size, falling back to the text_large dimension when the stored size is 0.
 */
package com.obdera.chinaacc.ebook.exam.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;

/**
 * 试题内容区
 */
public class QuestionContentPanel extends LinearLayout
{
	private CommonContentView contentView;

	public QuestionContentPanel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public QuestionContentPanel(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initView(context);
	}

	public QuestionContentPanel(Context context)
	{
		super(context);
		initView(context);
	}

	public void setContentTextSize(int textSize)
	{
		contentView.setContentTextSize(textSize);
	}

	private void initView(Context context)
	{
		LayoutInflater.from(context).inflate(R.layout.view_question_panel, this, true);

		contentView = (CommonContentView) findViewById(R.id.question_content);
		contentView.setTextColorValue(R.color.do_ques_black_1);
		contentView.setTextTagValue("skin:do_ques_black_1:textColor");
	}

	private void applyTextSize(Context context)
	{
		int textSize = AppPreferences.getInstance().getUserTextSize();
		textSize = textSize == 0 ? context.getResources().getDimensionPixelSize(R.dimen.text_large) : textSize;
		setContentTextSize(textSize);
	}

	public void setContent(String content)
	{
		contentView.setContent(content);
		// The size is read again on every call, so a changed preference takes effect with the next
		// content.
		applyTextSize(getContext());
	}
}
