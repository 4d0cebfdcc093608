/*
 * Fills a result summary inside an existing layout. The constructor looks up the labelled
 * TextViews in the given root view and makes the commit container visible. showResult then tallies
 * the per-question stats of every group and writes counts, accuracy rate and elapsed time into
 * those views. The tallies live on the instance, so hasWrongAnswers and hasCorrectAnswers reflect
 * showResult only after it has run.
 */
package com.obdera.chinaacc.ebook.exam.ui.view;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.exam.model.progress.QuestionGroup;
import com.obdera.chinaacc.ebook.exam.model.progress.QuestionStats;

import java.util.ArrayList;

/**
 * 答题结果面板
 */
public class ExamResultPanel
{
	private View rootView;

	private TextView gradeText;
	private TextView gradeCountText;
	private TextView correctText;
	private TextView rateText;
	private TextView timeText;
	private RelativeLayout commitContainer;

	private String timeString;
	private TextView gradeLabel, correctLabel, rateLabel, timeLabel;

	/**
	 * Running tallies filled by showResult. rateString stays "0%" unless at least one question is
	 * counted as correct.
	 */
	private int unansweredCount = 0;
	private int totalCount = 0;
	private int correctCount = 0;
	private double correctScoreSum = 0;
	private double totalScoreSum = 0;
	private String rateString = "0%";
	private int wrongCount = 0;

	public ExamResultPanel(Context context, View rootView)
	{
		this.rootView = rootView;
		initViews();
	}

	public boolean hasWrongAnswers()
	{
		if (wrongCount == 0)
		{
			return false;
		}
		if (wrongCount > 0)
		{
			return true;
		}
		return false;
	}

	public boolean hasCorrectAnswers()
	{
		if (correctCount == 0)
		{
			return false;
		}
		if (correctCount > 0)
		{
			return true;
		}
		return false;
	}

	private void initViews()
	{
		commitContainer = (RelativeLayout) rootView.findViewById(R.id.exam_answer_commit_container);
		commitContainer.setVisibility(View.VISIBLE);

		gradeText = (TextView) rootView.findViewById(R.id.exam_answer_result_grade);
		gradeLabel = (TextView) rootView.findViewById(R.id.exam_answer_result_grade_tv);

		correctText = (TextView) rootView.findViewById(R.id.exam_answer_result_correct);
		correctLabel = (TextView) rootView.findViewById(R.id.exam_answer_result_correct_tv);

		rateText = (TextView) rootView.findViewById(R.id.exam_answer_result_rate);
		rateLabel = (TextView) rootView.findViewById(R.id.exam_answer_result_rate_tv);

		timeText = (TextView) rootView.findViewById(R.id.exam_answer_result_time);
		timeLabel = (TextView) rootView.findViewById(R.id.exam_answer_result_time_tv);

		gradeCountText = (TextView) rootView.findViewById(R.id.exam_answer_result_grade_tv_count);
	}

	/**
	 * 展示成绩
	 */
	public void showResult(boolean success, long duration, ArrayList<QuestionGroup> listeners)
	{
		if (null != listeners && !listeners.isEmpty())
		{
			for (QuestionGroup group : listeners)
			{
				for (QuestionStats stat : group.getStatsList())
				{
					// A done count of -1 leaves the stat out of every tally. A count of 0 counts
					// it as unanswered. A count of 3 counts it as correct and adds its accuracy to
					// the correct sum as well as the total sum.
					if (-1 != stat.getDoneCount())
					{
						if (stat.getDoneCount() == 0)
						{
							unansweredCount++;
						}
						if (3 == stat.getDoneCount())
						{
							correctScoreSum += stat.getAccuracy();
							correctCount++;
						}
						totalCount++;
						totalScoreSum += stat.getAccuracy();
					}
				}
			}

			// The rate is correct over counted questions as a percentage with one decimal: 7
			// correct of 20 gives "35.0%".
			if (correctCount != 0 && totalCount != 0)
			{
				double rate = correctCount / (double) totalCount * 100;
				rateString = String.format("%.1f", rate) + "%";
			}
			// Wrong means counted but neither unanswered nor correct: 20 counted, 3 unanswered and
			// 7 correct leave 10. Done counts other than 0 and 3 land here.
			wrongCount = totalCount - unansweredCount - correctCount;
		}

		if (duration != 0L)
		{
			timeString = AppUtils.formatDuration(duration);
		}
		else
		{
			// A zero duration skips formatting and shows this fixed text.
			timeString = "00:10";
		}

		gradeText.setText(correctCount + "");
		gradeLabel.setText("答对(道)");

		gradeCountText.setText("共" + totalCount + "道题");

		// This figure is the number answered, counted minus unanswered, not the number correct.
		correctText.setText((totalCount - unansweredCount) + "");
		correctLabel.setText("共做答(道)");

		rateText.setText(rateString);
		rateLabel.setText("正确率");

		timeText.setText(timeString);
		timeLabel.setText("用时(分)");
	}
}
