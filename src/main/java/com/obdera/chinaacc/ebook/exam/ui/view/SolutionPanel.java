/*
 * Shows the analysis for one question. showQuestion writes the correct answer, the user's answer
 * colored by whether it matches, and the reference explanation. It then applies the user's text
 * size to all three views. Empty strings and the literal text "null" are both treated as missing
 * and replaced with fallback text.
 */
package com.obdera.chinaacc.ebook.exam.ui.view;

import android.content.Context;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.util.ScreenUtil;
import com.obdera.chinaacc.ebook.exam.model.MemberQuesBean;
import com.obdera.frame.util.StringUtil;

/**
 * 解析面板
 */
public class SolutionPanel extends LinearLayout
{
	private LinearLayout answerContainer;
	private CommonContentView rightAnswerView;
	private TextView userAnswerView;
	private CommonContentView solutionView;

	public SolutionPanel(Context context)
	{
		super(context);
		initView();
	}

	public void setContentTextSize(int textSize)
	{
		rightAnswerView.setContentTextSize(textSize);
		setTextSizeAndSpacing(userAnswerView, textSize);
		solutionView.setContentTextSize(textSize);
	}

	private void setTextSizeAndSpacing(TextView textView, int textSize)
	{
		// The size is set in pixels to match the pixel value from preferences or
		// getDimensionPixelSize, and the extra line spacing is derived from that same size.
		float lineSpacing = ScreenUtil.getLineSpacingExtra(textSize);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		textView.setLineSpacing(lineSpacing, 1.0f);
	}

	private void initView()
	{
		LayoutInflater.from(getContext()).inflate(R.layout.view_solution_panel, this, true);
		rightAnswerView = (CommonContentView) findViewById(R.id.tv_rightanswer);
		rightAnswerView.setTextColorValue(R.color.do_ques_right_answer);

		userAnswerView = (TextView) findViewById(R.id.tv_useranswer);

		solutionView = (CommonContentView) findViewById(R.id.tv_answer_solution);
		solutionView.setTextColorValue(R.color.do_ques_black_2);
		solutionView.setTextTagValue("skin:do_ques_black_2:textColor");

		answerContainer = (LinearLayout) findViewById(R.id.ll_rightanswer_usreanswer);
	}

	public void showQuestion(MemberQuesBean question)
	{
		String correctAnswer = question.getCorrectAnswer();
		String userAnswer = question.getUserAnswer();

		if (question.getOptions().size() == 0)
		{
			// Questions without options stack the correct-answer and user-answer rows vertically.
			answerContainer.setOrientation(LinearLayout.VERTICAL);
		}

		if ("null".equals(correctAnswer) || StringUtil.isEmpty(correctAnswer))
		{
			rightAnswerView.setColoredContent("正确答案：暂无", "#19c397");
		}
		else
		{
			rightAnswerView.setColoredContent("正确答案：" + correctAnswer, "#19c397");
		}

		if ("null".equals(userAnswer) || StringUtil.isEmpty(userAnswer))
		{
			// A missing user answer hides the view entirely, so the text set next shows only if
			// the view is made visible again.
			userAnswerView.setVisibility(View.GONE);
			userAnswerView.setText("您的答案：无");
		}
		else
		{
			userAnswerView.setVisibility(View.VISIBLE);
			// An exact string match decides the color: "AB" against "AB" is right, but "BA"
			// against "AB" shows as wrong.
			if (userAnswer.equals(correctAnswer))
			{
				userAnswerView.setTextColor(getResources().getColor(R.color.do_ques_right_answer));
			}
			else
			{
				userAnswerView.setTextColor(getResources().getColor(R.color.do_ques_wrong_answer));
			}

			// Concatenating turns the Spanned from Html.fromHtml into plain text, so markup in the
			// answer is stripped rather than styled.
			userAnswerView.setText("您的答案：" + Html.fromHtml(userAnswer));
		}

		if ("null".equals(question.getReferenceAnswer()) || StringUtil.isEmpty(question.getReferenceAnswer()))
		{
			solutionView.setContent("暂无");
		}
		else
		{
			solutionView.setContent(question.getReferenceAnswer());
		}
		// The size is applied after the content so new content picks up the current preference.
		applyTextSize(getContext());
	}

	private void applyTextSize(Context context)
	{
		int textSize = AppPreferences.getInstance().getUserTextSize();
		textSize = textSize == 0 ? context.getResources().getDimensionPixelSize(R.dimen.text_large) : textSize;
		setContentTextSize(textSize);
	}

}
