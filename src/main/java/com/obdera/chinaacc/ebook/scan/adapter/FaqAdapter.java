/*
 * Binds a list of ScanFaq entries to rows that show the asker, the question rendered from HTML
 * with images and tappable links, and the answerer and answer when the entry is answered. Rows are
 * recycled through a FaqHolder kept in the view tag. Each row's ask-again button passes its entry
 * to the AskListener given to setAskListener. setFaqs swaps in a new list and refreshes the rows.
 */
package com.obdera.chinaacc.ebook.scan.adapter;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.util.HtmlImageGetter;
import com.obdera.chinaacc.ebook.app.util.ImageTagHandler;
import com.obdera.chinaacc.ebook.scan.model.ScanFaq;

import java.util.List;

public class FaqAdapter extends BaseAdapter {

	private Context context;
	private List<ScanFaq> faqs;
	/**
	 * Must be set through setAskListener before any ask-again button is tapped, because the click
	 * handler calls it without a check.
	 */
	AskListener askListener;

	public FaqAdapter(Context context, List<ScanFaq> faqs) {
		this.context = context;
		this.faqs = faqs;
	}

	@Override
	public int getCount() {
		return faqs.size();
	}

	@Override
	public Object getItem(int position) {
		return faqs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		FaqHolder holder = null;

		// Views are inflated and looked up only for new rows. A recycled row reuses the holder
		// from its tag, so every field below is reset for each position.
		if (convertView == null) {
			holder = new FaqHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_scan_faq_list,
					null);
			holder.askerName = (TextView) convertView
					.findViewById(R.id.item_scan_faq_ask_username);
			holder.askContent = (TextView) convertView
					.findViewById(R.id.item_scan_faq_ask_content);
			holder.teacherName = (TextView) convertView
					.findViewById(R.id.item_scan_faq_teacher_name);
			holder.answerContent = (TextView) convertView
					.findViewById(R.id.item_scan_faq_answer_content);
			holder.askAgainButton = (TextView) convertView
					.findViewById(R.id.item_scan_faq_again_ask);
			holder.answerLayout = (RelativeLayout) convertView.findViewById(R.id.item_scan_faq_answer_ll);
			convertView.setTag(holder);
		} else {
			holder = (FaqHolder) convertView.getTag();
		}

		ScanFaq faq = faqs.get(position);
		holder.askerName.setText(faq.getUserName());
		// Html.fromHtml passes img tags to the HtmlImageGetter and unknown tags to the
		// ImageTagHandler. The getter is given this row's question view and the raw HTML.
		Spanned spanned = Html.fromHtml(faq.getContent(), new HtmlImageGetter(context, holder.askContent, faq.getContent()),
				new ImageTagHandler(context));
		holder.askContent.setText(spanned);
		// LinkMovementMethod makes links inside the spanned question text respond to taps.
		holder.askContent.setMovementMethod(LinkMovementMethod.getInstance());
		// Only the exact string "1" counts as answered; any other value hides the answer block.
		// Both branches set visibility because a recycled row may come from the other state.
		if (faq.getIsAnswer().equals("1")) {
			holder.answerLayout.setVisibility(View.VISIBLE);
			holder.teacherName.setText(faq.getAnswererName());
			holder.answerContent.setText(Html.fromHtml(faq.getAnswer()));
		} else {
			holder.answerLayout.setVisibility(View.GONE);
		}
		
		// A fresh listener is attached on every bind, so a recycled button reports the entry at
		// the current position.
		holder.askAgainButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				askListener.onAskClick(faqs.get(position));
			}
		});

		return convertView;
	}

	public void setAskListener(AskListener askListener) {
		this.askListener = askListener;
	}

	public void setFaqs(List<ScanFaq> faqs) {
		// A null list is ignored and the rows already shown stay as they are.
		if (faqs != null) {
			this.faqs = faqs;
			notifyDataSetChanged();
		}
	}

	static class FaqHolder {
		TextView askerName;
		TextView askContent;
		TextView teacherName;
		TextView answerContent;
		TextView askAgainButton;
		RelativeLayout answerLayout;
	}

	public interface AskListener {
		void onAskClick(ScanFaq faq);
	}

}
