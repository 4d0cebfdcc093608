/*
 * Shows one category's books as a paged list inside a parent fragment, which supplies the toolbar,
 * the cart badge and the fly-to-cart animation. The fragment reads the category from its arguments
 * in onCreate. onStart either rebinds an existing adapter or starts the first page load. Each
 * Volley response is merged into the shared bookList, and the window start moves forward for the
 * next page. Pull-up loading re-enters loadBooks after a delay, and the touch and scroll listeners
 * hide or show the parent's indicator as the list moves.
 */
package com.obdera.chinaacc.ebook.shopping.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.app.util.EventTracker;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.ModelApplication;
import com.obdera.chinaacc.ebook.shelf.model.Book;
import com.obdera.chinaacc.ebook.shelf.db.BookShelfDao;
import com.obdera.chinaacc.ebook.shopping.adapter.BookListAdapter;
import com.obdera.chinaacc.ebook.shopping.helper.CartBadgeHelper;
import com.obdera.chinaacc.ebook.shopping.request2.BookListRequest;
import com.obdera.chinaacc.ebook.view.LoadingFragment;
import com.obdera.chinaacc.ebook.view.animalistview.AnimaBaseAdapter;
import com.obdera.chinaacc.ebook.view.animalistview.AnimaListAdapter;
import com.obdera.chinaacc.ebook.view.xlist.XListView;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.VersionUtil;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.widget.ToastUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookListFragment extends Fragment implements XListView.OnRefreshLoadListener {
	private String classId;
	// 主界面图书列表显示
	private List<Book> bookList;
	// 分类中图书列表数据的适配器
	private BookListAdapter bookAdapter;

	private String className;
	private XListView listView;
	private View rootView;
	// 网络请求中的参数
	private int rowStart, pageSize;
	/**
	 * Shared by the buy and load-more delays; onDestroy clears its pending callbacks, so delayed
	 * work is dropped once the fragment is destroyed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
	private Context context;
	/**
	 * The parent fragment, set in onActivityCreated; the buy callback and both list listeners call
	 * into it, so they rely on it being set first.
	 */
	private ShoppingBookListFragment toolbarCallback;
	private boolean noHeader = true;
	int pendingCount = 0;
	private BookListAdapter.OnBuyListener itemCallback = new BookListAdapter.OnBuyListener() {
		@Override
		public void onBuyClick(View view, final int position) {
			// The toast appears at once, while the order is saved only after the 800 ms delay. A
			// destroy before then cancels the save through the handler cleanup.
			AppUtils.showToast(context, R.drawable.tips_smile,
					R.string.shopping_booklist_successhas);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Looks up the book by position when the delay ends, not when it is clicked,
					// so it reads whatever bookList holds at that index then.
					CartBadgeHelper.saveOrder(context, bookList.get(position).getBookId(),
							bookList.get(position).getName(),
							bookList.get(position).getPrice(),
							bookList.get(position).getInitPrice(),
							bookList.get(position).getUrl());
					toolbarCallback.refreshCartBadge();
					bookAdapter.notifyDataSetChanged();
				}
			}, 800);
		}
		
		@Override
		public void onCartAnimation(Drawable drawable, int[] start) {
			applyBackground(drawable,start);
		};
	};
	View headerView;

	public void applyBackground(Drawable drawable,int[] start){
		toolbarCallback.flyToCart(drawable,start);
	};

	private boolean noMoreShown = false;
	boolean scrollReset;
	private int totalCount = 0;
	/**
	 * Watches finger movement and asks the parent to hide or show its indicator. It returns false,
	 * so the list still gets every event and scrolls normally.
	 */
	View.OnTouchListener touchListener = new View.OnTouchListener() {
		float lastY = 0.0F;

		float currentY = 0.0F;

		int lastDelta = 0;

		int delta = 0;

		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				scrollReset = false;
				lastY = event.getY();
				currentY = event.getY();
				delta = 0;
				lastDelta = 0;
				break;
			case MotionEvent.ACTION_MOVE:
			    
				// The indicator is only toggled once the list has scrolled past its first row;
				// near the top, the scroll listener shows it instead.
				if (listView.getFirstVisiblePosition() > 0) {
					float y = event.getY();
					// After a lift or cancel, the first move re-bases lastY, so a new gesture is
					// not measured from where the previous one ended.
					if (scrollReset) {
						lastY = y;
                        scrollReset = false;
                    }
                    // Movements of 30 pixels or less are ignored. For example, with lastY 500, a
                    // move to y 460 gives delta -40 and hides the indicator, and a move to 540
                    // gives +40 and shows it.
                    if (Math.abs((y-lastY))>30) {
                        currentY = y;
                        delta = (int) (currentY - lastY);
                        
                        if (lastDelta != delta) {
                            if (delta < 0) {
                                toolbarCallback.hideIndicator();
                            } else {
                                toolbarCallback.showIndicator();
                            }
                        }
                        // Moves the baseline only after a counted step, so several small moves add
                        // up until they pass the 30-pixel threshold.
                        lastY = currentY;
                    }
 
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				scrollReset=true;
				delta = 0;
				lastDelta = 0;
				break;
			}
			return false;
		}
	};
	/**
	 * Drives the indicator from fling scrolling: the top row always shows it, flinging toward
	 * later rows hides it, and flinging back shows it.
	 */
	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		int lastFirstVisibleItem=0;
		// Keeps the last state from onScrollStateChanged, because onScroll does not receive it.
		int scrollState = 0;
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			this.scrollState = scrollState;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if(firstVisibleItem==0){
				toolbarCallback.showIndicator();
			}
			if (firstVisibleItem>0) {
				if (firstVisibleItem>lastFirstVisibleItem && scrollState==SCROLL_STATE_FLING) {
					toolbarCallback.hideIndicator();
				}
				if(firstVisibleItem < lastFirstVisibleItem &&scrollState==SCROLL_STATE_FLING){
					toolbarCallback.showIndicator();
				}
			}
			lastFirstVisibleItem= firstVisibleItem;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root view is kept across view recreation. It is detached from its old parent before
		// being returned, since Android refuses to add a view that already has a parent.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		} else {
			rootView = inflater.inflate(R.layout.fragment_item, container,
					false);
			listView = (XListView) rootView.findViewById(R.id.lv_book);
			headerView = inflater.inflate(R.layout.header, null);
			listView.setPullLoadEnable(true);
			listView.setOnRefreshLoadListener(this);
			// The header and the touch and scroll listeners are added only when the argument count
			// is above 1.
			if (totalCount > 1) {
				noHeader = false;
				listView.addHeaderView(headerView);
				listView.setOnTouchListener(touchListener);
				listView.setOnScrollListener(scrollListener);
			}
		}
		// Re-read on every view creation.
		loggedIn =PageExtra.isLoggedIn();
		return rootView;
	}

	private boolean loggedIn = false;
	private BookShelfDao shelfManager;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		context = ModelApplication.getAppContext();
		shelfManager = new BookShelfDao(context);
		// Throws ClassCastException if the parent fragment is not a ShoppingBookListFragment.
		toolbarCallback = (ShoppingBookListFragment) getParentFragment();
	}

	private void ensureContext() {
		if (context == null) {
			context = ModelApplication.getAppContext();
		}
	}

	/**
	 * With init true, it shows the loading overlay, resets the window to rows 0 to 12 and empties
	 * the list. With init false, it requests the window at the current rowStart. The request is
	 * queued asynchronously, and the response is handled on the listener.
	 */
	private void loadBooks(boolean init) {
		if (init) {
			showLoading(R.id.fragment_item_root);
			rowStart = 0;
			pageSize = 12;
			if (bookList != null) {
				bookList.clear();
			}
		}
		ensureContext();
		if (NetworkUtil.isConnected(context)) {
			Map<String, String> params = new HashMap<String, String>();
			// The formatted current time is sent as "time" and also hashed with the personal key
			// to make "pkey", so each request carries a fresh pair.
			String random = DateUtils.formatDateTime(new Date());
			String pkey = HashUtil.hash(random + AppConfig.getPersonalKey());
			params.put("pkey", pkey);
			params.put("time", random);
			params.put("classID", classId);
			params.put("uid", PageExtra.getUserId());
			params.put("rowNumStart", String.valueOf(rowStart));
			Logger.debug("dmh", String.valueOf(rowStart));
			params.put("rowNumEnd", String.valueOf(rowStart + pageSize));
			Logger.debug("dmh", String.valueOf(rowStart + pageSize));
			params.put("phoneType", "1");
			params.put("version", VersionUtil.getVersionName(context));
			params.put("platformSource", "1");
			String url = StringUtil.buildUrl(AppConfig.getMemberApi()
					+ AppConstants.BOOK_LIST_PATH, params);
			Logger.info("BookListRequest", url);
			BaseApplication
					.getInstance()
					.getRequestQueue()
					.add(new BookListRequest(url,
							new Response.Listener<Map<String, Object>>() {
								@Override
								public void onResponse(Map<String, Object> response) {
									if (response != null) {
										String code = (String) response
												.get("code");
										if (code != null && "1".equals(code)) {
											// 下拉加载更多时，若已经加载了全部图书,则会进入这个状态
											hideLoading();
											Logger.debug("dmh", ""
													+ ((List<Book>) response
															.get("bookListInfo"))
															.size());
											if (((List<Book>) response
													.get("bookListInfo")).size() == 0) {
												// noMoreShown is set only by onLoadMore, so the
												// empty-page toast appears once per pull-up and not
												// on an empty first load.
												if (noMoreShown) {
													AppUtils
															.showToast(
																	context,
																	R.drawable.tips_warning,
																	R.string.shopping_no_more);
													noMoreShown = false;
												}
												listView.setFootViewText("已经是全部书籍了,新书陆续上架中");
												// 8 is the value of View.GONE.
												listView.setImgVisibility(8);
											} else {
												// 根据展示的分类中的图书总数量来设置页面是否可以有上拉加载的动作
												List<Book> bookList = (List<Book>) response
														.get("bookListInfo");
												// appendBooks skips duplicates, so the field may
												// grow by fewer items than this page holds.
												appendBooks(bookList);
												// Places the next window after the merged list. For
												// example, after a first page of 12 books rowStart
												// becomes 13, so the next request asks for rows 13
												// to 25.
												rowStart = BookListFragment.this.bookList.size() + 1;
												setupAdapter();
												updateFootView(bookList);
											}
										} else {
											showError(response);
										}
									} else {
										showError(response);
									}
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									showError(null);
								}
							}));
		} else {
			hideLoading();
			if (context != null) {
				AppUtils.showToast(context, R.drawable.tips_warning,
						R.string.please_online_fault);
			}
		}
	}

	/**
	 * A page shorter than pageSize is taken as the last one. For example, 7 books against a
	 * pageSize of 12 sets the end-of-list text; 12 books sets "查看更多".
	 */
	private void updateFootView(List<Book> bookList) {
		if (bookList.size()<pageSize) {
			listView.setFootViewText("已经是全部书籍了,新书陆续上架中");
		}else{
			listView.setFootViewText("查看更多");
		}
	}

	/**
	 * Used for null responses, non-"1" codes and Volley errors. It shows the server's "msg" when
	 * there is one, otherwise a generic toast, and it turns pull-up loading off so no further
	 * pages are requested.
	 */
	private void showError(Map<String, Object> response) {
		hideLoading();
		if (null != response && response.get("msg") != null) {
			ToastUtil.showText(context, (String) response.get("msg"));
		} else {
			AppUtils.showToast(context, R.drawable.tips_error,
					R.string.please_date_fault);
		}
		listView.setPullLoadEnable(false);
		listView.stopLoadMore();
	}

	/**
	 * Builds the adapter once, wrapping it in AnimaListAdapter so the list shows the animated
	 * adapter, and attaches the buy callback. Later calls only hand it the current list.
	 */
	private void setupAdapter() {
		if (bookAdapter == null) {
			bookAdapter = new BookListAdapter(context, bookList);
			AnimaBaseAdapter anima = new AnimaListAdapter(bookAdapter);
			anima.setListView(this.listView);
			listView.setAdapter(anima);
			bookAdapter.setBuyListener(itemCallback);
		} else {
			bookAdapter.setBooks(bookList);
		}
		// Lists under 3 books turn pull-up loading off and show the end text. This runs after
		// updateFootView's choice is made in the response handler.
		if (bookList.size()<3) {
			listView.setFootViewText("已经是全部书籍了,新书陆续上架中");
			listView.setPullLoadEnable(false);
		} else {
			listView.setFootViewText("查看更多");
			listView.setPullLoadEnable(true);
		}
		listView.setImgVisibility(View.GONE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions count the list's header rows (its pull-refresh row and the page header).
				position -= listView.getHeaderViewsCount();
				
				if (bookList.get(position) != null) {
					// The clicked row's cover bitmap is stored in the static BitmapHolder.bitmap
					// before the detail screen starts. The cast assumes the cover image holds a
					// BitmapDrawable.
					com.obdera.chinaacc.ebook.shopping.model.BitmapHolder.bitmap = ((BitmapDrawable)((ImageView)view.findViewById(R.id.iv_bookIcn)).getDrawable()).getBitmap();
					openBookDetail(bookList.get(position));
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {
		// After a 2-second delay it requests the next window and stops the load-more indicator.
		// notifyDataSetChanged runs before the asynchronous response arrives; the response then
		// rebinds the list through setupAdapter.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				noMoreShown = true;
				loadBooks(false);
				if (bookAdapter != null) {
					bookAdapter.notifyDataSetChanged();
				}
				listView.stopLoadMore();

			}
		}, 2000);

	}

	

	/**
	 * 书籍详情页的跳转
	 * 
	 * @param book
	 */
	private void openBookDetail(Book book) {
		EventTracker.trackScTsxq(context);
		Intent intent = new Intent(context, BookDetailsActivity.class);
		intent.putExtra("book", book);
		startActivity(intent);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.info("ItemFragment", "onDestory");
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		if (listView != null) {
			// Detaching the adapter lets the list drop its reference to the book data.
			listView.setAdapter(null);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Field childFragmentManager;
		try {
			// Fragment's field "mChildFragmentManager" is set to null by reflection. If access
			// is refused, a RuntimeException is thrown.
			childFragmentManager = Fragment.class
					.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			// Also done in onDetach, so the child manager is reset at both points.
			childFragmentManager.set(this, null);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readArguments();
	}

	@Override
	public void onStart() {
		super.onStart();
		// On a return to the screen the loaded books are rebound and not fetched again; only the
		// first start triggers a network load.
		if (bookAdapter != null) {
			setupAdapter();
		}else{
			loadBooks(true);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}
	/**
	 * Requires an arguments bundle. A missing "count" reads as 0, which leaves out the header and
	 * the listeners in onCreateView.
	 */
	protected void readArguments() {
		Bundle args = getArguments();
		classId = args.getString("classID");
		className = args.getString("className");
        totalCount = args.getInt("count");
        rowStart = 0;
        pageSize = 12;
        bookList = new ArrayList<Book>();
	}

	
	/**
	 * The flag only covers showLoading's synchronous call inside loadBooks(true); the request
	 * itself is still asynchronous, so clearing the flag right away does not affect the response.
	 */
	public void reload() {
		suppressLoading = true;
		loadBooks(true);
		suppressLoading = false;
	}

	/**
	 * contains relies on Book.equals, so books already in the list (for example from overlapping
	 * windows) are not added twice.
	 */
	private void appendBooks(List<Book> books) {
		for (Book book : books) {
			if (!bookList.contains(book)) {
				bookList.add(book);
			}
		}
	}

	boolean suppressLoading = false;
	private LoadingFragment loadingFragment;

	/**
	 * The overlay fragment is added into the given container the first time and only shown
	 * afterwards. commitAllowingStateLoss lets the transaction commit even after the activity's
	 * state is saved.
	 */
	protected void showLoading(int framelayout) {
		if (suppressLoading) {
			return;
		}
		if (!getActivity().isFinishing()) {
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			if (loadingFragment == null) {
				loadingFragment = new LoadingFragment();
				transaction.add(framelayout, loadingFragment);
			} else {
				transaction.show(loadingFragment);
			}
			transaction.commitAllowingStateLoss();
		}

	}

	/**
	 * Returns early when the fragment is no longer attached to an activity, since the child
	 * manager's transaction is only built while attached.
	 */
	protected void hideLoading() {
		if (getActivity() == null) {
			return;
		}
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		transaction.hide(loadingFragment);
		transaction.commitAllowingStateLoss();

	}
	 @Override
	    public void onDetach() {
	        super.onDetach();
	        // Repeats the reflective reset from onDestroyView; a renamed or missing field turns
	        // into a RuntimeException.
	        Field childFragmentManager;
	        try {
	            childFragmentManager = Fragment.class
	                    .getDeclaredField("mChildFragmentManager");
	            childFragmentManager.setAccessible(true);
	            childFragmentManager.set(this, null);
	        } catch (NoSuchFieldException e) {
	            throw new RuntimeException(e);
	        } catch (IllegalAccessException e) {
	            throw new RuntimeException(e);
	        }
	    }
}
