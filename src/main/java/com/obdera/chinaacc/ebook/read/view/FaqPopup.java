/*
 * Builds an overlay that lists several FAQs or notes found at one spot in the reader and acts on
 * the one tapped. A dimmed full-size panel holds a white scrolling list anchored to the bottom.
 * attachTo adds the panel to the page once, and each setFaqs or setNotes call rebuilds the list
 * and shows it. Picking an item hides the panel first, then opens the FAQ detail page or hands the
 * note to the listener.
 */
package com.obdera.chinaacc.ebook.read.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.faq.entity.Faq;
import com.obdera.chinaacc.ebook.faq.ui.FaqDetailActivity;
import com.obdera.chinaacc.ebook.read.data.Note;

import java.util.ArrayList;

/**
 * 同一处有多条笔记或问答时，在阅读页底部列出它们；点一条打开它(笔记交给 ReadView.ActionListener)，
 * 点列表外关闭
 */
public class FaqPopup {

	private final Context context;
	private final ReadView.ActionListener listener;
	private final FrameLayout panel;
	private final LinearLayout list;

	public FaqPopup(Context context, ReadView.ActionListener listener) {
		this.context = context;
		this.listener = listener;
		panel = new FrameLayout(context);
		panel.setBackgroundColor(0x66000000);
		panel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		ScrollView scroll = new ScrollView(context);
		scroll.setBackgroundColor(Color.WHITE);
		list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(list);
		panel.addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		// The panel stays hidden until a list is set, so attaching it changes nothing on screen.
		panel.setVisibility(View.GONE);
	}

	public void attachTo(ViewGroup root) {
		root.addView(panel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setFaqs(ArrayList<Faq> faqs) {
		// Old rows are cleared so entries from the previous spot don't remain. An empty list still
		// shows the panel, just with no rows.
		list.removeAllViews();
		for (final Faq faq : faqs) {
			addItem(faq.getFaqContent(), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hide();
					context.startActivity(new Intent(context, FaqDetailActivity.class).putExtra("faq", faq));
				}
			});
		}
		panel.setVisibility(View.VISIBLE);
	}

	public void setNotes(ArrayList<Note> notes) {
		list.removeAllViews();
		for (final Note note : notes) {
			addItem(note.getNoteContent(), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hide();
					// Action code 1 is passed with the note; what it means is up to the listener.
					listener.onNoteAction(1, note);
				}
			});
		}
		panel.setVisibility(View.VISIBLE);
	}

	private void addItem(String text, View.OnClickListener click) {
		TextView item = new TextView(context);
		item.setText(text);
		item.setTextColor(Color.DKGRAY);
		item.setTextSize(15);
		// The padding is 12 dp converted to pixels, so at density 2.0 it is 24 px. The text size
		// 15 is in sp.
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		item.setPadding(pad, pad, pad, pad);
		item.setOnClickListener(click);
		list.addView(item);
	}

	public boolean isShowing() {
		return panel.getVisibility() == View.VISIBLE;
	}

	public void hide() {
		panel.setVisibility(View.GONE);
	}
}
