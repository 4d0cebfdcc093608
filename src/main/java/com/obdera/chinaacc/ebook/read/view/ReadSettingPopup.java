/*
 * A popup of reading settings: a two-page pager of theme buttons, page-turn mode buttons, three
 * text sizes, and a brightness seek bar with minus and plus buttons. Each choice is saved to
 * AppPreferences first. refreshSelection then re-reads every preference to set the selected
 * states, and the listener is notified with two change flags that are cleared after delivery.
 * Brightness is applied to the screen as it changes and saved when a drag stops or on each plus or
 * minus step. The constructor's steps depend on each other in the order they are called.
 */
package com.obdera.chinaacc.ebook.read.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.util.EventTracker;
import com.obdera.chinaacc.ebook.read.adapter.ViewPagerAdapter;
import com.obdera.chinaacc.ebook.read.media.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能说明:下拉设置界面
 */
public class ReadSettingPopup extends PopupWindow implements View.OnClickListener
{

	private Context context;
	private ViewPager pager;
	private ImageView leftPoint;
	private ImageView rightPoint;
	private List<View> pages;
	private LinearLayout themeRowOne;
	private LinearLayout themeRowTwo;
	private Button simulationButton;
	private Button translationButton;
	private Button minSizeButton;
	private Button midSizeButton;
	private Button maxSizeButton;
	private SeekBar brightnessSeek;
	private ImageView minusButton;
	private ImageView plusButton;
	private View contentView;

	/**
	 * The order defines the theme index: indexes 0 to 3 go on the first pager page and 4 and 5 on
	 * the second. The index becomes each button's tag and is saved as the read theme.
	 */
	private final int[] themeBackgrounds = {R.drawable.read_btn_setting_theme_default, R.drawable.read_btn_setting_theme_black, R.drawable.read_btn_setting_theme_yellow, R.drawable.read_btn_setting_theme_blue, R.drawable.read_btn_setting_theme_bookstyle, R.drawable.read_btn_setting_theme_white };

	/**
	 * Pending flags handed to the listener by notifyChange: settingsChanged covers page-turn mode
	 * and theme, and sizeChanged covers text size.
	 */
	private boolean settingsChanged = false;
	private boolean sizeChanged = false;
	private AppPreferences prefs = AppPreferences.getInstance();
	SettingChangeListener listener;

	public ReadSettingPopup(Context context)
	{
		super(context);
		this.context = context;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.view_read_setting_new, null);
		// configureWindow builds the pager and theme rows, bindListeners needs the pager, and
		// refreshSelection reads the rows and bound buttons, so the calls below must keep this
		// order.
		setContentView(contentView);

		// 处理属性
		configureWindow();

		// 绑定view
		bindViews();

		// 绑定事件
		bindListeners();

		// 更新view
		refreshSelection();
	}

	/**
	 * 处理属性
	 */
	private void configureWindow()
	{
		this.setWidth(android.view.ViewGroup.LayoutParams.FILL_PARENT);
		this.setHeight(android.view.ViewGroup.LayoutParams.WRAP_CONTENT); // 高度自适应
		this.setBackgroundDrawable(null);
		// 初始化ViewPager
		initPager(); 
	}

	/**
	 * 绑定view
	 */
	private void bindViews()
	{
		this.simulationButton = (Button) contentView.findViewById(R.id.turn_simulation);
		this.translationButton = (Button) contentView.findViewById(R.id.turn_translation);
		this.minSizeButton = (Button) contentView.findViewById(R.id.min_size);
		this.midSizeButton = (Button) contentView.findViewById(R.id.mid_size);
		this.maxSizeButton = (Button) contentView.findViewById(R.id.max_size);
		this.brightnessSeek = (SeekBar) contentView.findViewById(R.id.bright_seek);
		this.leftPoint = (ImageView) contentView.findViewById(R.id.theme_point_left);
		this.rightPoint = (ImageView) contentView.findViewById(R.id.theme_point_right);
		this.plusButton = (ImageView) contentView.findViewById(R.id.plus);
		this.minusButton = (ImageView) contentView.findViewById(R.id.minus);
	}

	/**
	 * 绑定事件
	 */
	private void bindListeners()
	{
		this.simulationButton.setOnClickListener(this);
		this.translationButton.setOnClickListener(this);
		this.minSizeButton.setOnClickListener(this);
		this.midSizeButton.setOnClickListener(this);
		this.maxSizeButton.setOnClickListener(this);
		this.brightnessSeek.setOnSeekBarChangeListener(brightnessListener);
		this.plusButton.setOnClickListener(this);
		this.minusButton.setOnClickListener(this);
		// Moves the highlighted dot to match the page; only pages 0 and 1 exist.
		this.pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position)
			{
				switch (position)
				{
				case 0:
					leftPoint.setBackgroundResource(R.drawable.icon_read_whitepoint);
					rightPoint.setBackgroundResource(R.drawable.icon_read_smallpoint);
					break;
				case 1:
					leftPoint.setBackgroundResource(R.drawable.icon_read_smallpoint);
					rightPoint.setBackgroundResource(R.drawable.icon_read_whitepoint);
					break;
				default:
					break;
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{
			}

			@Override
			public void onPageScrollStateChanged(int arg0)
			{
			}

		});  
	}

	/**
	 * 更新view
	 */
	private void refreshSelection()
	{
		// Only 14, 18 and 22 are matched; any other stored size leaves the three size buttons as
		// they were.
		int textSize = prefs.getReadTextSize();
		switch (textSize)
		{
		case 14: // 字体14
			this.minSizeButton.setSelected(true);
			this.midSizeButton.setSelected(false);
			this.maxSizeButton.setSelected(false);
			break;
		case 18: // 字体18
			this.minSizeButton.setSelected(false);
			this.midSizeButton.setSelected(true);
			this.maxSizeButton.setSelected(false);
			break;
		case 22: // 字体22
			this.minSizeButton.setSelected(false);
			this.midSizeButton.setSelected(false);
			this.maxSizeButton.setSelected(true);
			break;
		}

		// 2 is simulation turning and 1 is translation turning; any other value leaves both
		// buttons unchanged.
		int model = prefs.getModelOfTurnPage();
		switch (model)
		{
		case 2: // 仿真翻页
			simulationButton.setSelected(true);
			translationButton.setSelected(false);
			break;
		case 1: // 平移翻页
			simulationButton.setSelected(false);
			translationButton.setSelected(true);
			break;
		}

		brightnessSeek.setProgress(prefs.getBrightness());
		
		//处理阅读主题
		int theme = prefs.getReadTheme();
		// Themes 0 to 3 are in row one and themes 4 and 5 in row two. For theme 5, child 1 of row
		// two is selected, every other button is cleared and the right dot is lit. The dots
		// change, but the pager's current page is not moved here.
		if (theme < 4)//在4和2左右切换
		{
			leftPoint.setBackgroundResource(R.drawable.icon_read_whitepoint);
			rightPoint.setBackgroundResource(R.drawable.icon_read_smallpoint);
			this.themeRowOne.getChildAt(theme).setSelected(true);
			for (int i = 0; i < 4; i++)
			{
				if (i != theme)
				{
					this.themeRowOne.getChildAt(i).setSelected(false);
				}
			}
			for (int i = 0; i < 2; i++)
			{
				this.themeRowTwo.getChildAt(i).setSelected(false);
			}
		} else
		{
			leftPoint.setBackgroundResource(R.drawable.icon_read_smallpoint);
			rightPoint.setBackgroundResource(R.drawable.icon_read_whitepoint);
			this.themeRowTwo.getChildAt(theme - 4).setSelected(true);
			for (int i = 0; i < 2; i++)
			{
				if (i != theme - 4)
				{
					this.themeRowTwo.getChildAt(i).setSelected(false);
				}
			}
			for (int i = 0; i < 4; i++)
			{
				this.themeRowOne.getChildAt(i).setSelected(false);
			}
		}
	}

	/**
	 * 选项卡初始化
	 */
	@SuppressLint("NewApi")
	private void initPager()
	{
		this.pager = (ViewPager) contentView.findViewById(R.id.read_view_pager);
		this.pages = new ArrayList<View>();

		this.themeRowOne = new LinearLayout(context);
		this.themeRowTwo = new LinearLayout(context);
		// Each row fills its page and centers its buttons.
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		this.themeRowOne.setLayoutParams(rowParams);
		this.themeRowTwo.setLayoutParams(rowParams);
		this.themeRowOne.setGravity(Gravity.CENTER);
		this.themeRowTwo.setGravity(Gravity.CENTER);

		for (int i = 0; i < this.themeBackgrounds.length; i++)
		{
			Button themeButton = new Button(context);
			themeButton.setBackgroundResource(this.themeBackgrounds[i]);
			themeButton.setGravity(Gravity.CENTER_VERTICAL);
			// The screen-edge margin is used only for index 0 (left) and index 3 (right), the ends
			// of row one; indexes 4 and 5 get the normal spacing on both sides.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			// 边界，处理最前与最后两个留白
			if (i == 0)
			{
				params.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.color_select_distance_screen);
				params.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.color_select_distance);
			} else if (i == 3)
			{
				params.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.color_select_distance_screen);
				params.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.color_select_distance);
			} else
			{
				params.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.color_select_distance);
				params.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.color_select_distance);
			}

			themeButton.setLayoutParams(params);
			// The tag carries the theme index that themeClick reads back.
			themeButton.setTag(i);
			themeButton.setOnClickListener(themeClick);
			// This is the initial selection; refreshSelection later sets every button explicitly.
			if (this.prefs.getReadTheme() == i)
			{
				themeButton.setSelected(true);
			}
			// 每个pager的装入数量
			if (i < 4)
			{
				themeRowOne.addView(themeButton);
			} else
			{
				themeRowTwo.addView(themeButton);
			}
		}
		pages.add(themeRowOne);
		pages.add(themeRowTwo);

		// Two pages: row one at position 0 and row two at position 1, matching the dot logic in
		// onPageSelected.
		ViewPagerAdapter adapter = new ViewPagerAdapter(pages);
		pager.setAdapter(adapter);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		// The brightness buttons change the screen and the preference directly and never notify
		// the listener.
		case R.id.minus:
			adjustBrightness(-5);
			break;
		case R.id.plus:
			adjustBrightness(5);
			break;
		case R.id.turn_simulation:
			EventTracker.trackYdZtFzfy(context);
			// Each option saves the preference, refreshes selection from the preferences and then
			// notifies, so the listener sees the saved value.
			this.prefs.setModelOfTurnPage(2); // 内容发生改变
			settingsChanged = true;
			refreshSelection(); // 状态改变
			notifyChange();  // 监听事件，视图改变
			break;
		case R.id.turn_translation:
			EventTracker.trackYdZtPyfy(context);
			this.prefs.setModelOfTurnPage(1);
			settingsChanged = true;
			refreshSelection();
			notifyChange();
			break;
		case R.id.min_size:
			EventTracker.trackYdZtX(context);
			this.prefs.setReadTextSize(14);
			sizeChanged = true;
			refreshSelection();
			notifyChange();
			break;
		case R.id.mid_size:
			EventTracker.trackYdZtZ(context);
			this.prefs.setReadTextSize(18);
			sizeChanged = true;
			refreshSelection();
			notifyChange();
			break;
		case R.id.max_size:
			EventTracker.trackYdZtD(context);
			this.prefs.setReadTextSize(22);
			sizeChanged = true;
			refreshSelection();
			notifyChange();
			break;
		default:
			break;
		}
	}

	private void adjustBrightness(int change)
	{
		// Clamped to 0..100: a progress of 98 plus 5 gives 103, stored as 100, and 3 minus 5 gives
		// 0.
		int x = this.brightnessSeek.getProgress();
		x += change;
		if (x < 0) x = 0;
		if (x > 100) x = 100;
		this.brightnessSeek.setProgress(x);
		// The context must be an Activity for this cast.
		DisplayUtil.setScreenBrightness((Activity) this.context, x);
		this.prefs.setBrightness(x);
	}

	private View.OnClickListener themeClick = new View.OnClickListener() {

		@Override
		public void onClick(View v)
		{
			int tag = (Integer) v.getTag();
			// Tapping the theme that is already active does nothing: no event, no save, no
			// notification.
			if (tag != prefs.getReadTheme()) // 改当前值与传进来值不一致的时候
			{
				switch (tag)  // 统计
				{
				case 0:
					EventTracker.trackYdZtBjMr(context);
					break;
				case 1:
					EventTracker.trackYdZtBjHy(context);
					break;
				case 2:
					EventTracker.trackYdZtBjNpz(context);
					break;
				case 3:
					EventTracker.trackYdZtBjHzl(context);
					break;
				case 4:
					EventTracker.trackYdZtBjSzw(context);
					break;
				case 5:
					EventTracker.trackYdZtBjCb(context);
					break;
				}
				// Theme changes share settingsChanged with the page-turn mode.
				prefs.setReadTheme(tag);
				settingsChanged = true;
				refreshSelection();
				notifyChange();
			}
		}
	};

	private SeekBar.OnSeekBarChangeListener brightnessListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			// Saved only when the drag ends, while the screen follows every progress change.
			prefs.setBrightness(brightnessSeek.getProgress());
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// Runs on every change, including programmatic ones, since setProgress in
			// refreshSelection and adjustBrightness also calls it when the value differs.
			DisplayUtil.setScreenBrightness((Activity) context, progress);
		}
	};

	private void notifyChange()
	{
		// The flags are cleared only after delivery. With no listener set they keep accumulating,
		// so the first call after setListener can carry both as true. With a listener, a size tap
		// then a theme tap gives (false, true) and then (true, false).
		if (listener != null)
		{
			listener.onSettingChanged(settingsChanged, sizeChanged);
			settingsChanged = false;
			sizeChanged = false;
		}
	}

	public void setListener(SettingChangeListener l)
	{
		listener = l;
	}

	public interface SettingChangeListener
	{
		/**
		 * isSkin is true for display changes (theme or page-turn mode here, day/night in
		 * BottomBarView), and isSize is true for a text size change.
		 */
		void onSettingChanged(boolean isSkin, boolean isSize);
	}

}
