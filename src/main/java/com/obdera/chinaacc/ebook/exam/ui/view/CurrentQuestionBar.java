/*
 * Builds a one-line bar of four text views in the constructor: the title takes all width left
 * over, while the place, favourite and ask views size to their text. The host fills it through
 * setQuestionInfo and setCollect or setCollectStatus. It hears taps on the favourite and ask views
 * through the single Callback, which must be set before taps do anything.
 */
package com.obdera.chinaacc.ebook.exam.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.util.ScreenUtil;
import com.obdera.chinaacc.ebook.exam.model.MemberQuesBean;

/**
 * Bar above the current question: the group title (e.g. "一、单项选择题"), its place ("3/10"), and
 * the favourite and ask-a-teacher buttons.
 */
public class CurrentQuestionBar extends LinearLayout implements View.OnClickListener {

	public interface Callback {
		void onAskQuestion();

		void onCollect();
	}

	private final TextView titleView;
	private final TextView indexView;
	private final TextView collectButton;
	private final TextView askButton;
	private Callback callback;

	public CurrentQuestionBar(Context context) {
		this(context, null);
	}

	public CurrentQuestionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		int padding = ScreenUtil.dip2px(context, 10);
		setPadding(padding, 0, padding, 0);
		// Width 0 with weight 1 lets the title take the space the wrap-content views leave;
		// single-line keeps a long title from making the bar taller.
		titleView = addText(0, 1);
		titleView.setSingleLine(true);
		indexView = addText(LayoutParams.WRAP_CONTENT, 0);
		collectButton = addText(LayoutParams.WRAP_CONTENT, 0);
		askButton = addText(LayoutParams.WRAP_CONTENT, 0);
		askButton.setText("提问");
		collectButton.setOnClickListener(this);
		askButton.setOnClickListener(this);
		// Gives the favourite view its text and colour from the start; without this call it would
		// stay empty until the host sets a state.
		setCollectStatus(false);
	}

	private TextView addText(int width, float weight) {
		TextView view = new TextView(getContext());
		view.setTextColor(getResources().getColor(R.color.do_ques_black_1));
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		view.setGravity(Gravity.CENTER_VERTICAL);
		view.setPadding(ScreenUtil.dip2px(getContext(), 6), 0, ScreenUtil.dip2px(getContext(), 6), 0);
		// Full-height views make the whole height of the bar tappable, and vertical centring lines
		// the texts up.
		addView(view, new LayoutParams(width, LayoutParams.MATCH_PARENT, weight));
		return view;
	}

	public void setCurrentQuestionBarCallback(Callback callback) {
		this.callback = callback;
	}

	/** position is 1-based. */
	public void setQuestionInfo(String title, int position, int count) {
		titleView.setText(title);
		// There is no range check: position 3 and count 10 show "3/10", and any pair, even 0 and
		// 0, is shown as given.
		indexView.setText(position + "/" + count);
	}

	public void setCollectStatus(boolean collected) {
		collectButton.setText(collected ? "已收藏" : "收藏");
		collectButton.setTextColor(getResources().getColor(
				collected ? R.color.option_text_blue : R.color.do_ques_black_1));
	}

	/** Shows the question's favourite state. */
	public void setCollect(MemberQuesBean question) {
		setCollectStatus(question.isFav());
	}

	public void hideCollectButton() {
		// GONE gives the button's width back to the weighted title.
		collectButton.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// Taps made before a callback is set are dropped.
		if (callback == null) {
			return;
		}
		if (v == collectButton) {
			callback.onCollect();
		} else if (v == askButton) {
			callback.onAskQuestion();
		}
	}
}
