/*
 * Keeps the header's pull distance as the height of its inner container, which starts at 0 and
 * grows with the finger at 1/1.8 of the move. The footer's pull is only a number, footerPull,
 * shown through its hint text. onTouchEvent updates both on each move and, on release, decides
 * whether to refresh or load more and calls the listener. updateHeader and updateFooter turn the
 * flags and pull amounts into hint texts and progress visibility.
 */
package com.obdera.chinaacc.ebook.view.xlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A ListView with pull to refresh and load more. It always has a header row (the refresh hint,
 * hidden until pulled), so list positions start at 1, and a footer row (the load-more hint).
 * Pulling the header down past its height and letting go refreshes; pulling up at the end of
 * the list or tapping the footer loads more, while loading more is enabled. The owner answers
 * through OnRefreshLoadListener and ends the states with stopRefresh and stopLoadMore.
 */
public class XListView extends ListView {

	/** Callbacks of a refresh (header pulled) and a load-more (footer pulled or tapped). */
	public interface OnRefreshLoadListener {
		void onRefresh();

		void onLoadMore();
	}

	/**
	 * Finger movement is divided by this, so a 180 px drag grows the header by 100 px.
	 */
	private static final float PULL_RATIO = 1.8f;
	/**
	 * The footer pull needed to trigger load more, for example 100 px at density 2.
	 */
	private static final int PULL_LOAD_MORE_DP = 50;

	private OnRefreshLoadListener listener;

	private LinearLayout headerView;
	private View headerContainer;
	private TextView headerHint;
	private TextView headerTime;
	private ProgressBar headerProgress;
	/**
	 * The content height from the layout. Pulling past it arms a refresh, and while refreshing the
	 * header is held at this height.
	 */
	private int headerContentHeight;

	private View footerView;
	private View footerContent;
	private TextView footerHint;
	private ProgressBar footerProgress;
	/**
	 * Makes sure the footer is added only once, on the first setAdapter.
	 */
	private boolean footerAdded;

	private boolean pullRefreshEnable = true;
	private boolean pullLoadEnable = false;
	private boolean refreshing;
	private boolean loadingMore;
	/** Text of the footer while not loading; null gives the default. */
	private String footText;
	private String lastRefreshTime;

	/**
	 * -1 means there is no previous y; the next move takes its own y as the start, giving a zero
	 * delta.
	 */
	private float lastY = -1;
	private float footerPull;
	/** The owner's scroll listener; it hears the list's scroll events, not one at set time. */
	private OnScrollListener scrollListener;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);

		headerView = new LinearLayout(context);
		headerContainer = inflater.inflate(R.layout.xlistview_header, headerView, false);
		// The container starts at height 0, so the header row exists but takes no space.
		headerView.addView(headerContainer, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0));
		View headerContent = headerContainer.findViewById(R.id.xlistview_header_content);
		headerHint = (TextView) headerContainer.findViewById(R.id.xlistview_header_hint_textview);
		headerTime = (TextView) headerContainer.findViewById(R.id.xlistview_header_time);
		headerProgress = (ProgressBar) headerContainer.findViewById(R.id.xlistview_header_progressbar);
		// The content needs a fixed pixel height in the layout; wrap_content would give a negative
		// value here.
		headerContentHeight = headerContent.getLayoutParams().height;
		headerTime.setVisibility(View.GONE);
		// Added as not selectable, so tapping the header row does nothing.
		addHeaderView(headerView, null, false);
		updateHeader();

		footerView = inflater.inflate(R.layout.xlistview_footer, this, false);
		footerContent = footerView.findViewById(R.id.xlistview_footer_content);
		footerHint = (TextView) footerView.findViewById(R.id.xlistview_footer_hint_textview);
		footerProgress = (ProgressBar) footerView.findViewById(R.id.xlistview_footer_progressbar);
		footerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap loads more only when load more is enabled and nothing is loading yet.
				if (pullLoadEnable && !loadingMore) {
					startLoadMore();
				}
			}
		});
		updateFooter();
		// The real scroll listener is set through super and only forwards events, so
		// setOnScrollListener can swap the owner's listener without replacing it.
		super.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollListener != null) {
					scrollListener.onScrollStateChanged(view, scrollState);
				}
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
				if (scrollListener != null) {
					scrollListener.onScroll(view, first, visible, total);
				}
			}
		});
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		scrollListener = l;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer goes after any header views the owner added.
		if (!footerAdded) {
			footerAdded = true;
			addFooterView(footerView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setOnRefreshLoadListener(OnRefreshLoadListener listener) {
		this.listener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnable = enable;
		// Disabling drops any refresh state and hides the header at once; a later stopRefresh then
		// does nothing.
		if (!enable) {
			refreshing = false;
			setHeaderHeight(0);
		}
		updateHeader();
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
		if (!enable) {
			loadingMore = false;
		}
		updateFooter();
	}

	/**
	 * Shows the header in its refreshing state, as if it had been pulled; the listener is not
	 * called (the caller loads itself).
	 */
	public void startRefresh() {
		refreshing = true;
		// Opens the header to its content height, where a released pull would also rest.
		setHeaderHeight(headerContentHeight);
		updateHeader();
	}

	public void stopRefresh() {
		// Guarded, so calling this with no refresh running leaves a partly pulled header alone.
		if (refreshing) {
			refreshing = false;
			setHeaderHeight(0);
			updateHeader();
		}
	}

	public void stopLoadMore() {
		if (loadingMore) {
			loadingMore = false;
			updateFooter();
		}
	}

	/**
	 * Notes the time of this refresh; the header shows it from now on.
	 */
	public void markRefreshStart() {
		// Hours and minutes only, for example 09:05.
		lastRefreshTime = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
		updateHeader();
	}

	/**
	 * Ends any refresh, load-more or pull at once and puts header and footer back to rest.
	 */
	public void reset() {
		refreshing = false;
		loadingMore = false;
		lastY = -1;
		footerPull = 0;
		setHeaderHeight(0);
		updateHeader();
		updateFooter();
	}

	/** The footer's text while it is not loading. */
	public void setFootViewText(String text) {
		footText = text;
		updateFooter();
	}

	/** Visibility of the footer's progress image. */
	public void setImgVisibility(int visibility) {
		footerProgress.setVisibility(visibility);
	}

	/** Visibility of the footer's text. */
	public void setFootHintViewVisi(int visibility) {
		footerHint.setVisibility(visibility);
	}

	/**
	 * Filters the list's adapter, if it is Filterable, with the given text.
	 */
	public void filter(CharSequence text, Filter.FilterListener filterListener) {
		ListAdapter adapter = getAdapter();
		if (adapter instanceof Filterable) {
			Filter filter = ((Filterable) adapter).getFilter();
			if (filter != null) {
				filter.filter(text, filterListener);
			}
		}
	}

	private void startLoadMore() {
		loadingMore = true;
		updateFooter();
		if (listener != null) {
			listener.onLoadMore();
		}
	}

	private int getHeaderHeight() {
		return headerContainer.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = headerContainer.getLayoutParams();
		lp.height = Math.max(0, height);
		headerContainer.setLayoutParams(lp);
	}

	private void updateHeader() {
		if (refreshing) {
			headerHint.setText("正在刷新...");
			headerProgress.setVisibility(View.VISIBLE);
		} else {
			// Shows the release hint once the pulled height passes the content height.
			headerHint.setText(getHeaderHeight() > headerContentHeight ? "松开刷新数据" : "下拉刷新");
			headerProgress.setVisibility(View.INVISIBLE);
		}
		if (lastRefreshTime != null) {
			headerTime.setText("最近更新：" + lastRefreshTime);
			headerTime.setVisibility(View.VISIBLE);
		}
	}

	private void updateFooter() {
		if (loadingMore) {
			footerContent.setVisibility(View.VISIBLE);
			footerHint.setText("正在加载...");
			footerProgress.setVisibility(View.VISIBLE);
			return;
		}
		footerProgress.setVisibility(View.GONE);
		// A custom footer text wins over the pull hints and keeps the footer visible even with
		// load more off.
		if (footText != null) {
			footerContent.setVisibility(View.VISIBLE);
			footerHint.setText(footText);
		} else if (pullLoadEnable) {
			footerContent.setVisibility(View.VISIBLE);
			footerHint.setText(footerPull > pullLoadMoreDistance() ? "松开载入更多" : "查看更多");
		} else {
			footerContent.setVisibility(View.GONE);
		}
	}

	private float pullLoadMoreDistance() {
		return PULL_LOAD_MORE_DP * getResources().getDisplayMetrics().density;
	}

	private boolean atEnd() {
		// getAdapter here counts the header and footer rows, so the end means the last row, the
		// footer, is on screen.
		return getAdapter() != null && getLastVisiblePosition() >= getAdapter().getCount() - 1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			// Each gesture starts with no footer pull.
			footerPull = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if (lastY == -1) {
				lastY = ev.getRawY();
			}
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// The header pull applies only at the top of the list, and only while it is growing or
			// already open, so an upward move shrinks an open header before the list scrolls.
			if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0
					&& (getHeaderHeight() > 0 || deltaY > 0)) {
				setHeaderHeight((int) (getHeaderHeight() + deltaY / PULL_RATIO));
				updateHeader();
				// Keeps the header row pinned at the top while it grows; returning true skips the
				// list's own scrolling for this move.
				setSelection(0);
				return true;
			}
			if (pullLoadEnable && !loadingMore && atEnd() && (footerPull > 0 || deltaY < 0)) {
				// Upward moves (negative delta) add to footerPull, for example 90 px up adds 50;
				// it never goes below 0.
				footerPull = Math.max(0, footerPull - deltaY / PULL_RATIO);
				updateFooter();
			}
			break;
		default:
			// Any action other than down and move ends the pull, including cancel.
			lastY = -1;
			if (pullRefreshEnable && !refreshing && getHeaderHeight() > 0) {
				// Released past the content height, the header snaps to that height and refreshes;
				// otherwise it closes.
				if (getHeaderHeight() > headerContentHeight) {
					refreshing = true;
					setHeaderHeight(headerContentHeight);
					updateHeader();
					if (listener != null) {
						listener.onRefresh();
					}
				} else {
					setHeaderHeight(0);
					updateHeader();
				}
			}
			// A pull over 50 dp on release loads more; a shorter pull only resets the footer text.
			if (pullLoadEnable && !loadingMore && footerPull > pullLoadMoreDistance()) {
				footerPull = 0;
				startLoadMore();
			} else if (footerPull > 0) {
				footerPull = 0;
				updateFooter();
			}
			break;
		}
		// Apart from header pulls, every event also reaches ListView's own handling, so scrolling
		// and clicks go on as normal.
		return super.onTouchEvent(ev);
	}
}
