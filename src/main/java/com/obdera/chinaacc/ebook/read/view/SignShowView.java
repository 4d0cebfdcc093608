/*
 * Renders one saved mark as a single run of text: the context before, the marked text and the
 * context after, with only the middle styled by the mark's type.
 */
package com.obdera.chinaacc.ebook.read.view;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.read.data.ContentRecord;

/**
 * 标记列表中的一条：前文 + 标记的文字 + 后文；波浪线(2)画下划线，高亮(3)画底色
 */
public class SignShowView extends TextView {

	public SignShowView(Context context) {
		super(context);
	}

	public SignShowView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSign(ContentRecord sign) {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		sb.append(sign.firstPart == null ? "" : sign.firstPart);
		// start and end bracket the marked part: with "ab" before and "cd" marked, the span covers
		// 2 to 4. Null parts count as empty, and types other than 2 and 3 show plain text.
		int start = sb.length();
		sb.append(sign.secondPart == null ? "" : sign.secondPart);
		int end = sb.length();
		sb.append(sign.thirdPart == null ? "" : sign.thirdPart);
		if (sign.type == 3) {
			sb.setSpan(new BackgroundColorSpan(Color.parseColor("#66D14F4F")), start, end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else if (sign.type == 2) {
			sb.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		setText(sb);
	}
}
