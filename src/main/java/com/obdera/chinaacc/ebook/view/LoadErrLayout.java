/*
 * Builds an error placeholder entirely in code: a centered secondary text, a main message stacked
 * above it with an image drawn on its top edge, and a button placed below it. The main text and
 * the button both position themselves against the secondary text's id, so that view keeps its slot
 * even when hidden. The base class's initView hook creates the views, and the public setters then
 * change texts, colors, sizes, the image and button visibility; those setters assume the views
 * already exist.
 */
package com.obdera.chinaacc.ebook.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.frame.util.AppContextHolder;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.widget.BaseRelativeLayout;

public class LoadErrLayout extends BaseRelativeLayout {

	private TextView errTextView;
	private TextView subTextView;

	private Button findButton;

	// 副提示文字的 id，主提示和按钮都以它为参照定位
	private static final int FIND_ID = 89;

	public LoadErrLayout(Context con) {
		super(con);
	}

	public LoadErrLayout(Context con, AttributeSet attrs) {
		super(con, attrs);
	}

	/**
	 * 初始化错误提示信息
	 */
	private void initTextViews(Context con) {
		errTextView = new TextView(con);
		errTextView.setText("很抱歉,数据加载失败,请稍后重试");
		errTextView.setTextColor(Color.parseColor("#222222"));
		// errTextView must be assigned before this call, because setLoadImage draws on it; moving
		// the call above the TextView creation would throw a NullPointerException.
		this.setLoadImage(R.drawable.shop_no_order);

		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(CENTER_HORIZONTAL);
		lp.addRule(RelativeLayout.ABOVE, FIND_ID);
		errTextView.setCompoundDrawablePadding(dpToPx(15));
		errTextView.setLayoutParams(lp);
		errTextView.setTextSize(18.0f);
		addView(errTextView);

		subTextView = new TextView(con);
		subTextView.setText("很抱歉,数据加载失败,请稍后重试");
		subTextView.setTextColor(Color.parseColor("#999999"));
		LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp2.addRule(CENTER_IN_PARENT);
		// These margins are raw pixels, unlike the dp-converted compound padding and button top
		// margin.
		lp2.setMargins(0, 10, 0, 10);
		subTextView.setLayoutParams(lp2);
		subTextView.setId(FIND_ID);
		subTextView.setTextSize(15.0f);
		addView(subTextView);

	}

	/**
	 * 初始化按钮
	 */
	private void initFindButton(Context con) {
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(CENTER_HORIZONTAL);
		lp.topMargin = dpToPx(15);
		findButton = new Button(con);
		findButton.setText(R.string.shopping_purchased_book_nobook_hint);
		findButton.setLayoutParams(lp);
		findButton.setBackgroundResource(R.drawable.public_btn_blue_orange_selector);
		// The rule is added after setLayoutParams, but to the same params object the button now
		// holds, so it still applies at the next layout pass.
		lp.addRule(BELOW, FIND_ID);
		findButton.setTextColor(Color.WHITE);
		// Padding here is in raw pixels, not dp.
		findButton.setPadding(20, 5, 20, 5);
		addView(findButton);

	}

	/**
	 * The text views are built first so the image can be set on errTextView and the anchor id
	 * exists before the button adds its BELOW rule.
	 */
	@Override
	@SuppressLint("ResourceAsColor")
	protected void initView(Context con) {
		initTextViews(con);
		initFindButton(con);
	}

	/**
	 * Places the drawable above the text at its intrinsic size, separated by the 15dp compound
	 * padding set during creation.
	 */
	public void setLoadImage(int id) {
		this.errTextView.setCompoundDrawablesWithIntrinsicBounds(null,
				AppContextHolder.getDrawable(id), null, null);
	}

	/**
	 * msg1 is set as given. An empty msg2 hides the sub text with INVISIBLE, keeping its place as
	 * the anchor of the other views, and a non-empty one makes it visible again.
	 */
	public void setMessages(String msg1, String msg2) {
		errTextView.setText(msg1);
		if (StringUtil.isEmpty(msg2))
			subTextView.setVisibility(View.INVISIBLE);
		else {
			subTextView.setVisibility(View.VISIBLE);
			subTextView.setText(msg2);
		}
	}

	public void setFindText(CharSequence text) {
		findButton.setText(text);
	}

	public void setErrText(int id) {
		errTextView.setText(AppContextHolder.getString(id));
	}

	public void setFindText(int id) {
		findButton.setText(AppContextHolder.getString(id));
	}

	public View getFindView() {
		return findButton;
	}

	public void setFindImage(int id) {
		findButton.setBackgroundResource(id);
	}

	public void setErrTextcolor(int color) {
		errTextView.setTextColor(color);
	}

	public void setFindTextcolor(int color) {
		findButton.setTextColor(color);
	}

	public void setFindTextColorSelector(int colorSelector) {
		// Reads the selector through the context field inherited from the base class; an id that
		// does not resolve makes getColorStateList throw Resources.NotFoundException.
		ColorStateList colorStateList = context.getResources()
				.getColorStateList(colorSelector);
		if (colorStateList != null)
			findButton.setTextColor(colorStateList);
	}

	public void setErrTextSize(float size) {
		// The size is scaled by displayScale over density before TextView treats it as sp; for
		// example, size 18 with displayScale 1.5 and density 3.0 gives 9.
		errTextView.setTextSize(AppContextHolder.displayScale * size
				/ AppContextHolder.density);
	}

	public void setFindTextSize(float size) {
		// Uses the same displayScale over density scaling as setErrTextSize.
		findButton.setTextSize(AppContextHolder.displayScale * size
				/ AppContextHolder.density);
	}

	/**
	 * Hiding uses INVISIBLE, so the button keeps its space below the secondary text.
	 */
	public void setFindVisible(boolean visible) {
		if (visible)
			findButton.setVisibility(View.VISIBLE);
		else
			findButton.setVisibility(View.INVISIBLE);
	}
}
