/*
 * Shows the current user's purchased shelf books in a list, or an empty-state panel when there are
 * none. On activity creation it creates the DAO, registers a refresh broadcast receiver, binds
 * views and listeners, and then loads the books from the database on the calling thread while a
 * progress dialog is shown. removeBook and addBook change a book's shelf visibility flag and
 * reload the list. The receiver queries again on a background thread and posts the result to the
 * main thread only when the count has grown. The host must be a MainActivity, which supplies the
 * context and the menu toggle.
 */
package com.obdera.chinaacc.ebook.app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.adapter.ShelfBookAdapter;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.read.data.ReadRecordDao;
import com.obdera.chinaacc.ebook.shelf.db.BookShelfDao;
import com.obdera.chinaacc.ebook.shelf.download.BookDownloadManager;
import com.obdera.chinaacc.ebook.shelf.model.Book;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.chinaacc.ebook.view.LoadErrLayout;
import com.obdera.core.log.LogUtil;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.widget.DialogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 已经购买的书籍
 * 
 * 
 */
@SuppressLint("ValidFragment")
public class PurchasedBooksFragment extends Fragment {

	// 返回按钮
	private ImageView backButton;

	// 标题【已经购买】
	private TextView titleView;

	// 已经购买的List
	private ListView bookListView;

	// 加载失败和无数据的提示
	private LoadErrLayout loadErrLayout;

	// 加载进度对话框
	private ProgressDialog loadingDialog;

	// 数据库的Dao
	private BookShelfDao bookDao;

	// 已经购买的书籍
	private List<Book> purchasedBooks = new ArrayList<Book>();

	/**
	 * Bound to the looper of the thread that builds the fragment, so runnables posted from the
	 * receiver's worker thread run there and can touch views.
	 */
	private Handler handler = new Handler();

	// 广播接收器
	private RefreshReceiver refreshReceiver;

	MainActivity mainActivity;

	ShelfBookAdapter bookAdapter;

	String logTag = "AlreadyBuyBooksActivity";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host is any other activity; every later use of
		// mainActivity depends on this cast.
		mainActivity = (MainActivity) activity;
	}

	@Override
	public void onStart() {
		super.onStart();
		LogUtil.info(logTag, "onStart");
	}

	View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(
				R.layout.shopping_purchased_book_page_list, container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// The order matters: initComponents needs mainActivity from onAttach, findViews needs
		// rootView from onCreateView, bindListeners needs the found views, and refresh needs the
		// list and empty-state views.
		initComponents();
		findViews();
		bindListeners();

		refresh();
	}

	public void refresh() {
		loadPurchasedBooks();
	}

	/**
	 * 绑定监听器
	 */
	protected void bindListeners() {

		// The empty-state find button starts MainActivity again with two integer extras that
		// MainActivity reads.
		loadErrLayout.getFindView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mainActivity, MainActivity.class);
				intent.putExtra("target_name", 1);
				intent.putExtra("1", 1);
				PurchasedBooksFragment.this.startActivity(intent);
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainActivity.toggleMenu();

			}
		});
	}

	/**
	 * 初始化各种组件
	 */
	protected void initComponents() {
		bookDao = new BookShelfDao(mainActivity);
		// Replaces the list made at field initialisation, so each new view starts with an empty
		// list.
		purchasedBooks = new ArrayList<Book>();
		refreshReceiver = new RefreshReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.obdera.chinaacc.ebook.refreshAlreadyBuyBooks");
		// Registered on the host activity rather than the fragment; onDestroy unregisters it
		// through getActivity.
		getActivity()
				.registerReceiver(refreshReceiver, filter);
	}

	/***
	 * 根据序号来查找View组件
	 */
	protected void findViews() {
		backButton = (ImageView) rootView.findViewById(R.id.head_left);
		titleView = (TextView) rootView.findViewById(R.id.head_title);
		titleView.setText("已购图书");
		bookListView = (ListView) rootView
				.findViewById(R.id.lv_purchased_book_list);
		loadErrLayout = (LoadErrLayout) rootView
				.findViewById(R.id.LoadErrLayout);
	}

	/**
	 * 加载已经购买的图书
	 */
	private void loadPurchasedBooks() {
		// The query that follows runs synchronously, so updateView cancels this dialog before
		// loadPurchasedBooks returns.
		showProgress("获取信息中，请稍候...");
		queryBooks();
	}

	/**
	 * 查询已经购买的图书
	 */
	private void queryBooks() {
		// Replaces the list reference, so the adapter is handed the new list in showList rather
		// than seeing it by sharing.
		purchasedBooks = bookDao.getPurchasedShelfBooks(PageExtra.getUserId());
		updateView();
	}

	/**
	 * 更新界面
	 */
	private void updateView() {
		dismissProgress();
		// Null on the first load, which makes showList create the adapter; later loads reuse the
		// one already attached.
		bookAdapter = (ShelfBookAdapter) bookListView.getAdapter();
		// A null or empty result shows the empty-state panel and leaves any existing adapter
		// untouched.
		if (purchasedBooks == null || purchasedBooks.isEmpty()) {

			bookListView.setVisibility(View.GONE);
			loadErrLayout.setVisibility(View.VISIBLE);
			loadErrLayout.setMessages(getResources().getString(
					R.string.shopping_purchased_book_nobook),
					getResources().getString(
							R.string.shopping_purchased_book_nobook_info));
			loadErrLayout.setFindVisible(true);
			loadErrLayout.setLoadImage(R.drawable.shelf_no_ebook);
			return;
		}
		showList();
	}

	/***
	 * 显示list
	 */
	private void showList() {
		bookListView.setVisibility(View.VISIBLE);
		loadErrLayout.setVisibility(View.GONE);
		if (bookAdapter == null) {
			bookAdapter = new ShelfBookAdapter(mainActivity, PageExtra
					.getUserId(), purchasedBooks, this);
			bookListView.setAdapter(bookAdapter);
		} else {
			bookAdapter.setBooks(purchasedBooks);
		}

	}

	// 长时间加载的弹出框
	private void showProgress(String text) {
		// A new dialog is built on every call, and the field keeps only the latest one for
		// dismissProgress.
		loadingDialog = DialogUtil
				.createProgressDialog(mainActivity, text);
		loadingDialog.show();
	}

	// 取消长时间加载的弹出框
	private void dismissProgress() {
		if (loadingDialog != null) {
			loadingDialog.cancel();
		}
	}

	/**
	 * 移除书籍
	 * 
	 * @param bookId
	 *            书籍ID
	 */
	public void removeBook(String bookId) {
		// Flag 0 hides the book from the shelf. The list is queried again at once, and only then
		// is its download paused.
		bookDao.setShelfVisible(PageExtra.getUserId(), bookId, 0);
		queryBooks();
		// 停止下载
		BookDownloadManager.getInstance(mainActivity).pauseDownload(bookId);
	}

	/**
	 * 添加书籍到书架
	 * 
	 * @param bookId
	 *            书籍ID
	 */
	public void addBook(String bookId) {
		// Flag 1 puts the book back on the shelf. Its download state is reset and its saved
		// reading position deleted, so it behaves like a fresh book.
		bookDao.setShelfVisible(PageExtra.getUserId(), bookId, 1);
		queryBooks();
		// 重置下载的状态
		new BookShelfDao(mainActivity).resetDownload(bookId);
		new ReadRecordDao().deleteReadPosition(PageExtra.getUserId(), bookId);
	}

	/**
	 * 刷新界面
	 * 
	 * 
	 */
	class RefreshReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// The action is compared case-insensitively with the one registered in initComponents.
			// Other actions are ignored.
			if (StringUtil.isNotEmpty(action)
					&& action.equalsIgnoreCase("com.obdera.chinaacc.ebook.refreshAlreadyBuyBooks"))
				new Thread(new Runnable() {
					@Override
					public synchronized void run() {
						final List<Book> newBooks = bookDao.getPurchasedShelfBooks(PageExtra
								.getUserId());
						// The view refreshes only when the count grows. For example, 3 shown and 4
						// from the database triggers an update, while 4 shown and 3 returned does
						// nothing.
						if (newBooks != null
								&& newBooks.size() > purchasedBooks.size()) {
							// 界面只能在主线程中更新
							handler.post(new Runnable() {
								@Override
								public void run() {
									// Mutates the existing list on the main thread, so the adapter
									// that may hold this same list sees the new contents before
									// updateView runs.
									purchasedBooks.clear();
									purchasedBooks.addAll(newBooks);
									updateView();
								}
							});
						}
					}
				}).start();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		LogUtil.info(logTag, "onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		LogUtil.info(logTag, "onStop");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtil.info(logTag, "onDestroy");
		// Drops any runnable the receiver has already posted so that no view update runs after
		// destruction.
		handler.removeCallbacksAndMessages(null);
		if (refreshReceiver != null) {
			getActivity().unregisterReceiver(refreshReceiver);
		}
	}

}
