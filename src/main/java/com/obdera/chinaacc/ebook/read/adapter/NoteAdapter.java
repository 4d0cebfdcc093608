/*
 * Binds a list of ContentRecord notes to item_read_note rows. Each row shows a chapter header from
 * source, the part of content after a <gg> marker, and extra either as plain text or, for voice
 * notes stored as HTML, with an icon per recording. A flag list parallel to notes, kept by
 * resetSelection, removeItem and markSelected, works with editable to decide whether a row's
 * delete button shows. Long press, tap and delete go to a NoteActionListener, which must be set
 * through setListener before the user touches a row.
 */
package com.obdera.chinaacc.ebook.read.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.read.data.ContentRecord;
import com.obdera.chinaacc.ebook.read.data.ResourceInfo;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

public class NoteAdapter extends BaseAdapter {
	private List<ContentRecord> notes;
	NoteActionListener listener;
	public boolean editable=false;
	/**
	 * One flag per note, either 0 or 1. getView reads it at every position, so it must stay as
	 * long as notes.
	 */
	private List<Integer> selectedFlags;
	View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			return true;
		}
	};
	private Context context;


	public NoteAdapter(List<ContentRecord> notes, Context context) {
		this.notes = notes;
		resetSelection();
		this.context = context;
	}

	@Override
	public int getCount() {
		return notes != null ? notes.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return notes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_read_note, null);
		}
		
		TextView txt_chapterName = (TextView) convertView.findViewById(R.id.chapterName);
		// The chapter header shows only when source differs from the previous row's. For example,
		// sources A, A, B show headers on rows 0 and 2 only.
		if (position != 0 && notes.get(position).source.equals(
				notes.get(position - 1).source)) {
			txt_chapterName.setVisibility(View.GONE);
		} else {
			txt_chapterName.setVisibility(View.VISIBLE);
			txt_chapterName.setText(notes.get(position).source);
		}
		
		TextView txt_choose = (TextView) convertView.findViewById(R.id.note_choose_text);
		// Worked cases: "a<gg>b" splits to [a, b] and shows b; "abc" has no marker and shows
		// whole. "a<gg>" splits to [a], because split drops trailing empty strings, so it shows
		// empty text.
		String[] s1 = notes.get(position).content.split("<gg>");
		if (s1!=null && s1.length>1) {
			txt_choose.setText(notes.get(position).content.split("<gg>")[1]);
		}else if (!notes.get(position).content.contains("<gg>")) {
			txt_choose.setText(notes.get(position).content);
		}else{
			txt_choose.setText("");
		}
		
		TextView txt_content = (TextView) convertView
				.findViewById(R.id.note_content);
		// Cleared first because the content below is built with append, and convertView may still
		// hold a previous row's text.
		txt_content.setText("");
		txt_content.requestFocus();
		txt_content.setBackgroundColor(Color.TRANSPARENT);
		
		
		TextView txt_date = (TextView) convertView
				.findViewById(R.id.date);
		
		//判断笔记中是否包含语音图标
		String str = notes.get(position).extra;
		// extra is parsed only when it has both an opening and a closing cdel_voice tag; any other
		// value is shown as plain text.
		if(str.contains("<cdel_voice") && str.contains("</cdel_voice>")){
			Drawable drawable = context.getResources().getDrawable(R.drawable.record_icon);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			
			// Jsoup wraps the fragment in html and body, so only body's direct children are
			// walked, and each nested element becomes one placeholder as a whole.
			Document doc = Jsoup.parse(str);
			Element body = doc.body();
			List<Node> node = body.childNodes();
			List<String> TagList = new ArrayList<String>();
			List<ResourceInfo> resourceList = new ArrayList<ResourceInfo>();
			
			for(Node no : node){
				
				// Text nodes are kept as text. Every other node becomes a "<cdel_voice>"
				// placeholder with one entry in resourceList, which stays null unless the node
				// is a cdel_voice element.
				if(no instanceof TextNode){
					TagList.add(((TextNode)no).text());
				}else{
					TagList.add("<cdel_voice>");
					resourceList.add(null);
			 		if(no instanceof Element){
			 			Element e = (Element)no;
			 			if("cdel_voice".equals(e.tagName())){
			 				ResourceInfo ri = new ResourceInfo();
			 				Attributes attributes = e.attributes();
			 				ri.name = attributes.get("name");
			 				ri.url = attributes.get("localUrl");
			 				ri.sizeBytes = attributes.get("size");
			 				ri.localPath = e.text();
			 				resourceList.set(resourceList.size() - 1, ri);
			 			}
		 			}
				}
				
			}
			
			if(TagList.size()>0){
				int voiceIndex = 0;
				for (String tag : TagList) {
					if("<cdel_voice>".equals(tag)){
						// The image span covers characters 2 to 12, the word cdel_voice, so the
						// icon replaces that word while the two leading spaces stay as text.
						SpannableString spannableString = new SpannableString("  cdel_voice");
						ImageSpan span = new ImageSpan(drawable,ImageSpan.ALIGN_BASELINE);
						spannableString.setSpan(span, 2, spannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
						txt_content.append(spannableString);
						// Each placeholder is followed by its own resource's name, formatted as
						// a time string, when it has one.
						ResourceInfo ri = resourceList.get(voiceIndex++);
						if (ri != null) {
							txt_content.append(" " + DateUtils.formatMillisString(ri.name));
						}
					}else{
						txt_content.append(tag);
					}
				}
			}
			
		}else{
			txt_content.setText(str);
		}
		
		txt_date.setText(notes.get(position).category);
		// Listeners are set again on each bind, so a recycled row reports its current position.
		final View deleteButton = convertView.findViewById(R.id.delete);
		convertView.findViewById(R.id.item_root)
				.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						listener.onLongPress(deleteButton, position);
						return true;
					}
				});
		
		convertView.findViewById(R.id.item_root).setOnClickListener(new View.OnClickListener() {
			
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
		if(editable||selectedFlags.get(position)==1){
			convertView.findViewById(R.id.delete).setVisibility(View.VISIBLE);
		}else{
			convertView.findViewById(R.id.delete).setVisibility(View.GONE);
		}
		return convertView;
	}

	public void setListener(NoteActionListener listener) {
		this.listener = listener;
	}

	public interface NoteActionListener {
		public void onLongPress(View item, int position);

		public void onDelete(int position);

		public void onItemClick(int position);
	}

	/**
	 * Rebuilds the flags as one 0 per note. Call it after the notes list changes size so the
	 * indexes match again.
	 */
	public void resetSelection() {
		if (this.selectedFlags == null) {
			this.selectedFlags = new ArrayList<Integer>();
		}
		selectedFlags.clear();
		for (int i = 0; i < (notes == null ? 0 : notes.size()); i++) {
			selectedFlags.add(0);
		}
	}

	/**
	 * Drops the flag at position so later flags shift down in step with the notes. Call it for the
	 * same position removed from notes; positions at or past the end are ignored.
	 */
	public void removeItem(int position) {
		if (this.selectedFlags != null && position < selectedFlags.size()) {
			selectedFlags.remove(position);
		}
	}

	/**
	 * Replaces the flag at position with 1 by removing it and inserting again; positions at or
	 * past the end are ignored.
	 */
	public void markSelected(int position) {
		if (this.selectedFlags != null && position < selectedFlags.size()) {
			selectedFlags.remove(position);
			selectedFlags.add(position, 1);
		}
	}
}
