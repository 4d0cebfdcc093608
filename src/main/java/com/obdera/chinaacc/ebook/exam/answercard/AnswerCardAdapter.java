/*
 * Builds an answer card as a list of question groups. Each row shows an optional group name above
 * a nested grid of question cells. getView reuses row views, caches their child lookups through
 * ViewHolder's tag-held SparseArray, and either creates a QuestionIndexAdapter for the row's grid
 * or gives the existing one the new group's stats. The same listener is passed down to every
 * nested grid, so a tap in any group reaches one callback.
 */
package com.obdera.chinaacc.ebook.exam.answercard;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.exam.model.progress.QuestionGroup;

import java.util.ArrayList;

public class AnswerCardAdapter extends BaseAdapter {

  private int count = 0;
  /**
   * 是否显示题型
   */
  private boolean showType;
  /**
   * 是否显示答案
   */
  private boolean showAnswer;
  /**
   * 题目
   */
  private ArrayList<QuestionGroup> questions;

  private Context context;

  private QuestionIndexAdapter.OnQuestionSelectedListener listener;

  /**
   * @param context
   *            上下文
   * @param showType
   *            是否显示题型
   * @param showAnswer
   *            是否显示答案
   * @param qustionList
   *            答题卡的题目
   */
  public AnswerCardAdapter(Context context, boolean showType, boolean showAnswer,
      ArrayList<QuestionGroup> qustionList, QuestionIndexAdapter.OnQuestionSelectedListener listener) {
    this.listener = listener;
    this.context = context;
    this.showType = showType;
    this.showAnswer = showAnswer;
    this.questions = qustionList;
    this.count = qustionList.size();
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
  public View getView(final int position, View convertView, ViewGroup parent) {
    // Recycled rows keep their inflated layout and, through the tag, their cached child views.
    if (convertView == null)
      convertView = View.inflate(context, R.layout.exam_answer_item, null);

    TextView tvType = ViewHolder.findViewCached(convertView, R.id.tv_question_type);
    GridView gvNumOfQuestion = ViewHolder.findViewCached(convertView, R.id.gv_question_index);

    // Reset before the check so visibility follows showType on every bind rather than the recycled
    // row's earlier state.
    tvType.setVisibility(View.GONE);
    final QuestionGroup group = questions.get(position);
    if (showType) {
      tvType.setVisibility(View.VISIBLE);
      tvType.setText(group.getGroupName());
    }

    // A recycled row's grid already holds an adapter, and only its list is swapped. A fresh row
    // gets a new adapter built with this adapter's showAnswer and listener.
    QuestionIndexAdapter adapter = (QuestionIndexAdapter) gvNumOfQuestion.getAdapter();
    if (adapter == null)
      gvNumOfQuestion.setAdapter(new QuestionIndexAdapter(context, showAnswer, listener, group.getStatsList()));
    else
      adapter.setQuestions(group.getStatsList());
    return convertView;
  }

  /**
   * Replaces the group list and redraws; getCount then follows the new list, and null yields zero
   * rows.
   */
  public void setQuestions(ArrayList<QuestionGroup> questions) {
    this.questions = questions;
    super.notifyDataSetChanged();
  }

  /**
   * Title: AnswerCardAdapter.java<br>
   * Description: 记录控件的子项的id,id使用R类自动生成的资源id
   */
  public static class ViewHolder {

    /**
     * Keeps a SparseArray keyed by view id in the view's tag, so each child is found with
     * findViewById once and then read from the array. The tag of these views must hold nothing
     * else, or the cast throws ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findViewCached(View view, int id) {
      SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
      if (viewHolder == null) {
        viewHolder = new SparseArray<View>();
        view.setTag(viewHolder);
      }
      View childView = viewHolder.get(id);
      if (childView == null) {
        childView = view.findViewById(id);
        viewHolder.put(id, childView);
      }
      return (T) childView;
    }
  }
}
