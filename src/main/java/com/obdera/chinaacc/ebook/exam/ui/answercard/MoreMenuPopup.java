/*
 * A dropdown menu popup for the question screen. The Context constructor inflates the menu layout
 * and configures the window, then initView finds the calculator button, three text-size buttons
 * and two theme buttons, sends all their clicks to onClick, and paints the current theme and
 * text-size highlight. Calculator and text-size clicks go to the MenuListener set through
 * setMenuListener, so a listener must be set before those buttons can be tapped. Theme clicks
 * instead write the night flag to AppPreferences and switch the skin through AppInitializer. Every
 * handled click dismisses the popup.
 */
package com.obdera.chinaacc.ebook.exam.ui.answercard;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.skin.manager.AppInitializer;

public class MoreMenuPopup extends PopupWindow implements View.OnClickListener {
	/**
	 * Resources of the constructor's Context, used for the text-size dimensions, drawables and
	 * colors; it stays null when the no-argument constructor is used.
	 */
	private Resources resource;
	private LinearLayout llContent;
	private View view;
	private TextView dotolTv;
	private TextView bigTv;
	private TextView normalTv;
	private TextView smallTv;
	private TextView dayModeTv;
	private TextView nightModeTv;
	private View line1;
	private View line2;
	/**
	 * Called from onClick with no null check, so it must be set before the calculator or a size
	 * button is tapped.
	 */
	private MenuListener menuListener;
	private Context mContext;

	/**
	 * Callback for the host; onTextSizeSelected receives a pixel size taken from one of three
	 * dimension resources, never an arbitrary value.
	 */
	public interface MenuListener {

		void onTextSizeSelected(int textSize);

		void onCalculatorClick();
	}

	public MoreMenuPopup() {
	}

	public MoreMenuPopup(Context context) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated with a null parent, so the root's own layout_ attributes are not
		// applied; the window instead wraps its content through the two size calls below.
		view = inflater.inflate(R.layout.view_do_ques_more, null);
		setContentView(view);
		this.resource = context.getResources();
		mContext = context;
		// 设置Width和Height
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置Background
		setBackgroundDrawable(new BitmapDrawable());
		// 设置弹出动画效果
		setAnimationStyle(R.style.mypopwindow_anim_style);
		// 设置弹出窗体外部可点击
		setOutsideTouchable(true);
		setFocusable(true);
		// initView must run after setContentView and after resource is set, because it looks up
		// children of view and reads dimensions, drawables and colors.
		initView();
	}

	/**
	 * 初始化view
	 */
	private void initView() {
		llContent = (LinearLayout) view.findViewById(R.id.root_content);
		dotolTv = (TextView) view.findViewById(R.id.do_ques_calculator);
		bigTv = (TextView) view.findViewById(R.id.text_size_big);
		normalTv = (TextView) view.findViewById(R.id.text_size_normal);
		smallTv = (TextView) view.findViewById(R.id.text_size_small);
		dayModeTv = (TextView) view.findViewById(R.id.day_mode);
		nightModeTv = (TextView) view.findViewById(R.id.night_mode);
		line1 = (View) view.findViewById(R.id.line_1);
		line2 = (View) view.findViewById(R.id.line_2);
		dotolTv.setOnClickListener(this);
		bigTv.setOnClickListener(this);
		normalTv.setOnClickListener(this);
		smallTv.setOnClickListener(this);
		dayModeTv.setOnClickListener(this);
		nightModeTv.setOnClickListener(this);
		// The theme styling runs first, and the text-size highlight below is applied on top of it.
		autoChangeMoreMenuStyle();
		// 初始化当前背景色
		int currentTextSize = AppPreferences.getInstance()
				.getUserTextSize();
		if (currentTextSize == 
				resource.getDimensionPixelSize(R.dimen.text_xlarge)) {
			autoChangeNormalState(R.id.text_size_big);
		} else if (currentTextSize == resource
				.getDimensionPixelSize(R.dimen.text_large)) {
			autoChangeNormalState(R.id.text_size_normal);
		} else if (currentTextSize == resource
				.getDimensionPixelSize(R.dimen.text_normal)) {
			autoChangeNormalState(R.id.text_size_small);
		}
	}

	private void autoChangeMoreMenuStyle() {
		// Only the exact skin name "night" gives night styling; any other name, including null,
		// falls to the day branch.
		String scheme = AppInitializer.getInstance().getSkinName();
		//判断是否是夜间模式
		if("night".equals(scheme)) {
			// In both branches the active mode button gets the selected background and white text
			// and the other gets the unselected look, so the two buttons are always restyled
			// together.
			llContent.setBackgroundResource(R.drawable.do_ques_bg_menu_night);
			Drawable day = resource.getDrawable(R.drawable.day_mode_unselected);
			dayModeTv.setCompoundDrawablesWithIntrinsicBounds(day, null, null, null);
			Drawable night = resource.getDrawable(R.drawable.night_mode_selected);
			nightModeTv.setCompoundDrawablesWithIntrinsicBounds(night, null, null, null);
			nightModeTv.setBackgroundResource(R.drawable.bg_selected_update_textsize);
			nightModeTv.setTextColor(resource.getColor(R.color.white));
			dayModeTv.setBackgroundResource(R.drawable.bg_unselected_update_textsize);
			dayModeTv.setTextColor(resource.getColor(R.color.text_update_textsize));
			line1.setBackgroundResource(R.color.common_line_color_night);
			line2.setBackgroundResource(R.color.common_line_color_night);
		}else{
			llContent.setBackgroundResource(R.drawable.do_ques_bg_menu);
			Drawable day = resource.getDrawable(R.drawable.day_mode_selected);
			dayModeTv.setCompoundDrawablesWithIntrinsicBounds(day, null, null, null);
			Drawable night = resource.getDrawable(R.drawable.night_mode_unselected);
			nightModeTv.setCompoundDrawablesWithIntrinsicBounds(night, null, null, null);
			dayModeTv.setBackgroundResource(R.drawable.bg_selected_update_textsize);
			dayModeTv.setTextColor(resource.getColor(R.color.white));
			nightModeTv.setBackgroundResource(R.drawable.bg_unselected_update_textsize);
			nightModeTv.setTextColor(resource.getColor(R.color.text_update_textsize));
			line1.setBackgroundResource(R.color.common_line_color);
			line2.setBackgroundResource(R.color.common_line_color);
		}
	}

	@Override
	public void onClick(View v) {
		// Each size button first moves the highlight, then reports its pixel size, then dismisses.
		// For example, tapping text_size_normal reports the text_large dimension, not text_normal.
		switch (v.getId()) {
		case R.id.do_ques_calculator:
			menuListener.onCalculatorClick();
			dismiss();
			break;
		case R.id.text_size_big:
			autoChangeNormalState(v.getId());
			menuListener.onTextSizeSelected(resource.getDimensionPixelSize(R.dimen.text_xlarge));
			dismiss();

			break;
		case R.id.text_size_normal:
			autoChangeNormalState(v.getId());
			menuListener.onTextSizeSelected(resource.getDimensionPixelSize(R.dimen.text_large));
			dismiss();
			break;
		case R.id.text_size_small:
			autoChangeNormalState(v.getId());
			menuListener.onTextSizeSelected(resource.getDimensionPixelSize(R.dimen.text_normal));
			dismiss();
			break;
		case R.id.day_mode:
			// The popup is dismissed before the skin changes. Its own theme styling is recomputed
			// only when a new MoreMenuPopup is constructed, because autoChangeMoreMenuStyle is
			// called only from initView.
			dismiss();
			switchDayMode();
			break;

		case R.id.night_mode:
			dismiss();
			switchNightMode();
			break;

		default:
			break;
		}
	}

	/**
	 * Saves the day flag and then restores the default skin. switchNightMode below loads the skin
	 * named "night", which is the exact name autoChangeMoreMenuStyle tests for.
	 */
	private void switchDayMode() {
		AppPreferences.getInstance().setNightModel(false);
		AppInitializer.getInstance().restoreDefaultSkin();
	}

	private void switchNightMode() {
		AppPreferences.getInstance().setNightModel(true);
		AppInitializer.getInstance().loadSkin("night");
	}

	public void setMenuListener(MenuListener listener) {
		menuListener = listener;
	}

	/**
	 * For any of the three size ids, exactly one button gets the selected style and the other two
	 * are reset; any other id leaves all three unchanged.
	 */
	private void autoChangeNormalState(int id) {
		switch (id) {
		case R.id.text_size_big:
			bigTv.setBackgroundResource(R.drawable.bg_selected_update_textsize);
			bigTv.setTextColor(resource.getColor(R.color.white));
			normalTv.setBackgroundResource(R.drawable.bg_unselected_update_textsize);
			normalTv.setTextColor(resource.getColor(R.color.text_update_textsize));
			smallTv.setBackgroundResource(R.drawable.bg_unselected_update_textsize);
			smallTv.setTextColor(resource.getColor(R.color.text_update_textsize));
			break;
		case R.id.text_size_normal:
			normalTv.setBackgroundResource(R.drawable.bg_selected_update_textsize);
			normalTv.setTextColor(resource.getColor(R.color.white));
			smallTv.setBackgroundResource(R.drawable.bg_unselected_update_textsize);
			smallTv.setTextColor(resource.getColor(R.color.text_update_textsize));
			bigTv.setBackgroundResource(R.drawable.bg_unselected_update_textsize);
			bigTv.setTextColor(resource.getColor(R.color.text_update_textsize));
			break;
		case R.id.text_size_small:
			smallTv.setBackgroundResource(R.drawable.bg_selected_update_textsize);
			smallTv.setTextColor(resource.getColor(R.color.white));
			normalTv.setBackgroundResource(R.drawable.bg_unselected_update_textsize);
			normalTv.setTextColor(resource.getColor(R.color.text_update_textsize));
			bigTv.setBackgroundResource(R.drawable.bg_unselected_update_textsize);
			bigTv.setTextColor(resource.getColor(R.color.text_update_textsize));
			break;
		}
	}
}
