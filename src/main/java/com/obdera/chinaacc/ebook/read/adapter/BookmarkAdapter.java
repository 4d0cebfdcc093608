/*
 * Renders bookmarks with a chapter header on group starts and a delete button per row. Chapter
 * text comes from BookCatalog's chapter map, looked up by each bookmark's chapter id. deleteFlags
 * holds one 0 or 1 per bookmark and marks rows whose delete button shows even outside editMode.
 * Callers keep it aligned with the list through resetFlags, removeItem and markSelected, and
 * receive delete taps through the DeleteListener given to setListener.
 */
package com.obdera.chinaacc.ebook.read.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.read.data.BookCatalog;
import com.obdera.chinaacc.ebook.read.data.ChapterContent;
import com.obdera.chinaacc.ebook.read.data.Bookmark;
import com.obdera.frame.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class BookmarkAdapter extends BaseAdapter {

	private List<Bookmark> bookmarks;
	public boolean editMode = false;
	/**
	 * Indexed like bookmarks: getView reads the entry at each position, so it must be at least as
	 * long as the list whenever rows are drawn.
	 */
	private List<Integer> deleteFlags;

	public BookmarkAdapter(List<Bookmark> datas) {
		bookmarks = datas;
		resetFlags();
	}

	DeleteListener listener;

	public int getCount() {
		return bookmarks != null ? bookmarks.size() : 0;
	}

	public Object getItem(int position) {
		return bookmarks.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.item_read_bookmark, null);
		}
		TextView chapterName = (TextView) convertView
				.findViewById(R.id.chapterName);
		// the chapter header is only shown for the first bookmark of each chapter
		if (position == 0
				|| !((ChapterContent) BookCatalog.getInstance().getChapterMap()
						.get(bookmarks.get(position).getChapterId())).coverUrl
						.equals(((ChapterContent) BookCatalog.getInstance()
								.getChapterMap()
								.get(bookmarks.get(position - 1).getChapterId())).coverUrl)) {
			// A row shows the header when it is the first, or when its chapter's coverUrl differs
			// from the previous bookmark's; bookmarks in chapters [A, A, B] show it at positions 0
			// and 2.
			chapterName.setVisibility(View.VISIBLE);
			chapterName.setText(((ChapterContent) BookCatalog.getInstance()
					.getChapterMap().get(bookmarks.get(position).getChapterId())).coverUrl);
		} else {
			chapterName.setVisibility(View.GONE);
		}
		
		TextView sectionName = (TextView) convertView.findViewById(R.id.section_name);
		sectionName.setText(((ChapterContent) BookCatalog.getInstance()
				.getChapterMap().get(bookmarks.get(position).getChapterId())).contentName);
		

		TextView content = (TextView) convertView.findViewById(R.id.content);
		TextView date = (TextView) convertView.findViewById(R.id.date);

		content.setText(bookmarks.get(position).getContent());
		// A progress of "45" shows as 全书阅读进度：45%, and an empty progress hides the line.
		if (StringUtil.isNotEmpty(bookmarks.get(position).getProgress())) {
			date.setVisibility(View.VISIBLE);
			date.setText("全书阅读进度：" + bookmarks.get(position).getProgress() + "%");
		} else {
			date.setVisibility(View.GONE);
		}
		
		if (editMode || deleteFlags.get(position) == 1) {
			convertView.findViewById(R.id.delete).setVisibility(View.VISIBLE);
		} else {
			convertView.findViewById(R.id.delete).setVisibility(View.GONE);
		}
		convertView.findViewById(R.id.delete).setOnClickListener(
				new View.OnClickListener() {

					// The listener must be set before any delete button is tapped; it receives the
					// position captured when the row was bound.
					public void onClick(View v) {
						listener.onDelete(position);
					}
				});
		return convertView;
	}

	public interface DeleteListener {
		public void onDelete(int pos);
	}

	public void setListener(DeleteListener l) {
		listener = l;
	}

	public void resetFlags() {
		if (deleteFlags == null) {
			deleteFlags = new ArrayList<Integer>();
		}
		deleteFlags.clear();
		for (int i = 0; i < bookmarks.size(); i++) {
			deleteFlags.add(0);
		}
	}

	public void removeItem(int pos) {
		if (deleteFlags != null && pos < deleteFlags.size()) {
			// Removing the entry shifts later flags down, matching a bookmark removed from the
			// list; out-of-range positions are ignored.
			deleteFlags.remove(pos);
		}
	}

	public void markSelected(int pos) {
		if (deleteFlags != null && pos < deleteFlags.size()) {
			// Replaces the entry at pos with 1 in place, so the list size does not change.
			deleteFlags.remove(pos);
			deleteFlags.add(pos, 1);
		}
	}
}
