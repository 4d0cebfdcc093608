/*
 * Builds one TextView tab per adapter page, tagged with its index, inside a row that the scroll
 * view scrolls. setViewPager ties the indicator to a pager: adapter changes rebuild the tabs, and
 * page selections select a tab, while the owner's listener gets every pager event passed on.
 * Selecting sets the selected state for the text colour, centres the tab with a posted smooth
 * scroll and draws an underline under it.
 */
package com.obdera.chinaacc.ebook.view.viewPageindicator;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A horizontally scrolling row of tabs, one per page of a ViewPager, titled with the adapter's
 * page titles. A tap on a tab shows its page; the tab of the shown page is marked and scrolled
 * into view.
 */
public class TabPageIndicator extends HorizontalScrollView {

	private static final int SELECTED_COLOR = 0xff1e90e6;
	private static final int NORMAL_COLOR = 0xff333333;

	private final LinearLayout tabLayout;
	private final Paint linePaint = new Paint();
	private final int lineHeight;
	private ViewPager viewPager;
	private PagerAdapter adapter;
	private ViewPager.OnPageChangeListener listener;
	private int selectedIndex;

	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Rebuilds all tabs whenever the adapter reports a change, so the titles and count
			// follow the data.
			rebuildTabs();
		}
	};

	/**
	 * Registered on the pager in setViewPager. The owner's listener hears every event through it,
	 * after the tab mark has moved on a selection.
	 */
	private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (listener != null) {
				listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageSelected(int position) {
			selectTab(position);
			if (listener != null) {
				listener.onPageSelected(position);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (listener != null) {
				listener.onPageScrollStateChanged(state);
			}
		}
	};

	private final OnClickListener tabClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// The tab's tag is its page index, set in rebuildTabs.
			viewPager.setCurrentItem(((Integer) view.getTag()).intValue());
		}
	};

	public TabPageIndicator(Context context) {
		this(context, null);
	}

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		tabLayout = new LinearLayout(context);
		tabLayout.setOrientation(LinearLayout.HORIZONTAL);
		// WRAP_CONTENT width lets the row grow past the view, so the scroll view can scroll it.
		addView(tabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		lineHeight = dp(2);
		linePaint.setColor(SELECTED_COLOR);
	}

	/**
	 * The row that holds the tabs; its width is the width of all tabs together.
	 */
	public LinearLayout getIcsLinearLayout() {
		return tabLayout;
	}

	public void setViewPager(ViewPager view, int initialPosition) {
		// Binding the same pager again only moves to the position, without adding a second
		// listener or observer.
		if (viewPager == view) {
			setCurrentItem(initialPosition);
			return;
		}
		// Detaches from the old pager and adapter first, so they no longer drive this indicator.
		if (viewPager != null) {
			viewPager.removeOnPageChangeListener(pageListener);
		}
		if (adapter != null) {
			adapter.unregisterDataSetObserver(dataObserver);
		}
		viewPager = view;
		adapter = view.getAdapter();
		if (adapter == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		adapter.registerDataSetObserver(dataObserver);
		viewPager.addOnPageChangeListener(pageListener);
		rebuildTabs();
		setCurrentItem(initialPosition);
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	public void setCurrentItem(int item) {
		if (viewPager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		viewPager.setCurrentItem(item);
		// selectTab is called directly as well, so the mark is right even when the pager reports
		// no selection for an unchanged item.
		selectTab(item);
	}

	private void rebuildTabs() {
		tabLayout.removeAllViews();
		int count = adapter.getCount();
		// The selected state maps to SELECTED_COLOR. The empty state set matches any state, so it
		// must come last, giving NORMAL_COLOR.
		ColorStateList colors = new ColorStateList(
				new int[][] { new int[] { android.R.attr.state_selected }, new int[0] },
				new int[] { SELECTED_COLOR, NORMAL_COLOR });
		for (int i = 0; i < count; i++) {
			CharSequence title = adapter.getPageTitle(i);
			TextView tab = new TextView(getContext());
			tab.setText(title == null ? "" : title);
			tab.setTag(Integer.valueOf(i));
			tab.setGravity(Gravity.CENTER);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			tab.setTextColor(colors);
			tab.setPadding(dp(16), 0, dp(16), 0);
			tab.setOnClickListener(tabClickListener);
			tabLayout.addView(tab, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		// Keeps the index inside the new count, or -1 when there are no tabs; selectTab then sets
		// it from the pager's current item.
		if (selectedIndex >= count) {
			selectedIndex = count - 1;
		}
		selectTab(viewPager.getCurrentItem());
		requestLayout();
	}

	private void selectTab(int index) {
		selectedIndex = index;
		int count = tabLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			tabLayout.getChildAt(i).setSelected(i == index);
		}
		if (index >= 0 && index < count) {
			final View tab = tabLayout.getChildAt(index);
			// Posted so the scroll runs after layout, when the tab's position and width are known.
			// It centres the tab: tab left 500, width 100, view 400 gives a scroll of 350.
			post(new Runnable() {
				@Override
				public void run() {
					smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
				}
			});
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// A 2 dp bar in the selected colour along the bottom edge, spanning the selected tab from
		// its left to its right.
		if (selectedIndex >= 0 && selectedIndex < tabLayout.getChildCount()) {
			View tab = tabLayout.getChildAt(selectedIndex);
			int bottom = getHeight();
			canvas.drawRect(tab.getLeft(), bottom - lineHeight, tab.getRight(), bottom, linePaint);
		}
	}

	private int dp(int value) {
		// Adding 0.5 rounds to the nearest pixel: 16 dp at density 1.5 gives 24.
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}
}
