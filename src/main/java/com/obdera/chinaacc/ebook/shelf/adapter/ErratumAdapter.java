/*
 * Lists BookItem entries as erratum rows, putting a location, a before text and an after text into
 * three cached text views; setItems replaces the list and redraws.
 */
package com.obdera.chinaacc.ebook.shelf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.shelf.model.BookItem;

import java.util.List;

/**
 * 勘误列表适配器
 * 
 */
public class ErratumAdapter extends BaseAdapter {

	private List<BookItem> items;
	private Context context;
	private LayoutInflater inflater;


	public ErratumAdapter(Context context, List<BookItem> items) {

		this.context = context;
		this.items = items;

		inflater = LayoutInflater.from(this.context);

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
		ErratumViewHolder viewHolder;

		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.activity_bookshelf_erratum_item, null);
			viewHolder = new ErratumViewHolder();
			viewHolder.locationView = (TextView) convertView
					.findViewById(R.id.erratum_location);
			viewHolder.beforeView = (TextView) convertView
					.findViewById(R.id.erratum_before);
			viewHolder.afterView = (TextView) convertView
					.findViewById(R.id.erratum_after);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ErratumViewHolder) convertView.getTag();
		}

		BookItem book = items.get(position);
		// A null entry skips filling, so the row keeps whatever text its view already had.
		if (book != null) {
			// The location is the cover url, publisher and page count joined with no separator.
			viewHolder.locationView.setText(book.getCoverUrl()
					+ book.getPublisher() + book.getPageCount());
			// The before view shows the price and the after view shows the description.
			viewHolder.beforeView.setText(book.getPrice());
			viewHolder.afterView.setText(book.getDescription());
		}

		return convertView;
	}

	/**
	 * 更新适配器里面的数据
	 * 
	 * @param items
	 */
	public void setItems(List<BookItem> items) {
		// The new list is kept by reference, and notifyDataSetChanged makes the list view query
		// getCount and getView again.
		this.items = items;
		this.notifyDataSetChanged();
	}

	/**
	 * Caches the three text views in the row's tag, so recycled rows skip findViewById.
	 */
	static class ErratumViewHolder {
		TextView locationView;
		TextView beforeView;
		TextView afterView;
	}

}
