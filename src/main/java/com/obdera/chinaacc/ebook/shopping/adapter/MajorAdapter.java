/*
 * Binds a list of BookInfo entries to item views arranged in rows of three, showing each name and
 * highlighting the entry whose book id equals the id passed to setSelectedMajor. getView reuses
 * recycled views through MajorViewHolder. For every position it recomputes the divider, the bottom
 * line and the text color, because a recycled view still carries the previous item's state.
 */
package com.obdera.chinaacc.ebook.shopping.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.entity.BookInfo;

import java.util.ArrayList;

public class MajorAdapter extends BaseAdapter {

	private ArrayList<BookInfo> majors;
	private LayoutInflater inflater;
	private Context context;
	private String selectedMajor;

	public MajorAdapter(Context context, ArrayList<BookInfo> majors) {
		this.context = context;
		this.majors = majors;
		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		return majors == null ? 0 : majors.size();
	}

	@Override
	public Object getItem(int position) {
		return majors.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MajorViewHolder holder;
		if (convertView == null) {
			holder = new MajorViewHolder();
			convertView = inflater.inflate(R.layout.more_major_item, null);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.major_name);
			holder.dividerView = convertView.findViewById(R.id.line);
			holder.bottomLine = convertView.findViewById(R.id.bottom_line);

			convertView.setTag(holder);
		} else {
			holder = (MajorViewHolder) convertView.getTag();
		}

		// Hides the divider after every third item, at positions 2, 5, 8 and so on.
		if ((position + 1) % 3 == 0) {
			holder.dividerView.setVisibility(View.GONE);
		} else {
			holder.dividerView.setVisibility(View.VISIBLE);
		}
		// Rounds the size down to a multiple of three; items at or past that index form the last
		// partial row and lose their bottom line. With 7 items, length is 6 and only position 6
		// hides it; with 6 items, none do.
		int length = majors.size() / 3 * 3;
		if (position >= length) {
			holder.bottomLine.setVisibility(View.GONE);
		} else {
			holder.bottomLine.setVisibility(View.VISIBLE);
		}

		// Text and normal color are reset first because a recycled view may still show the
		// previous item's highlight.
		holder.nameView.setText(null);
		holder.nameView.setTextColor(context.getResources().getColor(
				R.color.more_major_item_normal));
		BookInfo book = majors.get(position);
		holder.nameView.setText(book.getBookName());
		holder.nameView.setTag(book.getBookId());
		// A null selectedMajor never matches, so nothing is highlighted until an id is set.
		if (book.getBookId().equals(selectedMajor)) {
			holder.nameView.setTextColor(context.getResources().getColor(
					R.color.selected_major));
		}
		return convertView;

	}

	/**
	 * Only stores the id; the highlight appears the next time getView runs, because this method
	 * does not refresh the list.
	 */
	public void setSelectedMajor(String selectedMajor) {
		this.selectedMajor = selectedMajor;
	}

	static class MajorViewHolder {
		TextView nameView;
		View dividerView;
		View bottomLine;
	}
}
