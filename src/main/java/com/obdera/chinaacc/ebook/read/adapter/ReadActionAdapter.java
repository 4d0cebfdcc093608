/*
 * Shows either FAQ questions or notes as rows of text with a date. The mode decides which list
 * getCount, getItem and getView read. The Faq constructor leaves mode at 0, and the Note
 * constructor takes it as given. Note content holding cdel_voice markup is parsed with Jsoup and
 * rebuilt so each voice element appears as a record icon followed by a formatted time. Other
 * content is shown as plain text.
 */
package com.obdera.chinaacc.ebook.read.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.faq.entity.Faq;
import com.obdera.chinaacc.ebook.faq.util.FaqDateUtils;
import com.obdera.chinaacc.ebook.read.data.Note;
import com.obdera.chinaacc.ebook.read.data.ResourceInfo;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

public class ReadActionAdapter extends BaseAdapter {
	public boolean selectable = false;
	private List<Note> notes;
	private List<Faq> questions;
	private int mode = 0; // 0: questions, 1: notes
	private Context context;

	/**
	 * Called with mode 0, this constructor leaves questions null, so getCount reports no rows.
	 */
	public ReadActionAdapter(List<Note> datas, int mode, Context cxt) {
		notes = datas;
		this.mode = mode;
		context = cxt;
	}

	public ReadActionAdapter(List<Faq> datas2, Context cxt) {
		questions = datas2;
		context = cxt;
	}

	public int getCount() {
		if (mode == 0) {
			return questions != null ? questions.size() : 0;
		}else{
			return notes != null ? notes.size() :0;
		}
	}

	public Object getItem(int position) {
		return mode == 0 ? questions.get(position) : notes.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater
					.from(parent.getContext());
			convertView = inflater.inflate(R.layout.item_read_action, null);
		}
		
		TextView actioncontext = (TextView) convertView
				.findViewById(R.id.actioncontext);
		TextView date = (TextView) convertView.findViewById(R.id.date);
		
		if (mode == 0) {
			actioncontext.setText(questions.get(position).getFaqContent());
			date.setText(FaqDateUtils.formatShort(questions.get(position)
					.getBookName()));
			
		}
		if (mode == 1) {
			Note note = notes.get(position);

			String html = note.getNoteContent();
			actioncontext.setText("");
			// notes with embedded voice records are shown as text plus an icon per record
			if (html.contains("<cdel_voice") && html.contains("</cdel_voice>")) {
				Drawable drawable = context.getResources().getDrawable(
						R.drawable.record_icon);
				// ImageSpan draws the drawable within its bounds, so the bounds are first set to
				// its minimum size.
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				Document doc = Jsoup.parse(html);
				Element body = doc.body();
				List<Node> nodes = body.childNodes();
				List<String> parts = new ArrayList<String>();
				List<ResourceInfo> localResources = new ArrayList<ResourceInfo>();
				// Only the body's direct children are visited: abc<cdel_voice
				// name=...>x</cdel_voice>def gives the parts abc, the placeholder and def, plus
				// one ResourceInfo.
				for (Node m : nodes) {
					if (m instanceof TextNode) {
						parts.add(((TextNode) m).text());
					} else {
						// Only a cdel_voice element becomes a voice placeholder; other elements
						// contribute their text.
						if (m instanceof Element) {
							Element mEle = (Element) m;
							if ("cdel_voice".equals(mEle.tagName())) {
								parts.add("<cdel_voice>");
								ResourceInfo resource = new ResourceInfo();
								Attributes attrs = mEle.attributes();
								// The element's name, localUrl and size attributes and its inner
								// text fill the resource record.
								resource.name = attrs.get("name");
								resource.url = attrs.get("localUrl");
								resource.sizeBytes = attrs.get("size");
								resource.localPath = mEle.text();
								localResources.add(resource);
							} else {
								parts.add(mEle.text());
							}
						}
					}
				}
				if (parts.size() > 0) {
					for (String pt : parts) {
						if ("<cdel_voice>".equals(pt)) {
							SpannableString ss = new SpannableString("  cdel_voice");
							// The image span covers characters 2 to the end, so the word
							// cdel_voice is drawn as the icon while the two leading spaces stay as
							// a gap.
							ss.setSpan(new ImageSpan(drawable,ImageSpan.ALIGN_BASELINE), 2, ss.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
							actioncontext.append(ss);
							// Each icon is followed by a space and the text
							// DateUtils.formatMillisString makes from the first resource's name.
							actioncontext.append(" " + DateUtils.formatMillisString(localResources.get(0).name));
						}else{
							actioncontext.append(pt);
						}
					}
				}

			} else {
				// Without both an opening and a closing cdel_voice tag, the raw note text is shown
				// as is, markup included.
				actioncontext.setText(html);
			}
			 date.setText(note.getSubmitDate());
			
		}
		return convertView;
	}

	View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

		public boolean onLongClick(View v) {
			return true;
		}

	};
}
