/*
 * Binds ContentRecord items to item_read_sign rows. Each row shows a chapter header from source
 * when it changes between rows, a section name looked up in BookCatalog by the page index held in
 * version, and the record itself passed to SignShowView. A flag list parallel to items, kept by
 * resetSelection, removeItem and markSelected, works with editable to decide whether each row's
 * delete button shows. Long press, tap and delete go to a SignActionListener set through
 * setListener.
 */
package com.obdera.chinaacc.ebook.read.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.read.data.BookCatalog;
import com.obdera.chinaacc.ebook.read.data.ChapterContent;
import com.obdera.chinaacc.ebook.read.data.ContentRecord;
import com.obdera.chinaacc.ebook.read.view.SignShowView;

import java.util.ArrayList;
import java.util.List;

public class SignAdapter extends BaseAdapter {
	private List<ContentRecord> items;
	SignActionListener listener;
	public boolean editable = false;
	/**
	 * One 0 or 1 flag per item. It must stay as long as items, because getView reads it at every
	 * position.
	 */
	private List<Integer> selectedFlags;

	View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View arg0) {
			return true;
		}
	};

	public SignAdapter(List<ContentRecord> items) {
		this.items = items;
		resetSelection();
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.item_read_sign, null);
		}
		TextView txt_chapterName = (TextView) convertView
				.findViewById(R.id.chapterName);
		// The header shows only on the first row of each run of equal sources, e.g. A, A, B shows
		// it on rows 0 and 2.
		if (position != 0
				&& items.get(position).source.equals(items.get(position - 1).source)) {
			txt_chapterName.setVisibility(View.GONE);
		} else {
			txt_chapterName.setVisibility(View.VISIBLE);
			txt_chapterName.setText(items.get(position).source);
		}

		TextView sectionNameView = (TextView) convertView
				.findViewById(R.id.section_name);
		// version is parsed as an index into the BookCatalog pages. A non-number, an out-of-range
		// index or a page that isn't a ChapterContent hides the section name.
		try {
			sectionNameView.setVisibility(View.VISIBLE);
			sectionNameView.setText(((ChapterContent) BookCatalog.getInstance().getPages().get(
					Integer.parseInt(items.get(position).version))).contentName);
		} catch (Exception e) {
			sectionNameView.setVisibility(View.GONE);
		}

		SignShowView txt_content = (SignShowView) convertView
				.findViewById(R.id.content);
		txt_content.requestFocus();
		txt_content.setBackgroundColor(Color.TRANSPARENT);
		TextView txt_date = (TextView) convertView.findViewById(R.id.date);
		txt_content.setSign(items.get(position));
		txt_date.setText(items.get(position).category);
		final View deleteButton = convertView.findViewById(R.id.delete);
		// Listeners are set again on each bind, so a recycled row reports its current position.
		convertView.findViewById(R.id.item_root).setOnLongClickListener(
				new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						listener.onLongPress(deleteButton, position);
						return true;
					}
				});

		convertView.findViewById(R.id.item_root).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						listener.onItemClick(position);
					}
				});
		convertView.findViewById(R.id.delete).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						listener.onDelete(position);
					}
				});

		// Delete shows on every row in edit mode, and otherwise only on rows flagged by
		// markSelected.
		if (editable || (selectedFlags.get(position) == 1)) {
			convertView.findViewById(R.id.delete).setVisibility(View.VISIBLE);
		} else {
			convertView.findViewById(R.id.delete).setVisibility(View.GONE);
		}

		return convertView;
	}

	public void setListener(SignActionListener listener) {
		this.listener = listener;
	}

	public interface SignActionListener {
		public void onLongPress(View item, int position);

		public void onDelete(int position);

		public void onItemClick(int position);
	}

	/**
	 * Rebuilds one 0 flag per item; call it after items changes size.
	 */
	public void resetSelection() {
		if (this.selectedFlags == null) {
			this.selectedFlags = new ArrayList<Integer>();
		}
		selectedFlags.clear();
		for (int i = 0; i < (items == null ? 0 : items.size()); i++) {
			selectedFlags.add(0);
		}
	}

	/**
	 * Drops the flag at position so later flags line up again once the same position is removed
	 * from items. Positions at or past the end are ignored.
	 */
	public void removeItem(int position) {
		if (this.selectedFlags != null && position < selectedFlags.size()) {
			selectedFlags.remove(position);
		}
	}

	/**
	 * Sets the flag at position to 1 by removing it and inserting again.
	 */
	public void markSelected(int position) {
		if (this.selectedFlags != null && position < selectedFlags.size()) {
			selectedFlags.remove(position);
			selectedFlags.add(position, 1);
		}
	}
}
