/*
 * Feeds a ViewPager with one QuestionFragment per question in the current filtered list, and keeps
 * an unfiltered copy so filters can be reapplied. A Filter narrows that copy by answer status,
 * favourite flag or mistake flag, chosen by a key string. On publish it pulls a new section key
 * from the FragmentDataProvider before refreshing the pager. getItemPosition compares each page
 * with the current page set through setPosition to decide which pages are rebuilt.
 */
package com.obdera.chinaacc.ebook.exam.adapter;

import android.annotation.SuppressLint;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.widget.Filter;
import android.widget.Filterable;

import com.obdera.chinaacc.ebook.exam.model.MemberQuesBean;
import com.obdera.chinaacc.ebook.exam.ui.answercard.QuestionFragment;

import java.util.ArrayList;
import java.util.List;

public class ExamFragmentAdapter extends FragmentStatePagerAdapter implements
		Filterable {

	private FragmentDataProvider listener;
	private List<MemberQuesBean> allQuestions;
	private List<MemberQuesBean> filteredQuestions;
	/**
	 * Holds every fragment built by getItem, keyed by page index; a rebuilt page replaces the
	 * earlier entry.
	 */
	private SparseArray<Fragment> fragments = new SparseArray<Fragment>();
	private String filterText;
	private String sectionKey;
	// 对前后两个fragment不做更新
	private int position;

	public ExamFragmentAdapter(FragmentManager fm,
			ArrayList<MemberQuesBean> list, String string,
			FragmentDataProvider listener) {
		super(fm);
		if (list == null) {
			return;
		}
		this.listener = listener;
		this.sectionKey = string;
		allQuestions = new ArrayList<MemberQuesBean>();
		// The caller's list is copied, so later changes to it do not reach the pager.
		allQuestions.addAll(list);
		filteredQuestions = allQuestions;
	}

	@Override
	public Fragment getItem(int position) {
		// A new fragment is built on each call, using the section key and callback current at that
		// moment.
		QuestionFragment questionFragment = new QuestionFragment(
				filteredQuestions.get(position), position, sectionKey,
				listener.getListener());
		fragments.put(position, questionFragment);
		return questionFragment;
	}

	@Override
	public int getCount() {
		return filteredQuestions == null ? 0 : filteredQuestions.size();
	}

	/**
	 * Must hold the current page before notifyDataSetChanged, since getItemPosition measures
	 * against it.
	 */
	public void setPosition(int position) {
		this.position = position;
	}

	private boolean isAdjacent(int index, int position) {
		return Math.abs(index - position) <= 1;
	}

	/**
	 * position 前后两个的fragment不刷新
	 */
	@Override
	public int getItemPosition(Object object) {
		int index = ((QuestionFragment) object).getPosition();
		// With position 5 and a count of 10, a fragment at index 8 gets the default unchanged
		// result. One at index 4, 5 or 6, or at any index at or past the count, gets -2
		// (PagerAdapter.POSITION_NONE), so the pager drops it and calls getItem again.
		if (!isAdjacent(index, position) && index < getCount()) {
			return super.getItemPosition(object);
		} else {
			return -2;
		}
	}

	public Fragment getFragmentAt(int position) {
		return fragments.get(position);
	}

	public int size() {
		return this.filteredQuestions == null ? 0 : this.filteredQuestions
				.size();
	}

	public String getQuestionId(int position) {
		return filteredQuestions.get(position).getQuestionID();
	}

	/**
	 * A null list is ignored. Otherwise any filter is dropped, and the pager is not notified here.
	 */
	public void setQuestions(List<MemberQuesBean> list) {
		if (list != null) {
			allQuestions.clear();
			allQuestions.addAll(list);
			filteredQuestions = allQuestions;
		}
	}

	public List<MemberQuesBean> getAllQuestions() {
		return allQuestions;
	}

	public List<MemberQuesBean> getFilteredQuestions() {
		return filteredQuestions;
	}

	public MemberQuesBean getQuestion(int position) {
		MemberQuesBean bean = null;
		// Any failure, such as an index out of range, yields null instead of throwing.
		try {
			bean = this.filteredQuestions.get(position);
		} catch (Exception e) {
		}
		return bean;
	}

	@Override
	public Filter getFilter() {
		return new FragmentFilter();
	}

	private class FragmentFilter extends Filter {

		@Override
		@SuppressLint("DefaultLocale")
		protected FilterResults performFiltering(CharSequence filterText) {
			FilterResults results = new FilterResults();
			List<MemberQuesBean> filteredQuestions = new ArrayList<MemberQuesBean>();
			ExamFragmentAdapter.this.filterText = filterText.toString();
			// Keys are compared upper-cased, so "mis_ques" selects the same questions as
			// "MIS_QUES"; any other key keeps every question.
			if ("MIS_QUES".equals(filterText.toString().toUpperCase())) {
				for (MemberQuesBean mq : allQuestions) {
					if (mq.getAnswerStatus() == 4) {
						filteredQuestions.add(mq);
					}
				}
			} else if ("MEMBER_FAV_QUES".equals(filterText.toString()
					.toUpperCase())) {
				for (MemberQuesBean mq : allQuestions) {
					if (mq.isFav()) {
						filteredQuestions.add(mq);
					}
				}
			} else if ("MEMBER_MIS_QUES".equals(filterText.toString()
					.toUpperCase())) {
				for (MemberQuesBean mq : allQuestions) {
					if (mq.isMis()) {
						filteredQuestions.add(mq);
					}
				}
			} else {
				filteredQuestions.addAll(allQuestions);
			}
			results.values = filteredQuestions;
			results.count = filteredQuestions.size();
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			sectionKey = listener.getSectionKey();
			// Runs on the UI thread, after the section key is refreshed, so pages rebuilt by the
			// notify get the new key.
			filteredQuestions = (List<MemberQuesBean>) results.values;
			notifyDataSetChanged();
		}
	}

	public interface FragmentDataProvider {
		public QuestionFragment.AnswerCallback getListener();

		public String getSectionKey();
	}
}
