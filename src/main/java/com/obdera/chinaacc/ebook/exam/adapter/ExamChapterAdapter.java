/*
 * Presents chapters as groups and their sections as children of an expandable list inside
 * MainActivity. Each row has a start button that writes the query type and id into the static
 * ExamLaunchParams, sets MainActivity.examMode and switches the activity to page 302. The launch
 * request therefore travels through shared static state rather than through arguments. Group
 * binding also copies each chapter's expanded state onto the model. Ids are plain positions, and
 * hasStableIds is false.
 */
package com.obdera.chinaacc.ebook.exam.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.exam.model.ExamChapter;
import com.obdera.chinaacc.ebook.exam.model.ExamSection;
import com.obdera.chinaacc.ebook.exam.net.QuesListLoader.QueryType;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;

import java.util.ArrayList;

public class ExamChapterAdapter extends BaseExpandableListAdapter {

	private MainActivity activity;
	private ArrayList<ExamChapter> chapters;

	public ExamChapterAdapter(Context context, ArrayList<ExamChapter> chapters) {
		// The context must be a MainActivity; any other context fails this cast.
		this.activity = (MainActivity) context;
		this.chapters = chapters;
	}

	@Override
	public int getGroupCount() {
		// A null list counts as no chapters, so no children are requested.
		return (chapters != null) ? chapters.size() : 0;
	}

	@Override
	public int getChildrenCount(int chapterIndex) {
		return chapters.get(chapterIndex).getSections().size();
	}

	@Override
	public Object getGroup(int chapterIndex) {
		return chapters.get(chapterIndex);
	}

	@Override
	public Object getChild(int chapterIndex, int sectionIndex) {
		return chapters.get(chapterIndex).getSections().get(sectionIndex);
	}

	@Override
	public long getGroupId(int chapterIndex) {
		return chapterIndex;
	}

	@Override
	public long getChildId(int chapterIndex, int sectionIndex) {
		return sectionIndex;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int chapterIndex, boolean isExpanded,
			View convertView, ViewGroup parent) {
		final ExamChapter chapter = (ExamChapter) getGroup(chapterIndex);
		// Runs on every bind, so the model follows what the list view currently shows.
		chapter.setOpen(isExpanded);

		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.exam_chapter_item, parent, false);
		}

		View divider = ViewFinder.findView(convertView,
				R.id.exam_group_divider);
		// Hides the divider only under the last chapter while it is collapsed. With three
		// chapters, index 2 collapsed hides it, and index 2 expanded keeps it.
		if ((chapterIndex + 1) >= getGroupCount() && !isExpanded)
			divider.setVisibility(View.GONE);
		else
			divider.setVisibility(View.VISIBLE);

		TextView chapterNameTV = ViewFinder.findView(convertView,
				R.id.exam_chapter_name);
		chapterNameTV.setText(chapter.getChapterName());
		TextView chapterQuesCntTV = ViewFinder.findView(convertView,
				R.id.exam_chapter_quesCnt);
		chapterQuesCntTV.setText(chapter.getQuesCnt() + "道");

		ImageView expandedTV = ViewFinder.findView(convertView,
				R.id.exam_expanded_icon);
		expandedTV
				.setBackgroundResource(isExpanded ? R.drawable.list_packup
						: R.drawable.list_open);

		ImageView startChapterExercise = ViewFinder.findView(convertView,
				R.id.exam_start_chapter_exercise);
		// The listener is replaced on every bind, so it captures the chapter now bound to this
		// row, not one from a recycled row's earlier use.
		startChapterExercise.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ExamLaunchParams.loadType = QueryType.CHAPTER_ID;
				ExamLaunchParams.loadId = chapter.getChapterID();
				MainActivity.examMode = true;
				// The statics are written before the page switch, so they are already in place
				// when the page changes.
				activity.switchPage(302);
			}
		});

		return convertView;
	}

	@Override
	public View getChildView(int chapterIndex, int sectionIndex,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final ExamSection section = (ExamSection) getChild(chapterIndex,
				sectionIndex);

		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.exam_section_item, parent, false);
		}

		View divider = ViewFinder
				.findView(convertView, R.id.exam_child_divider);
		if (chapterIndex + 1 > getGroupCount()
				&& sectionIndex + 1 >= getChildrenCount(chapterIndex))
			divider.setVisibility(View.GONE);
		else
			divider.setVisibility(View.VISIBLE);

		TextView sectionNameTV = ViewFinder.findView(convertView,
				R.id.exam_section_name);
		String sectionName = section.getSectionName();
		// Falls back to the chapter name when the section name is null, blank, or the text "null"
		// after trimming; for example, " null " shows the chapter's name.
		if (sectionName != null && !sectionName.trim().equals("")
				&& !sectionName.trim().equals("null")) {
			sectionNameTV.setText(sectionName);
		} else {
			sectionNameTV.setText(chapters.get(chapterIndex).getChapterName());
		}

		TextView chapterQuesCntTV = ViewFinder.findView(convertView,
				R.id.exam_section_quesCnt);
		chapterQuesCntTV.setText(section.getQuesCnt() + "道");

		ImageView startChapterExercise = ViewFinder.findView(convertView,
				R.id.exam_start_section_exercise);
		startChapterExercise.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Same launch sequence as the chapter button, but with SECTION_ID and the
				// section's id.
				ExamLaunchParams.loadType = QueryType.SECTION_ID;
				ExamLaunchParams.loadId = section.getSectionID();
				MainActivity.examMode = true;
				activity.switchPage(302);
			}
		});

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Child rows are not selectable, so a section starts only through its button.
		return false;
	}

	/**
	 * Process-wide launch request. It starts as UID with a null id and holds the last values
	 * written by either button until they are overwritten.
	 */
	public static final class ExamLaunchParams {
		public static QueryType loadType = QueryType.UID;
		public static String loadId = null;
	}

	public static class ViewFinder {
		/**
		 * Same tag-backed cache as the other adapters: each child view is found once per row and
		 * kept in a SparseArray stored as the row's tag.
		 */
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
