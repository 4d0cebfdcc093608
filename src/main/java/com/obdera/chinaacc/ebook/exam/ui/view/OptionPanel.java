/*
 * Base for option panels. create picks a subclass from the question type. setOptions builds one
 * OptionItem per option and runs the subclass hook on each item. It then binds the option data,
 * marks the user's earlier answer and applies the user's text size. Subclasses report choices
 * through optionListener, which is called without a check, so it must be set before the user taps
 * an option.
 */
package com.obdera.chinaacc.ebook.exam.ui.view;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.exam.calc.QuestionUtils;
import com.obdera.chinaacc.ebook.exam.model.QuestionOption;
import com.obdera.frame.util.StringUtil;

import java.util.ArrayList;

/**
 * 选项面板抽象类
 */
public abstract class OptionPanel extends LinearLayout
{
	private ArrayList<OptionItem> optionItems;
	protected OptionSelectListener optionListener;

	public interface OptionSelectListener
	{
		public void onOptionSelected(String selection, boolean immediateNext);
	}

	private String questionType;

	public abstract String getOptionType();

	public OptionPanel(Context context)
	{
		super(context);
		setBackgroundResource(R.color.transparent);
	}

	/**
	 * Relies on setOptions having run, since the item list is created there.
	 */
	public void setItemTextSize(int textSize)
	{
		for (OptionItem item : optionItems)
		{
			item.setContentTextSize(textSize);
		}
	}

	/**
	 * 创建选项面板
	 */
	public static OptionPanel create(Context context, int type)
	{
		// Returns null for a type that none of the three checks match.
		if (QuestionUtils.isTypeOne(type))
		{
			return new SingleOptionPanel(context);
		}
		if (QuestionUtils.isTypeTwo(type))
		{
			return new MultiOptionPanel(context);
		}
		if (QuestionUtils.isTypeThree(type))
		{
			return new TrueOrFalseOptionPanel(context);
		}
		return null;
	}

	/**
	 * Hook called right after each item is constructed, before it is added or bound. The index is
	 * its 0-based position.
	 */
	protected void onItemCreated(OptionItem option, int index, boolean reviewMode)
	{
	}

	public void setOptions(ArrayList<QuestionOption> options, String type, String answer, String correctAnswer,
			boolean reviewMode)
	{
		setOrientation(LinearLayout.VERTICAL);
		this.questionType = type;
		// Clearing the views and the item list first lets the same panel be refilled for another
		// question.
		removeAllViews();
		if (optionItems != null)
		{
			optionItems.clear();
		}

		int index = 0;
		for (QuestionOption data : options)
		{
			OptionItem option = new OptionItem(getContext());
			onItemCreated(option, index++, reviewMode);

			if (optionItems == null)
			{
				optionItems = new ArrayList<OptionItem>();
			}

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.topMargin = 15;
			optionItems.add(option);
			addView(option, params);
		}

		int i = 0;
		boolean isChecked = false;
		boolean isError = false;
		for (OptionItem option : optionItems)
		{
			QuestionOption optionData = options.get(i++);

			// An option counts as chosen when its label occurs in the answer string, so "AC" picks
			// A and C. Each chosen option is marked as an error when the whole answer differs from
			// correctAnswer, so "AC" against "ABC" marks both wrong.
			if (!StringUtil.isEmpty(answer) && answer.contains(optionData.getOptionLabel()))
			{
				if (!answer.equals(correctAnswer))
				{
					isError = true;
				}
				else
				{
					isError = false;
				}
				isChecked = true;
			}
			else
			{
				isError = false;
				isChecked = false;
			}

			if (reviewMode)
			{
				// Review mode shows the chosen and error state through bindWithResult. Answer mode
				// binds plainly, then restores the earlier checks.
				option.bindWithResult(optionData, questionType, isChecked, isError);
			}
			else
			{
				option.bind(optionData, questionType);
			}

			if (!reviewMode && isChecked)
			{
				option.markChecked();
			}
		}
		applyTextSize(getContext());
	}

	private void applyTextSize(Context context)
	{
		int textSize = AppPreferences.getInstance().getUserTextSize();
		// A stored size of 0 falls back to the text_large dimension in pixels.
		textSize = textSize == 0 ? context.getResources().getDimensionPixelSize(R.dimen.text_large) : textSize;
		setItemTextSize(textSize);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Never intercepting leaves every touch to the option items themselves.
		return false;
	}

	public void setOptionPanelListener(OptionSelectListener listener)
	{
		this.optionListener = listener;
	}
}
