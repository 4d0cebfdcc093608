/*
 * Bottom bar for a sub-question that belongs to a parent question. bindQuestion shows the parent's
 * text and a "current/total" index. A tap on the bar builds a ParentContentFragment from the
 * parent's data and hands it to the click listener. The total comes from a map keyed by question
 * source when a non-empty one was given, and stays at 4 otherwise.
 */
package com.obdera.chinaacc.ebook.exam.ui.view;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.exam.model.MemberQuesBean;
import com.obdera.chinaacc.ebook.exam.model.QuestionInfo;
import com.obdera.chinaacc.ebook.exam.ui.answercard.ParentContentFragment;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtil;

import java.util.HashMap;

/**
 * 父节点试题面板
 */
public class ParentQuestionLittlePanel extends LinearLayout
{
	private TextView contentText, indexText;
	private QuestionInfo parentQuestion;
	private OnParentQuestionClickListener listener;
	private HashMap<String, Integer> subQuestionCounts;
	/**
	 * Default total, kept when no count map was supplied or the map is empty.
	 */
	private int subQuestionCount = 4;

	public interface OnParentQuestionClickListener
	{
		public void onParentQuestionClick(ParentContentFragment fragment);
	}

	public ParentQuestionLittlePanel(Context context, HashMap<String, Integer> subQuestionCounts)
	{
		super(context);
		this.subQuestionCounts = subQuestionCounts;
		initView();
	}

	public ParentQuestionLittlePanel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView();
	}

	private void initView()
	{
		LayoutInflater.from(getContext()).inflate(R.layout.view_parent_ques_bottom, this, true);

		contentText = (TextView) findViewById(R.id.tv_parent_content);
		indexText = (TextView) findViewById(R.id.tv_current_ques_index);

		// The handler reads parentQuestion and listener only when tapped, so bindQuestion and
		// setParentQuestionLittlePanel need to have run before the first tap.
		setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ParentContentFragment content = new ParentContentFragment();
				Bundle bundle = new Bundle();
				// "type" carries the knowledge point and "content" the chapter title, the same
				// text shown in the bar.
				bundle.putString("type", parentQuestion.getKnowledgePoint());
				bundle.putString("content", parentQuestion.getChapterTitle());
				bundle.putInt("subQuesCount", subQuestionCount);
				content.setArguments(bundle);

				listener.onParentQuestionClick(content);
			}
		});
	}

	public void bindQuestion(MemberQuesBean question)
	{
		parentQuestion = question.getParentQues();

		// Without a parent, the texts keep their previous values and the count is not updated.
		if (parentQuestion == null)
		{
			Logger.log("ParentQuestionLittlePanel", "parentQuesInfo is null...");
			return;
		}

		if (StringUtil.isEmpty(parentQuestion.getChapterTitle()))
		{
			contentText.setText("点击查看父题完整内容");
		}
		else
		{
			Spanned html = Html.fromHtml(parentQuestion.getChapterTitle());
			// Calling toString on the Spanned keeps only plain text, dropping HTML styling.
			contentText.setText(html.toString());
		}

		if (subQuestionCounts != null && subQuestionCounts.size() > 0)
		{
			subQuestionCount = subQuestionCounts.get(question.getQuestionSource());
		}

		// Shows a 1-based position: section index 1 with 4 sub-questions gives "2/4".
		indexText.setText(question.getSectionIndex() + 1 + "/" + subQuestionCount);
	}

	public void setParentQuestionLittlePanel(OnParentQuestionClickListener listener)
	{
		this.listener = listener;
	}
}
