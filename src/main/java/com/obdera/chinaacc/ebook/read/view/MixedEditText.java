/*
 * Keeps voice clips inside a note's plain text as tags and shows each tag as a tappable icon over
 * the tag's characters, so the stored string and the edited text are the same. setNoteText and
 * insertRecord change the text and then run markRecords, which covers each tag that still lacks a
 * span. The static methods work on a raw string without a view.
 */
package com.obdera.chinaacc.ebook.read.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.read.data.ResourceInfo;
import com.obdera.chinaacc.ebook.read.ui.NoteActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 笔记输入框：语音片段以 &lt;cdel_voice name= localUrl= size=&gt;远程地址&lt;/cdel_voice&gt; 留在文本中，
 * 显示为可点击的录音图标，点击在 NoteActivity 中播放
 */
public class MixedEditText extends EditText {

	/**
	 * Groups 1 to 4 are name, localUrl, size and the body, and toInfo maps them to name, url,
	 * sizeBytes and localPath. A tag must keep exactly this attribute order and quoting to match.
	 */
	private static final Pattern VOICE = Pattern.compile(
			"<cdel_voice name=\"([^\"]*)\" localUrl=\"([^\"]*)\" size=\"([^\"]*)\">([^<]*)</cdel_voice>");

	private boolean edited = true;

	public MixedEditText(Context context) {
		super(context);
	}

	public MixedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isEdited() {
		return edited;
	}

	public void setEdited(boolean edited) {
		this.edited = edited;
	}

	/** Shows the note text with its voice clips as icons; returns the cursor position (the end). */
	public int setNoteText(String text) {
		// The flag reads true while the text is replaced and then returns to its former value, so
		// loading a note doesn't change it.
		boolean was = edited;
		edited = true;
		setText(text == null ? "" : text);
		markRecords(getText(), 0);
		edited = was;
		return length();
	}

	/** Inserts a clip at the cursor (or at the end). */
	public void insertRecord(ResourceInfo info, boolean atCursor) {
		String tag = "<cdel_voice name=\"" + value(info.name) + "\" localUrl=\"" + value(info.url) + "\" size=\""
				+ value(info.sizeBytes) + "\">" + value(info.localPath) + "</cdel_voice>";
		// With the cursor at 4 in a 10-character text, the tag goes in at 4 and the cursor lands
		// just past it. With no selection, or with atCursor false, the tag is appended.
		int at = atCursor && getSelectionStart() >= 0 ? getSelectionStart() : length();
		getText().insert(at, tag);
		markRecords(getText(), 0);
		setSelection(Math.min(length(), at + tag.length()));
	}

	private void markRecords(Editable text, int from) {
		Matcher m = VOICE.matcher(text.toString());
		Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.record_icon);
		// find(from) restarts the search at from, and from moves past each match, so each tag is
		// visited once. Tags already under a ClickableImageSpan are skipped, so repeat calls add
		// no duplicates. One decoded icon is shared by all spans made in a call.
		while (m.find(from)) {
			final ResourceInfo info = toInfo(m);
			if (text.getSpans(m.start(), m.end(), ClickableImageSpan.class).length == 0) {
				text.setSpan(new ClickableImageSpan(getContext(), icon, info) {
					@Override
					public void onTap(View widget) {
						// Tapping plays the clip only when the view sits in a NoteActivity;
						// anywhere else the tap does nothing.
						if (getContext() instanceof NoteActivity) {
							((NoteActivity) getContext()).startPlayback(info);
						}
					}
				}, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			from = m.end();
		}
	}

	private static String value(String s) {
		return s == null ? "" : s;
	}

	private static ResourceInfo toInfo(Matcher m) {
		ResourceInfo info = new ResourceInfo();
		info.name = m.group(1);
		info.url = m.group(2);
		info.sizeBytes = m.group(3);
		info.localPath = m.group(4);
		return info;
	}

	/** The clips in the text; their local files are added to urls. */
	public static List<ResourceInfo> parseRecords(String text, ArrayList<String> urls) {
		List<ResourceInfo> list = new ArrayList<ResourceInfo>();
		if (text == null) {
			return list;
		}
		Matcher m = VOICE.matcher(text);
		while (m.find()) {
			ResourceInfo info = toInfo(m);
			list.add(info);
			if (urls != null) {
				urls.add(info.url);
			}
		}
		return list;
	}

	public static List<ResourceInfo> parseResources(String text, ArrayList<String> urls) {
		return parseRecords(text, urls);
	}

	/** Puts each clip's address (localPath of the info with the same local file) into its tag. */
	public static String replaceRecords(String text, List<ResourceInfo> infos) {
		StringBuffer sb = new StringBuffer();
		Matcher m = VOICE.matcher(text);
		while (m.find()) {
			ResourceInfo info = toInfo(m);
			for (ResourceInfo r : infos) {
				// Infos are matched on url, the localUrl attribute. If several match, the last one
				// wins; if none match, the tag keeps its own body.
				if (info.url.equals(r.url)) {
					info.localPath = r.localPath;
				}
			}
			// quoteReplacement keeps any $ or backslash in the values literal.
			m.appendReplacement(sb, Matcher.quoteReplacement("<cdel_voice name=\"" + info.name + "\" localUrl=\""
					+ info.url + "\" size=\"" + info.sizeBytes + "\">" + value(info.localPath) + "</cdel_voice>"));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
