/*
 * Lists a member's favourite and mistake questions. Each row shows the chapter title stripped of
 * markup, a type icon and label, and the creation time. Tapping a row starts ExamExerciseAct for a
 * result, passing the question's ids and a show type chosen by recycleMode. A Filter keeps the
 * favourite or mistake subset by key, and the last key is remembered so updateQuestions can
 * reapply it to new data.
 */
package com.obdera.chinaacc.ebook.exam.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.exam.model.MemberQuesBean;
import com.obdera.chinaacc.ebook.exam.net.QuesListLoader.QueryType;
import com.obdera.chinaacc.ebook.exam.ui.ExamExerciseAct;
import com.obdera.chinaacc.ebook.exam.ui.ExamExerciseAct.ExamShowType;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;

public class ExamQuestionAdapter extends BaseAdapter implements Filterable {

	private Context context;
	/**
	 * Unfiltered copy owned by the adapter; filteredQuestions is either this same list or a
	 * separate filtered list.
	 */
	private List<MemberQuesBean> questions;
	private List<MemberQuesBean> filteredQuestions;
	private String filterText;
	private boolean recycleMode;

	public ExamQuestionAdapter(Context context, List<MemberQuesBean> list) {
		super();
		this.context = context;
		questions = new ArrayList<MemberQuesBean>();
		// The given list is copied and must not be null.
		questions.addAll(list);
		filteredQuestions = questions;
	}

	@Override
	public int getCount() {
		return filteredQuestions != null ? filteredQuestions.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return filteredQuestions != null ? filteredQuestions.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final MemberQuesBean question = filteredQuestions.get(position);
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_exam_allques,
					null);
		}
		TextView tvChapterTitle = ViewFinder.findView(convertView,
				R.id.exam_ques_content);
		ImageView typeICon = ViewFinder.findView(convertView,
				R.id.exam_ques_type_iv);
		TextView typeTV = ViewFinder.findView(convertView,
				R.id.exam_ques_type_tv);
		TextView createTV = ViewFinder.findView(convertView,
				R.id.exam_ques_time);
		// Jsoup parses the stored title as HTML and keeps only its text, so markup never shows in
		// the row.
		tvChapterTitle.setText(Jsoup.parse(question.getChapterTitle()).text());
		// Any question that is not a favourite gets the mistake icon and label.
		typeICon.setBackgroundResource(question.isFav() ? R.drawable.questionbank_icon_all_collect
				: R.drawable.questionbank_icon_all_error);
		typeTV.setText(question.isFav() ? "收藏" : "错题");
		createTV.setText(question.getCreateTime());
		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ExamExerciseAct.class);
				// recycleMode is read at click time, so a later setRecycleMode also affects rows
				// already on screen.
				if (recycleMode) {
					intent.putExtra("source_type", 15);
				} else {
					intent.putExtra("source_type", 14);
				}
				intent.putExtra("questionID", question.getQuestionID());
				intent.putExtra("ebookID", question.getEbookID());
				intent.putExtra("chapterID", question.getChapterID());
				intent.putExtra("sectionID", question.getSectionID());
				intent.putExtra("loadType", QueryType.QUESTION_ID);
				intent.putExtra("loadID", question.getQuestionID());
				intent.putExtra(
						"showType",
						recycleMode ? ExamShowType.SHOW_RECYCLE_QUES
								: ExamShowType.SHOW_MEMBER_QUES);
				((Activity) context).startActivityForResult(intent, 101);
			}
		});
		return convertView;
	}

	/**
	 * A null list leaves everything unchanged. With a remembered key such as "member_fav_ques",
	 * new data is filtered to favourites at once. The adapter does not notify here, so the caller
	 * must refresh the view.
	 */
	public void updateQuestions(List<MemberQuesBean> list) {
		if (list != null) {
			questions.clear();
			questions.addAll(list);
		} else {
			return;
		}
		if (filterText != null) {
			filteredQuestions = filterQuestions(filterText);
		} else {
			filteredQuestions = questions;
		}
	}

	@Override
	public Filter getFilter() {
		return new QuestionFilter();
	}

	private class QuestionFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence filterText) {
			// Filter runs this on a worker thread, so the key is stored there and the questions
			// list is read off the UI thread.
			ExamQuestionAdapter.this.filterText = filterText.toString();
			FilterResults filterResults = new FilterResults();
			List<MemberQuesBean> questions = filterQuestions(filterText);
			filterResults.values = questions;
			filterResults.count = questions.size();
			return filterResults;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// Runs on the UI thread, replacing the shown list and redrawing.
			filteredQuestions = (List<MemberQuesBean>) results.values;
			notifyDataSetChanged();
		}

	}

	@SuppressLint("DefaultLocale")
	private List<MemberQuesBean> filterQuestions(CharSequence filterText) {
		List<MemberQuesBean> list = new ArrayList<MemberQuesBean>();
		// Matching uses the upper-cased key; anything other than the two keys returns a copy of
		// every question.
		if ("MEMBER_FAV_QUES".equals(filterText.toString().toUpperCase())) {
			for (MemberQuesBean quesBean : questions) {
				if (quesBean.isFav()) {
					list.add(quesBean);
				}
			}
		} else if ("MEMBER_MIS_QUES".equals(filterText.toString()
				.toUpperCase())) {
			for (MemberQuesBean quesBean : questions) {
				if (quesBean.isMis()) {
					list.add(quesBean);
				}
			}
		} else {
			list.addAll(questions);
		}
		return list;
	}

	public void setRecycleMode(boolean recycleMode) {
		this.recycleMode = recycleMode;
	}

	public static class ViewFinder {
		@SuppressWarnings("unchecked")
		public static <T extends View> T findView(View parent, int id) {
			SparseArray<View> viewCache = (SparseArray<View>) parent.getTag();
			if (viewCache == null) {
				viewCache = new SparseArray<View>();
				parent.setTag(viewCache);
			}
			View child = viewCache.get(id);
			if (null == child) {
				child = parent.findViewById(id);
				viewCache.put(id, child);
			}
			return (T) child;
		}
	}

}
