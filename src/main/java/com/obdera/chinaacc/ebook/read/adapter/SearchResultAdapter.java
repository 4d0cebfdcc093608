/*
 * Lists search hits, each a ChapterEntry, in item_read_seach_result rows. Each row shows the hit's
 * url field as the section name, its fileName as a chapter header only when it differs from the
 * previous hit's, and its id field rendered as HTML as the matched text.
 */
package com.obdera.chinaacc.ebook.read.adapter;

import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.read.data.ChapterEntry;

import java.util.List;

public class SearchResultAdapter extends BaseAdapter {
	private List<ChapterEntry> results;

	private String textColor;

	/**
	 * Night mode or the theme picks a color first, but the last assignment sets #666666, and that
	 * is the color getView uses.
	 */
	public SearchResultAdapter(List<ChapterEntry> results) {
		this.results = results;
		boolean nightMode = AppPreferences.getInstance().isNightModel();
		if (nightMode) {
			textColor = "#969696";
		} else {
			int themeIndex = AppPreferences.getInstance().getReadTheme();
			textColor = ThemeAdapter.textColors[themeIndex];
		}
		textColor = "#666666";
	}

	@Override
	public int getCount() {
		return results != null ? results.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return results.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.item_read_seach_result, null);
		}
		// Any exception while binding is caught, so getView still returns the row with whatever it
		// already held.
		try {
			TextView txt_content = (TextView) convertView
					.findViewById(R.id.result_txt);
			TextView sectionNameView = (TextView) convertView
					.findViewById(R.id.section_name);
			sectionNameView.setText(results.get(position).url);

			TextView txt_chapterName = (TextView) convertView
					.findViewById(R.id.chapter_name);
			// For example, hits with fileNames X, X, Y show the header on rows 0 and 2 only.
			if (position != 0
					&& results.get(position).fileName.equals(results
							.get(position - 1).fileName)) {
				txt_chapterName.setVisibility(View.GONE);
			} else {
				txt_chapterName.setVisibility(View.VISIBLE);
				txt_chapterName.setText(results.get(position).fileName);
			}
			// The text is parsed as HTML, so tags in it render as formatting instead of showing as
			// characters.
			txt_content.setText(Html.fromHtml(results.get(position).id));
			txt_content.setTextColor(Color.parseColor(textColor));
		} catch (Exception e) {
		}

		return convertView;
	}

}
