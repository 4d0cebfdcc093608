/*
 * Supplies the cells of one group's question grid, binding each QuestionStats to an
 * AnswerCardItemView and reporting taps through OnQuestionSelectedListener. AnswerCardAdapter
 * creates one instance per row grid and later swaps its list through setQuestions as rows are
 * recycled.
 */
package com.obdera.chinaacc.ebook.exam.answercard;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obdera.chinaacc.ebook.exam.model.progress.QuestionStats;
import com.obdera.chinaacc.ebook.exam.ui.view.AnswerCardItemView;

import java.util.ArrayList;

public class QuestionIndexAdapter extends BaseAdapter {

  private Context context;

  private boolean showAnswer;

  private OnQuestionSelectedListener listener;

  private ArrayList<QuestionStats> questions;

  public QuestionIndexAdapter(Context context, boolean showAnswer, OnQuestionSelectedListener listener, ArrayList<QuestionStats> questions) {
    this.context = context;
    this.showAnswer = showAnswer;
    this.listener = listener;
    this.questions = questions;
  }

  @Override
  public int getCount() {
    return questions != null ? questions.size() : 0;
  }

  @Override
  public Object getItem(int position) {
    return questions != null ? questions.get(position) : null;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Read before the view is touched so the click handler below captures this position's stats.
    final QuestionStats stats = questions.get(position);

    if (convertView == null) {
      convertView = new AnswerCardItemView(context);
    }
    AnswerCardItemView item = (AnswerCardItemView) convertView;
    item.bind(stats, showAnswer);
    // A new listener is set on every bind, replacing the one left from the recycled view's
    // previous position. The value reported is the stats' total count, not the grid position.
    item.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onQuestionSelected(stats.getTotalCount());
      }
    });
    return convertView;
  }

  /**
   * notifyDataSetChanged makes the grid rebind its cells against the new list.
   */
  public void setQuestions(ArrayList<QuestionStats> questions) {
    this.questions = questions;
    super.notifyDataSetChanged();
  }

  /**
   * Title: QuestionIndexAdapter.java<br>
   * Description: 答题卡跳到指定题指定小题的接口
   */
  public interface OnQuestionSelectedListener {

    /**
     * 答题卡跳到指定题指定小题
     */
    void onQuestionSelected(int position);
  }
}
