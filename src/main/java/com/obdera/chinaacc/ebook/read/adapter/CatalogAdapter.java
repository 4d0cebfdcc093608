/*
 * Binds a list of ReaderSettings into two-line catalog rows, showing each item's font name and
 * book id in one shared text color. The color is chosen at construction and again by
 * refreshTextColor. Night mode gives a fixed gray; otherwise it is the ThemeAdapter.textColors
 * entry at the current read theme index. Rows reuse their views through a ViewHolder stored as the
 * view tag.
 */
package com.obdera.chinaacc.ebook.read.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.read.data.ReaderSettings;

import java.util.List;

public class CatalogAdapter extends BaseAdapter {
	private List<ReaderSettings> items;
	private Context context;
	private LayoutInflater inflater;
	private String textColor;

	public CatalogAdapter(Context c, List<ReaderSettings> datas) {
		this.context = c;
		items = datas;
		inflater = LayoutInflater.from(context);
		if (AppPreferences.getInstance().isNightModel()) {
			textColor = "#969696";
		} else {
			textColor = ThemeAdapter.textColors[AppPreferences.getInstance()
					.getReadTheme()];
		}
	}

	/**
	 * Only changes the stored color; rows pick it up when getView next binds them, for example
	 * after a theme or night-mode switch.
	 */
	public void refreshTextColor() {
		if (AppPreferences.getInstance().isNightModel()) {
			textColor = "#969696";
		} else {
			textColor = ThemeAdapter.textColors[AppPreferences.getInstance()
					.getReadTheme()];
		}
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row looks up its two text views once and keeps them in the tag, so recycled rows
		// skip findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_catalog_exam, null);
			holder.chapterNameView = (TextView) convertView
					.findViewById(R.id.tv_chapter_name);
			holder.sectionNameView = (TextView) convertView
					.findViewById(R.id.tv_section_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ReaderSettings data = items.get(position);
		holder.chapterNameView.setText(data.getFontName());
		// Color.parseColor throws on text it cannot parse, so each possible textColors entry must
		// be a valid color string.
		holder.chapterNameView.setTextColor(Color.parseColor(textColor));

		holder.sectionNameView.setText(data.getBookId());
		holder.sectionNameView.setTextColor(Color.parseColor(textColor));
		return convertView;
	}

	private static class ViewHolder {
		public TextView chapterNameView;
		public TextView sectionNameView;
	}

}
