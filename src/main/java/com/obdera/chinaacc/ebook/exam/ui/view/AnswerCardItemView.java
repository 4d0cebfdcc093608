/*
 * Draws one numbered cell of an answer card. bind stores a QuestionStats and a review flag, then
 * render inflates a fresh cell, picks its background and text color from the stats, and sizes it
 * from dimension resources. Outside review mode, and for flagged stats in review mode, only
 * answered versus unanswered is shown. Unflagged stats in review mode are shown as correct, wrong
 * or not done.
 */
package com.obdera.chinaacc.ebook.exam.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.exam.model.progress.QuestionStats;

/**
 * 答题卡的显示条目
 */
public class AnswerCardItemView extends RelativeLayout
{
	private boolean reviewMode;
	private QuestionStats data;
	private TextView numberText;

	public AnswerCardItemView(Context context)
	{
		super(context);
	}

	/**
	 * Each call rebuilds the cell from scratch, so binding the same view again replaces its old
	 * content.
	 */
	public void bind(QuestionStats data, boolean reviewMode)
	{
		this.reviewMode = reviewMode;
		this.data = data;

		render();
	}

	@SuppressLint("ResourceAsColor")
	private void render()
	{
		View view = View.inflate(getContext(), R.layout.exam_answer_card_itemview, null);
		numberText = (TextView) view.findViewById(R.id.answer_card_num);

		if (reviewMode)
		{
			if (!data.isFlagged())
			{
				// A done count of 3 selects the correct background and 4 the error background,
				// both with white text. Any other count, including 0, gets the not-done look.
				if (3 == data.getDoneCount())
				{
					numberText.setBackgroundResource(R.drawable.answer_card_correct_bg);
					numberText.setTextColor(getResources().getColor(R.color.white));
				}
				else if (4 == data.getDoneCount())
				{
					numberText.setBackgroundResource(R.drawable.answer_card_error_bg);
					numberText.setTextColor(getResources().getColor(R.color.white));
				}
				else
				{
					numberText.setBackgroundResource(R.drawable.not_done_bg);
					numberText.setTextColor(getResources().getColor(R.color.exam_answer_text_gray));
				}
			}
			else
			{
				if (data.getDoneCount() == 0)
				{
					numberText.setBackgroundResource(R.drawable.not_done_bg);
					numberText.setTextColor(getResources().getColor(R.color.exam_answer_text_gray));
				}
				else
				{
					numberText.setBackgroundResource(R.drawable.have_done_bg);
					numberText.setTextColor(getResources().getColor(R.color.option_text_blue));
				}
			}
		}
		else
		{
			if (data.getDoneCount() == 0)
			{
				numberText.setBackgroundResource(R.drawable.not_done_bg);
				numberText.setTextColor(getResources().getColor(R.color.exam_answer_text_gray));
			}
			else
			{
				numberText.setBackgroundResource(R.drawable.have_done_bg);
				numberText.setTextColor(getResources().getColor(R.color.option_text_blue));
			}
		}

		Resources res = getResources();
		int width = res.getDimensionPixelSize(R.dimen.width_item_answercard);
		int height = res.getDimensionPixelSize(R.dimen.height_item_answercard);
		LayoutParams params = new LayoutParams(width, height);
		view.setLayoutParams(params);

		// Clearing first keeps exactly one inflated cell as the child when bind is called again.
		removeAllViews();
		addView(view);

		String itemText = "";
		// A negative sort index shows one number in 14sp text. The int sum is done before the
		// string join, so a total count of 4 gives "5".
		if (data.sortIndex < 0)
		{
			numberText.setTextSize(14);
			itemText = data.getTotalCount() + 1 + "";
		}
		else
		{
			// The smaller 10sp label pairs two 1-based numbers: sort index 2 and sort order 0 give
			// "3<1>".
			numberText.setTextSize(10);
			itemText = data.getSortIndex() + 1 + "<" + (data.getSortOrder() + 1) + ">";
		}
		numberText.setText(itemText);
	}
}
