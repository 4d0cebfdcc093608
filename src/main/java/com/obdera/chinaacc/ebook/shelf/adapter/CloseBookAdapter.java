/*
 * Lists book categories in a popup, each row showing a category name and a day count taken from
 * the category code. Each category a row is bound to is marked through BookShelfDao for the given
 * user id.
 */
package com.obdera.chinaacc.ebook.shelf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.shelf.model.BookCategory;
import com.obdera.chinaacc.ebook.shelf.db.BookShelfDao;
import com.obdera.frame.util.StringUtil;

import java.util.List;

/**
 * 即将到期图书列表适配器
 * 
 */
public class CloseBookAdapter extends BaseAdapter {

	private List<BookCategory> items;
	private Context context;
	private LayoutInflater inflater;
	private BookShelfDao closedBookManager;
	private String userId;

	public CloseBookAdapter(Context context, List<BookCategory> items,
			String userId) {

		this.context = context;
		this.items = items;
		this.userId = userId;

		inflater = LayoutInflater.from(this.context);
		closedBookManager = new BookShelfDao(context);

	}

	@Override
	public int getCount() {
		// The list is read directly, so a null list throws here.
		return items.size();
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
		CloseBookViewHolder viewHolder;

		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.activity_popuwindow_closebook_item, null);
			viewHolder = new CloseBookViewHolder();
			viewHolder.nameView = (TextView) convertView
					.findViewById(R.id.bookname);
			viewHolder.timeView = (TextView) convertView
					.findViewById(R.id.bookclosetime);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (CloseBookViewHolder) convertView.getTag();
		}

		// Only entries with both a code and a name fill the row and get marked. A code of "3"
		// reads "图书还有 3天到期".
		if (!StringUtil.isEmpty(items.get(position).getCategoryCode())
				&& !StringUtil.isEmpty(items.get(position).getCategoryName())) {
			viewHolder.nameView.setText(items.get(position).getCategoryName());
			viewHolder.timeView.setText("图书还有 "
					+ items.get(position).getCategoryCode() + "天到期");
			// Marking happens while binding, so it runs again each time getView binds the row, not
			// once per category.
			closedBookManager.setCloseBookTag(userId, items.get(position)
					.getCategoryId());
		}

		return convertView;
	}

	/**
	 * Holds the row's two text views in its tag, so recycled rows skip findViewById.
	 */
	static class CloseBookViewHolder {
		TextView nameView;
		TextView timeView;
	}

}
