/*
 * Lays out a 32 dp label button and a content view that takes the rest of the row. The label's
 * look comes from three flags, checked, error and square, and setChecked redraws it from all
 * three, so square and error must be set first. bind sets the shape and clears the error;
 * bindWithResult binds, then sets error, then checks. A tap anywhere on the row flips the state
 * and then calls the listener, while the other setters change the state silently.
 */
package com.obdera.chinaacc.ebook.exam.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.util.ScreenUtil;
import com.obdera.chinaacc.ebook.exam.calc.QuestionUtils;
import com.obdera.chinaacc.ebook.exam.model.QuestionOption;

/**
 * One option row of a choice question: the option's label (A, B ...) in a round (single choice,
 * true/false) or square (multiple choice) button and the option's text. A tap toggles it and tells
 * the listener; setChecked and markChecked change the state without telling it.
 */
public class OptionItem extends LinearLayout {

	public interface OnCheckStateChangeListener {
		void onCheckStateChanged(boolean checked);
	}

	private final TextView optionButton;
	private final CommonContentView contentView;
	private OnCheckStateChangeListener listener;
	private boolean checked;
	private boolean error;
	private boolean square;

	public OptionItem(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		int size = ScreenUtil.dip2px(context, 32);
		optionButton = new TextView(context);
		optionButton.setGravity(Gravity.CENTER);
		addView(optionButton, new LayoutParams(size, size));
		contentView = new CommonContentView(context);
		contentView.setTextColorValue(R.color.do_ques_black_1);
		contentView.setTextTagValue("skin:do_ques_black_1:textColor");
		LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		params.leftMargin = ScreenUtil.dip2px(context, 10);
		addView(contentView, params);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The state changes before the listener runs, so the listener sees the new value.
				setChecked(!checked);
				if (listener != null) {
					listener.onCheckStateChanged(checked);
				}
			}
		});
	}

	/** Shows the option for answering. type is the question's type id. */
	public void bind(QuestionOption option, String type) {
		// The shape comes from the numeric type id; a missing or non-numeric id counts as 0.
		square = QuestionUtils.isTypeTwo(parseType(type));
		optionButton.setText(option.getOptionLabel());
		contentView.setContent(option.getOptionText());
		error = false;
		setChecked(false);
	}

	/** Shows the option with the user's choice and whether that choice was wrong. */
	public void bindWithResult(QuestionOption option, String type, boolean checked, boolean error) {
		bind(option, type);
		// error is set after bind, which clears it, and before setChecked, which draws with it.
		this.error = error;
		setChecked(checked);
	}

	public void markChecked() {
		setChecked(true);
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		// The error colour shows only when checked: an unchecked option with error set looks like
		// any unchecked option.
		int color = getResources().getColor(error ? R.color.do_ques_wrong_answer : R.color.option_text_blue);
		// A new drawable is built on each call, since shape, stroke and fill all depend on the
		// current flags.
		GradientDrawable background = new GradientDrawable();
		background.setShape(square ? GradientDrawable.RECTANGLE : GradientDrawable.OVAL);
		background.setStroke(ScreenUtil.dip2px(getContext(), 1), checked ? color : Color.GRAY);
		background.setColor(checked ? color : Color.TRANSPARENT);
		optionButton.setBackgroundDrawable(background);
		optionButton.setTextColor(checked ? Color.WHITE : getResources().getColor(R.color.do_ques_black_2));
	}

	/** The option's label, e.g. "A". */
	public String getOptionButtonText() {
		return optionButton.getText().toString();
	}

	public void setContentTextSize(int textSize) {
		contentView.setContentTextSize(textSize);
		// The label gets the same number in pixels, so textSize is read as px.
		optionButton.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize);
	}

	public void setOnCheckStateChangeListener(OnCheckStateChangeListener listener) {
		this.listener = listener;
	}

	private static int parseType(String type) {
		try {
			// Integer.parseInt throws NumberFormatException for null too, so null also yields 0.
			return Integer.parseInt(type);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
