/*
 * Binds a list of Faq records to item_faq_list rows. The constructor falls back to the application
 * context when the context is null and to an empty list when the list is null. getView inflates a
 * row once and keeps its child views in a ViewHolder set as the tag. On reuse it clears the row
 * with resetViewHolder, then fills it from the Faq's answer state, read flag, type and date.
 * setFaqs swaps the list and asks the attached view to redraw.
 */
package com.obdera.chinaacc.ebook.faq.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.ModelApplication;
import com.obdera.chinaacc.ebook.faq.entity.Faq;
import com.obdera.chinaacc.ebook.faq.util.FaqDateUtils;
import com.obdera.frame.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class FaqAdapter extends BaseAdapter {

	/**
	 * Holds the row's child views so findViewById runs only when a row is first inflated.
	 */
	static class ViewHolder {
		ImageView readIcon;
		TextView username;
		TextView content;
		ImageView stateIcon;
		TextView createTime;
		TextView quoteChapter;
		TextView quoteSelection;
		TextView quoteBookName;
	}

	private List<Faq> faqs;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Compared with "0" in getView. When it is "0", rows outside types 3 to 6 also show the book
	 * name. Those rows need type to be non-null, since equals is called on it.
	 */
	private String type;

	public FaqAdapter(Context context, List<Faq> faqs, String type) {
		if (context == null) {
			this.context = ModelApplication.getAppContext();
		} else {
			this.context = context;
		}
		if (faqs == null) {
			this.faqs = new ArrayList<Faq>();
		} else {
			this.faqs = faqs;
		}
		this.type = type;
		inflater = LayoutInflater.from(this.context);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		// setFaqs can store null, which the constructor's empty-list default does not cover; that
		// case counts as zero rows here.
		return faqs != null ? faqs.size() : 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(final int position) {
		return faqs.get(position);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(final int position) {
		// The id is just the position, so it does not follow a Faq when setFaqs reorders or
		// replaces the list.
		return position;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Faq faq = faqs.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_faq_list, null);
			viewHolder = new ViewHolder();
			viewHolder.readIcon = (ImageView) convertView.findViewById(R.id.faq_item_is_read);
			viewHolder.username = (TextView) convertView.findViewById(R.id.faq_item_username);
			viewHolder.content = (TextView) convertView.findViewById(R.id.faq_item_content);
			viewHolder.stateIcon = (ImageView) convertView.findViewById(R.id.faq_item_state2);
			viewHolder.createTime = (TextView) convertView.findViewById(R.id.faq_item_create_time);
			viewHolder.quoteChapter = (TextView) convertView.findViewById(R.id.faq_item_quote_chapter);
			viewHolder.quoteSelection = (TextView) convertView.findViewById(R.id.faq_item_quote_selection);
			viewHolder.quoteBookName = (TextView) convertView.findViewById(R.id.faq_item_quote_bookname);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			// A recycled row still shows the previous item's text and visibility, so it is cleared
			// before the new item is bound.
			resetViewHolder(viewHolder);
		}

		// Only isAnswer "1" gets the answer icon. The read dot shows only when the read flag is
		// non-null and is neither "1" nor "2". For example, isAnswer "1" with flag "0" shows the
		// dot, while flag null or "2" hides it. Unanswered rows never show it.
		if (faq.getIsAnswer() != null && faq.getIsAnswer().equals("1")) {
			viewHolder.stateIcon.setImageResource(R.drawable.img_answer_blue);

			if (faq.getIsReadFlag() == null || faq.getIsReadFlag().equals("1") || faq.getIsReadFlag().equals("2")) {
				viewHolder.readIcon.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.readIcon.setVisibility(View.VISIBLE);
			}
		} else {
			viewHolder.stateIcon.setImageResource(R.drawable.img_question_read);
			viewHolder.readIcon.setVisibility(View.INVISIBLE);
		}
		// The username view shows PageExtra.getUserName(), not a field of this Faq.
		viewHolder.username.setText(PageExtra.getUserName());
		viewHolder.content.setText(faq.getFaqContent());
		// 如果是书籍疑问，不显示章节局标等
		if ("3456".contains(faq.getFaqTypeValue())) {
			viewHolder.quoteBookName.setVisibility(View.VISIBLE);
			// getIsRead() returns Faq's bookName field, so this label shows the book name.
			viewHolder.quoteBookName.setText(faq.getIsRead());
			viewHolder.quoteSelection.setVisibility(View.GONE);
			viewHolder.quoteChapter.setVisibility(View.GONE);
		} else {
			viewHolder.quoteChapter.setText(faq.getChapterName());
			viewHolder.quoteChapter.setVisibility(View.VISIBLE);

			// The literal text "null" is treated like an empty section, so it never appears as a
			// section label.
			if (StringUtil.isEmpty(faq.getSectionName()) || "null".equals(faq.getSectionName())) {
				viewHolder.quoteSelection.setVisibility(View.GONE);
			} else {
				viewHolder.quoteSelection.setText(faq.getSectionName());
				viewHolder.quoteSelection.setVisibility(View.VISIBLE);
			}

			if (type.equals("0")) {
				viewHolder.quoteBookName.setVisibility(View.VISIBLE);
				viewHolder.quoteBookName.setText(faq.getIsRead());
			}
		}
		// getBookName() returns Faq's submitDate field, so the row shows the short-formatted
		// submit date.
		String createData = FaqDateUtils.formatShort(faq.getBookName());
		viewHolder.createTime.setText(createData + " ");
		return convertView;
	}

	/**
	 * Resets the texts and hides the read dot, section and book name. stateIcon and quoteChapter's
	 * visibility are left alone because every path through getView sets them.
	 */
	public void resetViewHolder(ViewHolder viewHolder) {
		viewHolder.readIcon.setVisibility(View.INVISIBLE);
		viewHolder.username.setText(null);
		viewHolder.content.setText(null);
		viewHolder.createTime.setText(null);
		viewHolder.quoteChapter.setText(null);
		viewHolder.quoteSelection.setText(null);
		viewHolder.quoteSelection.setVisibility(View.GONE);
		viewHolder.quoteBookName.setVisibility(View.GONE);

	}

	/**
	 * Unlike the constructor, this stores null as given. notifyDataSetChanged makes the attached
	 * view call getCount and getView again.
	 */
	public void setFaqs(List<Faq> faqs) {
		this.faqs = faqs;
		super.notifyDataSetChanged();
	}
}
