/*
 * Lists ScanQuestion items as numbered rows of plain text, reusing row views through a
 * QuestionHolder in the tag. setQuestions swaps the list without refreshing.
 */
package com.obdera.chinaacc.ebook.scan.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.scan.model.ScanQuestion;

import java.util.List;

import org.jsoup.Jsoup;

public class QuestionAdapter extends BaseAdapter {

	private Context context;
	private List<ScanQuestion> questions;

	public QuestionAdapter(List<ScanQuestion> questions, Context context) {
		this.questions = questions;
		this.context = context;
	}
	
	public void setQuestions(List<ScanQuestion> questions) {
		this.questions = questions;
	}

	@Override
	public int getCount() {
		return questions.size();
	}

	@Override
	public Object getItem(int position) {
		return questions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		QuestionHolder holder;

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_scan_question_list, null);
			holder = new QuestionHolder();
			holder.questionText = (TextView) convertView
					.findViewById(R.id.scan_question_content);
			convertView.setTag(holder);
		} else {
			holder = (QuestionHolder) convertView.getTag();
		}

		// Numbering is 1-based: position 0 yields "《题目1》" followed by the question name.
		String content = "《题目" + (position + 1) + "》"
				+ questions.get(position).getName();
		// Jsoup keeps only the text of the combined string, dropping markup and collapsing
		// whitespace, before the result goes through Html.fromHtml.
		content = Jsoup.parse(content).text();
		holder.questionText.setText(Html.fromHtml(content));

		return convertView;
	}

	public static class QuestionHolder {
		public TextView questionText;
	}

}
