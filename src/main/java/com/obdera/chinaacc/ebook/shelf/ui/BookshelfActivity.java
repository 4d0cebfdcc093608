/*
 * Implements the bookshelf page inside MainActivity: it lists the user's shelf books from the
 * local database, downloads bought books, and checks for errata. The network path is
 * syncBookshelf, then ShelfSyncManager, then onLoaded, then fetchDownloadUrls and
 * requestDownloadPaths, then pathSuccessListener and SaveBooksTask. Each branch of that path ends
 * in loadLocalBooks, which posts message 15 so messageHandler refreshes the adapter and clears the
 * spinners. bookList is shared state: loaders replace it, while the download methods and
 * DownloadReceiver change its items in place so the next refresh shows them. onAttach must supply
 * the MainActivity before onActivityCreated builds the managers, views and receiver.
 */
package com.obdera.chinaacc.ebook.shelf.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.app.util.EventTracker;
import com.obdera.chinaacc.ebook.app.util.LoadingDialog;
import com.obdera.chinaacc.ebook.exam.data.ExamDao;
import com.obdera.chinaacc.ebook.exam.ui.answercard.ConfirmDialogFragment;
import com.obdera.chinaacc.ebook.exam.ui.dialog.ExamCleanDialog;
import com.obdera.chinaacc.ebook.read.data.ReadRecordDao;
import com.obdera.chinaacc.ebook.read.media.PreferenceStore;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.scan.ui.SearchPointActivity;
import com.obdera.chinaacc.ebook.shelf.adapter.BookshelfAdapter;
import com.obdera.chinaacc.ebook.shelf.db.BookShelfDao;
import com.obdera.chinaacc.ebook.shelf.db.ChapterDownloader;
import com.obdera.chinaacc.ebook.shelf.db.ShelfSyncManager;
import com.obdera.chinaacc.ebook.shelf.dialog.BookOptionDialog;
import com.obdera.chinaacc.ebook.shelf.dialog.ErratumDialog;
import com.obdera.chinaacc.ebook.shelf.download.BookDownloadManager;
import com.obdera.chinaacc.ebook.shelf.download.DownloadQueue;
import com.obdera.chinaacc.ebook.shelf.model.Book;
import com.obdera.chinaacc.ebook.shelf.model.BookCategory;
import com.obdera.chinaacc.ebook.shelf.model.BookItem;
import com.obdera.chinaacc.ebook.shelf.model.CloseBookPopup;
import com.obdera.chinaacc.ebook.shelf.network.CorrigendumFetcher;
import com.obdera.chinaacc.ebook.shelf.network.CorrigendumReporter;
import com.obdera.chinaacc.ebook.shopping.db.ShopCartDao;
import com.obdera.chinaacc.ebook.shopping.helper.CartBadgeHelper;
import com.obdera.chinaacc.ebook.shopping.model.BitmapHolder;
import com.obdera.chinaacc.ebook.shopping.model.DownLoadBook;
import com.obdera.chinaacc.ebook.shopping.request2.DownloadPathRequest;
import com.obdera.chinaacc.ebook.shopping.request2.TextRequest;
import com.obdera.chinaacc.ebook.shopping.task.SaveBooksTask;
import com.obdera.chinaacc.ebook.shopping.ui.BookDetailsActivity;
import com.obdera.chinaacc.ebook.shopping.ui.HasSelectedActivity;
import com.obdera.chinaacc.ebook.view.animalistview.AnimaBaseAdapter;
import com.obdera.chinaacc.ebook.view.animalistview.AnimaListAdapter;
import com.obdera.chinaacc.ebook.view.xlist.XListView;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.widget.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A support-library Fragment hosted by MainActivity. It is its own click listener for the floating
 * button and the ShelfSyncManager listener whose onLoaded and onFailed continue a network load.
 */
@SuppressLint("ValidFragment")
public class BookshelfActivity extends Fragment implements View.OnClickListener,
		ShelfSyncManager.SyncListener {
	private RelativeLayout rootLayout;
	private XListView bookListView;
	private BookShelfDao bookDao;
	private BookshelfAdapter bookAdapter;
	/**
	 * Books shown by the adapter. loadLocalBooks and reloadBookList replace the list, and download
	 * state and progress are written into its elements.
	 */
	private List<Book> bookList;
	/**
	 * Entries for the close-book popup, loaded together with bookList by loadLocalBooks.
	 */
	private List<BookCategory> groupList;
	private CloseBookPopup groupPopup;
	private DownloadReceiver downloadReceiver;
	private IntentFilter downloadFilter;
	private ReadRecordDao readRecordManager;
	private BookDownloadManager downloadManager;
	private LoadingDialog loadingDialog;
	private Animation pushAnimation;
	private ErratumDialog updateManager;
	private ShopCartDao shoppingManager;
	private ImageView floatButton;
	/**
	 * Set in onAttach and used as the Context for nearly every dialog, toast, DAO and request
	 * here.
	 */
	MainActivity activity;
	ExamCleanDialog tipDialog;

	/**
	 * @return the downloadManager
	 */
	public BookDownloadManager getDownloadManager() {
		return downloadManager;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException for any other host; later code depends on
		// MainActivity's getCurrentPage and getSlidingMenu.
		this.activity = (MainActivity) activity;
	}

	@Override
	public void onStart() {
		super.onStart();
		// bookDao already exists because onActivityCreated runs before onStart. This first fill
		// uses the unbought shelf books; onResume may then replace the list with the user's full
		// shelf.
		if (isAdded()) {
			reloadBookList();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.info(TAG, "onActivityCreated");
		// A load failure is only printed, leaving pushAnimation null.
		try {
			pushAnimation = AnimationUtils.loadAnimation(this.activity, R.anim.push_bottom_in);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// setupPullRefresh must run after bindViews because it uses bookListView, which bindViews
		// looks up.
		initManagers();
		bindViews();
		setupPullRefresh();
		registerDownloadReceiver();
	}

	View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.info(TAG, "onCreateView");
		// Kept so bindViews can find child views later in onActivityCreated.
		rootView = inflater.inflate(R.layout.my_book_shelf, container, false);
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Runs TipStateTask off the UI thread; onPostExecute then runs on the UI thread and may show
	 * ExamCleanDialog. The empty Void array passed to execute is what doInBackground receives,
	 * which is why its cast to Void[] succeeds.
	 */
	private void checkTipState() {
		new TipStateTask() {
			@Override
			protected void onPostExecute(Object obj) {
				Map<String, Object> result = (Map<String, Object>) obj;
				showTipDialog(result);
			}

			protected void showTipDialog(Map<String, Object> tipState) {
				// Safe to unbox because both branches of computeTipState put SHOULD_SHOW_TIP.
				if ((Boolean) tipState.get("SHOULD_SHOW_TIP")) {
					// Skips creating a second dialog while one is still attached.
					if (tipDialog == null || !tipDialog.isAdded()) {
						// A DialogFragment shown after the host's onSaveInstanceState raises
						// IllegalStateException, so the dialog is skipped while a BaseUiActivity
						// host reports its state saved.
						if (!(getActivity() instanceof BaseUiActivity)
								|| !((BaseUiActivity) getActivity()).stateSaved) {
							tipDialog = new ExamCleanDialog(tipState);
							tipDialog.show(getFragmentManager(), "");
						}
					}
				}
			}
		}.execute(new Void[0]);
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.debug(TAG, "onResume");
		// Loads only when the host reports page 1 as current, or when there is no host reference.
		if (activity == null || activity.getCurrentPage() == 1) {
			loadOnStart();
			// Two seconds later the close-book popup is offered, unless the preference flag says
			// it was already shown or the sliding menu is open. onDestroy removes this runnable if
			// it is still pending.
			messageHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!AppPreferences.getInstance().isShowCloseDialog()) {
						if (!activity.getSlidingMenu().isMenuShowing()) {
							showGroupPopup();
						}
					}
				}
			}, 2000);
			// Created lazily here because action 11 in bookActionListener calls isInCart on it.
			if (shoppingManager == null) {
				shoppingManager = new ShopCartDao(activity);
			}

		}
	}

	private void setupPullRefresh() {
		// A pull passes isRefresh true, so the list's own refresh header is used instead of the
		// loading dialog. onLoadMore stays empty because bindViews disables pull-to-load.
		bookListView.setOnRefreshLoadListener(new XListView.OnRefreshLoadListener() {
			@Override
			public void onRefresh() {
				Logger.debug(TAG, "onRefresh");
				loadBooksFromNet(true);
			}

			@Override
			public void onLoadMore() {

			}
		});
	}

	private void bindViews() {
		rootLayout = (RelativeLayout) rootView.findViewById(R.id.root);
		bookListView = (XListView) rootView.findViewById(R.id.bookshelf_list);
		floatButton = (ImageView) rootView.findViewById(R.id.iv_fbs);
		floatButton.setOnClickListener(this);
		// Only pull-to-refresh is enabled. The floating button gets its click listener but starts
		// hidden.
		bookListView.setPullRefreshEnable(true);
		bookListView.setPullLoadEnable(false);
		bookListView.setFootHintViewVisi(View.GONE);
		bookListView.setImgVisibility(View.GONE);
		floatButton.setVisibility(View.GONE);
	}

	private void initManagers() {
		bookDao = new BookShelfDao(activity);
		bookList = new ArrayList<Book>();
		groupList = new ArrayList<BookCategory>();
		readRecordManager = new ReadRecordDao();
		downloadManager = BookDownloadManager.getInstance(activity);
	}

	/**
	 * A logged-in user with the need-refresh flag set gets a network load. The flag is cleared as
	 * soon as that load starts, so later resumes read the local database. Every other case reads
	 * locally.
	 */
	private void loadOnStart() {
		if (PageExtra.isLoggedIn()) {
			if (PageExtra.isNeedRefresh()) {
				loadBooksFromNet(false);
				PageExtra.setNeedRefresh(false);
			} else {
				loadLocalBooks();
			}
		} else {
			loadLocalBooks();
		}
	}

	/**
	 * isRefresh chooses between the list spinner and the loading dialog. Message 15 ends both,
	 * through stopRefresh and dismissLoading. Without a network it falls back to local data and
	 * shows a toast.
	 */
	private void loadBooksFromNet(boolean isRefresh) {
		Logger.debug(TAG, "fillNet");
		if (NetworkUtil.isNetworkAvailable(activity)) {
			if (isRefresh) {
				bookListView.startRefresh();
			} else {
				showLoading("加载中...");
			}
			// syncBookshelf checks the network again itself.
			syncBookshelf();
		} else {
			loadLocalBooks();
			AppUtils.showToast(activity, R.drawable.tips_warning, R.string.please_online_fault);
		}
	}

	/**
	 * Both lists are read for the current user id. Posting message 15, rather than calling
	 * refreshAdapter directly, runs the adapter update, spinner stop and dialog dismissal on
	 * messageHandler's thread.
	 */
	private void loadLocalBooks() {
		Logger.debug("kwp", "fillData");
		groupList = bookDao.getClosedBookReminders(PageExtra.getUserId());
		bookList = bookDao.getShelfBooks(PageExtra.getUserId());
		messageHandler.sendEmptyMessage(15);
	}

	/**
	 * Uses the unbought-books query, which takes no user id, and refreshes the adapter directly,
	 * without messageHandler.
	 */
	private void reloadBookList() {
		bookList = bookDao.getUnboughtShelfBooks();
		refreshAdapter();
	}

	/**
	 * The first call builds the adapter, wraps it in AnimaListAdapter and attaches it. Later calls
	 * only swap the list. Every refresh that shows at least one book runs the tip check again;
	 * computeTipState limits the dialog to once a day.
	 */
	private void refreshAdapter() {
		if (bookAdapter == null) {
			bookAdapter = new BookshelfAdapter(activity, bookList, this);
			AnimaBaseAdapter animaAdapter = new AnimaListAdapter(bookAdapter);
			animaAdapter.setListView(bookListView);
			bookListView.setAdapter(animaAdapter);
		} else {
			bookAdapter.setBooks(bookList);
		}
		if (!(bookList == null || bookList.size() == 0)) {
			checkTipState();
		}
	}

	/**
	 * bookids arrives from onLoaded ending in a comma, for example "12,56,". The trailing comma is
	 * stripped to give "12,56". An empty string, produced when no bought books were found, falls
	 * back to the local load.
	 */
	private void fetchDownloadUrls(String bookids) {
		Logger.debug(TAG, "bookids :" + bookids);
		if (StringUtil.isEmpty(bookids) || !bookids.endsWith(",")) {
			loadLocalBooks();
		} else {
			String ids = bookids.substring(0, bookids.length() - 1);
			requestDownloadPaths(ids);
		}
	}

	/**
	 * 进入书籍
	 * 
	 * @param book
	 */
	public void onBookClicked(Book book) {
		// The checks run in order: missing book, package item, pre-sale book, then bought books by
		// download state. Unbought books open the reader directly.
		if (book == null) {
			AppUtils.showToast(activity, R.drawable.tips_warning, R.string.book_shelf_book_null);
			Logger.info(TAG, "图书信息获取失败 请重试");
			return;
		}
		// An empty major id or "1" passes; any other value, such as "3", is rejected.
		if (!StringUtil.isEmpty(book.getMajorId()) && !"1".equals(book.getMajorId())) {
			AppUtils.showToast(activity, R.drawable.tips_warning, R.string.book_shelf_click_taocan);
			Logger.info(TAG, "套餐不能进行相关操作");
			return;
		}
		// String.valueOf lets the comparison with "1" work whatever type getOos returns.
		if ("1".equals(String.valueOf(book.getOos()))) {
			AppUtils.showToast(activity, R.drawable.tips_smile, R.string.book_oos_tip);
			Logger.info(TAG, "您好，此书为预售书籍,尚未发布哦, 相关动态请及时关注官网");
			return;
		}
		// Only isBuy equal to 1 counts as bought; any other value takes the unbought branch.
		boolean isBuy = book.getIsBuy() == 1 ? true : false;
		if (book.getDownloadBook() != null && isBuy) {
			if (StringUtil.isEmpty(book.getDownloadBook().getDownLoadPath())) {
				Toast.makeText(activity, "该图书下载地址获取失败, 请重新进入程序尝试下载", Toast.LENGTH_LONG).show();
				Logger.info(TAG, "该图书下载地址获取失败, 请重新进入程序尝试下载");
				return;
			}
			switch (book.getDownloadBook().getLoadState()) {
			case 0://未下载
				Logger.info("BookshelfActivity", "没有下载");
				downloadBook(book, 0);
				return;
			case 1://已下载
				Logger.info("BookshelfActivity", "图书已经下载完成 点击进入阅读界面");
				openReadActivity(book.getBookId(), book.getName(), isBuy);
				return;
			case 2://下载中
				Logger.info("BookshelfActivity", "下载中");
				pauseDownload(book.getBookId());
				AppUtils.showToast(activity, R.drawable.tips_warning, R.string.bookshelf_pause);
				return;
			// State 4 is the value pauseDownload sets, so a tap resumes the book. A state not
			// listed here, such as 3, falls through and the tap does nothing.
			case 4:
				Logger.info("BookshelfActivity", "继续下载");
				downloadBook(book, 4);
				return;
			}
		} else if (book.getDownloadBook() == null && isBuy) {
			Toast.makeText(activity, "该图书下载地址获取失败, 请重新进入程序", Toast.LENGTH_LONG).show();
			Logger.info(TAG, "该图书下载地址失败, 请重新进入程序");
			return;
		} else {
			// Unbought books are not downloaded; the reader opens with isBuy false.
			EventTracker.trackSjSd01(activity);
			openReadActivity(book.getBookId(), book.getName(), isBuy);
		}
	}

	private Book currentBook;
	private Bitmap coverBitmap;

	/**
	 * currentBook is shared by the option dialog and the delete dialog.
	 */
	public void showBookActions(Book book, Bitmap cover) {
		currentBook = book;
		// The cover is kept for action 10, which passes it to the details screen.
		coverBitmap = cover;
		BookOptionDialog dlg = new BookOptionDialog(activity,
				currentBook.getName(), currentBook.getIsBuy());
		dlg.setListener(bookActionListener);
		dlg.show();
	}

	/**
	 * Handles the option dialog's choices: 10 opens details, 11 adds the book to the cart and
	 * opens it, and 12 asks to delete. All three act on currentBook.
	 */
	BookOptionDialog.OptionListener bookActionListener = new BookOptionDialog.OptionListener() {
		@Override
		public void onSelect(int action) {
			if (10 == action) {
				EventTracker.trackScTsxq(activity);
				Intent i = new Intent(activity, BookDetailsActivity.class);
				currentBook.setListNum("1");
				i.putExtra("book", currentBook);
				// The cover bitmap is handed over through the static BitmapHolder field, not as an
				// intent extra.
				BitmapHolder.bitmap = coverBitmap;
				startActivity(i);
			} else if (11 == action) {
				if (1 == currentBook.getIsBuy()) {
					AppUtils.showToast(activity, R.drawable.tips_smile, R.string.book_shoping_success);
				} else {
					if (!PageExtra.isLoggedIn()) {
						AppUtils.showToast(activity, R.drawable.tips_smile, R.string.book_shoping_login);
					} else {
						// The book is added to the cart only if it is not already there, and the
						// cart screen opens either way. This relies on onResume having created
						// shoppingManager.
						if (!shoppingManager.isInCart(currentBook.getBookId())) {
							CartBadgeHelper.saveOrder(activity, currentBook.getBookId(), currentBook.getName(), currentBook.getPrice(), currentBook.getInitPrice(), currentBook.getUrl());
						}
						Intent intent = new Intent(activity, HasSelectedActivity.class);
						startActivity(intent);
					}
				}
			} else if (12 == action) {
				showDeleteDialog();
			}
		}
	};

	/**
	 * state is 0 (start) or 4 (resume), passed from onBookClicked. bookId is copied to a final
	 * local so the dialog listener can use it.
	 */
	private void downloadBook(Book book, final int state) {
		final String bookId = book.getBookId();
		boolean useWifi = NetworkUtil.isWifi(getContext());
		// Off WiFi, and only for a book whose DownloadBook has a sub-book, the user must confirm
		// with the left button. The right button and cancelling do nothing.
		if (!useWifi && book.getDownloadBook().getSubBook() != null) {
			ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
			confirmDialog.setTitle("温馨提示", 0);
			confirmDialog.setContent("当前为非WiFi环境下，是否继续下载？", 0);
			confirmDialog.setLeftButton("确定", 0);
			confirmDialog.setRightButton("取消", 0);
			confirmDialog
					.setListener(new ConfirmDialogFragment.ConfirmListener() {
						@Override
						public void onCancel() {
						}

						@Override
						public void onLeftClick() {
							if (state == 0) {
								Logger.info("BookshelfActivity", "没有下载");
								startDownload(bookId);
							} else if (state == 4) {
								Logger.info("BookshelfActivity", "继续下载");
								resumeDownload(bookId);
							}
						}

						@Override
						public void onRightClick() {
						}
					});
			confirmDialog.show(getFragmentManager(), "checkNoWfifDownDialog");
		} else {
			if (state == 0) {
				Logger.info("BookshelfActivity", "没有下载");
				startDownload(book.getBookId());
			} else if (state == 4) {
				Logger.info("BookshelfActivity", "继续下载");
				resumeDownload(book.getBookId());
			}
		}
	}

	/**
	 * 打开阅读界面
	 */
	public void openReadActivity(String bookId, String bookName, boolean isBuy) {
		Intent intent = new Intent(activity, ReadActivity.class);
		intent.putExtra("bookId", bookId);
		intent.putExtra("isBuy", isBuy);
		intent.putExtra("bookName", bookName);
		startActivity(intent);
		// The shelf time is updated after the reader is started.
		bookDao.refreshShelfTime(bookId);
	}

	/**
	 * 删除书籍对话框
	 */
	protected void showDeleteDialog() {
		ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
		confirmDialog.setTitle("删除提示", 0);
		confirmDialog.setContent("删除后 书籍相关的高亮等数据也会被清除 确定删除吗？", 0);
		confirmDialog.setLeftButton("确定", 0);
		confirmDialog.setRightButton("取消", 0);
		confirmDialog
				.setListener(new ConfirmDialogFragment.ConfirmListener() {
					@Override
					public void onCancel() {
					}
					@Override
					public void onLeftClick() {
						// The DB row is hidden (visible 0) and any download is paused
						// synchronously, so the loadLocalBooks call below no longer lists the
						// book. File and record cleanup runs on a background thread after this
						// method returns.
						showNonCancelableLoading("请稍候...");
						if (currentBook.getDownloadBook() != null) {
							pauseDownload(currentBook.getBookId());
						}
						bookDao.setShelfVisible(PageExtra.getUserId(), currentBook.getBookId(), 0);
						final Book book = currentBook;
						// Deletes the downloaded files, resets the download record, then calls
						// deleteBookData, which starts another thread for reading data and files.
						new Thread(new Runnable() {
							@Override
							public void run() {
								downloadManager.deleteBook(book.getDownloadBook());
								bookDao.resetDownload(book.getBookId());
								deleteBookData(book);
							}
						}).start();
						// hideLoading runs immediately after, so the dialog covers only the
						// synchronous steps above, not the background cleanup.
						loadLocalBooks();
						hideLoading();
					}

					@Override
					public void onRightClick() {
					}


				});

		confirmDialog.show(getFragmentManager(), "sureDeleteDialog");
	}

	/**
	 * A raw AsyncTask whose result is the Map from computeTipState; checkTipState subclasses it to
	 * show the dialog.
	 */
	public class TipStateTask extends AsyncTask {
		@Override
		@SuppressLint("SimpleDateFormat")
		protected Object doInBackground(Object[] params) {
			return computeTipState((Void[]) params);
		}

		@SuppressLint("SimpleDateFormat")
		protected Map<String, Object> computeTipState(Void... params) {
			// The mistake tables are queried only when lastShowTime differs from today's
			// yyyy-MM-dd string and a user id is set. Otherwise the map holds only
			// SHOULD_SHOW_TIP=false.
			Map<String, Object> result = new HashMap<String, Object>();
			String lastShowTime = AppPreferences.getInstance()
					.getLastShowTime();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			boolean isEqual = lastShowTime.equals(sdf.format(new Date()));
			String uid = PageExtra.getUserId();
			if (!isEqual && !"".equals(uid)) {
				ExamDao dao = new ExamDao();
				// totalSum counts all mistake records for the user; newSum counts those matching
				// the latest creation time.
				String newCreateTime = dao.getLatestMisCreateTime(uid);
				int totalSum = dao.countRecords("QZ_MEMBER_MIS_QUES", uid,
						null);
				int newSum = dao.countRecords("QZ_MEMBER_MIS_QUES", uid,
						newCreateTime);
				String newCreateDate = newCreateTime;
				// The first ten characters are the yyyy-MM-dd part of a timestamp in that format.
				// A null or shorter value is kept as it is, so it never equals today's date.
				if (newCreateTime != null && newCreateTime.length() >= 10) {
					newCreateDate = newCreateTime.substring(0, 10);
				}
				boolean shouldShow = false;
				if (totalSum != 0 || newSum != 0)
					shouldShow = true;
				// 最近一条记录的日期是当天时不弹出
				if (sdf.format(new Date()).equals(newCreateDate))
					shouldShow = false;
				// The whole map goes to ExamCleanDialog. Only SHOULD_SHOW_TIP is present in both
				// branches.
				result.put("SHOULD_SHOW_TIP", shouldShow);
				result.put("ERROR_SUM", totalSum);
				result.put("LAST_ERROR_SUM", newSum);
				result.put("LAST_SHOW_DATE", newCreateDate);
			} else {
				result.put("SHOULD_SHOW_TIP", false);
			}

			return result;
		}
	}

	/**
	 * Does nothing when there are no groups. The popup is built once and reused, and a call while
	 * it is already showing returns early.
	 */
	private void showGroupPopup() {
		if (groupList == null || groupList.size() <= 0) {
			return;
		}
		if (groupPopup == null) {
			groupPopup = new CloseBookPopup(activity, groupList,
					PageExtra.getUserId());
			groupPopup.setFocusable(true);
			// A background drawable is set so PopupWindow can dismiss itself on outside touches.
			groupPopup.setBackgroundDrawable(new BitmapDrawable());
			groupPopup.setOutsideTouchable(true);
		} else if (groupPopup.isShowing()) {
			return;
		}
		// 81 = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL
		groupPopup.showAtLocation(rootLayout, 81, 0, 0);
		// Sets the preference that onResume checks before offering the popup again.
		AppPreferences.getInstance().markCloseDialogShown();
	}

	/**
	 * The manager gets messageHandler and this fragment as listener; its outcome returns through
	 * onLoaded or onFailed.
	 */
	private void syncBookshelf() {
		if (NetworkUtil.isNetworkAvailable(activity)) {
			ShelfSyncManager syncManager = new ShelfSyncManager(activity,
					"BookshelfActivity", messageHandler);
			syncManager.setListener(this);
			syncManager.requestBookOrder();
		} else {
			AppUtils.showToast(activity, R.drawable.tips_warning, R.string.please_online_fault);
		}
	}

	/**
	 * A non-empty list is saved for the current user by SaveBooksTask on a new thread, which is
	 * given messageHandler to post back. An empty or null list shows local data.
	 */
	Response.Listener<List<DownLoadBook>> pathSuccessListener = new Response.Listener<List<DownLoadBook>>() {
		@Override
		public void onResponse(List<DownLoadBook> books) {
			Logger.debug("pathSuccessListener", "pathSuccessListener");
			if (books != null && books.size() > 0) {
				Logger.info("pathSuccessListener", "list.size = " + books.size());
				new Thread(new SaveBooksTask(activity, messageHandler, books, PageExtra.getUserId())).start();
			} else {
				loadLocalBooks();
			}
		}
	};

	/**
	 * On a failed path request, shows an error toast and then the local data.
	 */
	Response.ErrorListener pathErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Logger.debug("BookshelfActivity", "pathErrorListener");
			AppUtils.showToast(activity, R.drawable.tips_error, R.string.book_download_fault);
			loadLocalBooks();
		}
	};

	/**
	 * Bound to the thread that creates the fragment. 30 runs the erratum report
	 * (syncBookshelfMenu), 15 refreshes the list and clears both loading indicators, and 1 shows
	 * the offline toast.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 30:
				syncBookshelfMenu();
				break;
			case 15:
				refreshAdapter();
				bookListView.stopRefresh();
				dismissLoading();
				break;
			case 1:
				AppUtils.showToast(activity, R.drawable.tips_warning, R.string.please_online_fault);
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Shares loadingDialog with showNonCancelableLoading. Whichever call creates it first fixes
	 * its text and cancelability, and later calls only show it again.
	 */
	public void showLoading(String msg) {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(activity, msg, android.R.style.Theme_Translucent_NoTitleBar);
		}
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}

	public void dismissLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * The filter is built once. A duplicate or invalid registration's IllegalArgumentException is
	 * ignored. The receiver is registered on the host activity and removed in onDestroy.
	 */
	private void registerDownloadReceiver() {
		if (downloadReceiver == null) {
			downloadReceiver = new DownloadReceiver();
			downloadFilter = new IntentFilter();
			downloadFilter.addAction("com.obdera.frame.downloadUpdate");
		}
		try {
			this.activity.registerReceiver(downloadReceiver, downloadFilter);
		} catch (IllegalArgumentException e) {
		}
	}

	/**
	 * Sets the state on every book with a matching id. A book without a DownloadBook throws
	 * NullPointerException, which the catch prints, and later matches are then skipped.
	 */
	private void updateBookState(String bookid, int loadState) {
		try {
			if (!StringUtil.isEmpty(bookid) && bookList != null && bookList.isEmpty() == false) {
				for (Book book : bookList) {
					if (bookid.equals(book.getBookId())) {
						book.getDownloadBook().setLoadState(loadState);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the byte counts from a progress broadcast in the matching book's DownloadBook. No
	 * refresh message is sent.
	 */
	private void updateBookProgress(String bookid, int loadState, int downSize, int fileSize) {
		try {
			if (!StringUtil.isEmpty(bookid) && bookList != null && bookList.isEmpty() == false) {
				for (Book book : bookList) {
					if (bookid.equals(book.getBookId())) {
						book.getDownloadBook().setDownLoadSize(downSize);
						book.getDownloadBook().setFileSize(fileSize);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 开始下载
	 */
	private void startDownload(String bookId) {
		// Online, each matching book is marked 2 (downloading) and passed to the manager, and
		// message 15 is sent once after the loop. Offline, the toast goes through runOnUiThread,
		// so a caller off the UI thread still shows it.
		if (NetworkUtil.isNetworkAvailable(activity)) {
			if (bookList != null && bookList.isEmpty() == false) {
				for (Book book : bookList) {
					if (bookId != null && bookId.equals(book.getBookId())) {
						book.getDownloadBook().setLoadState(2);
						downloadManager.resumeDownload("", book.getDownloadBook(), 0);
					}
				}
				messageHandler.sendEmptyMessage(15);
			}
		} else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AppUtils.showToast(activity, R.drawable.tips_warning, R.string.please_online_fault);
				}
			});
		}
	}

	/**
	 * Marks the book 4 (paused) and cancels its transfer. Offline, nothing changes and only the
	 * toast is shown.
	 */
	private void pauseDownload(String bookId) {
		if (NetworkUtil.isNetworkAvailable(activity)) {
			if (bookList != null && bookList.isEmpty() == false) {
				for (Book book : bookList) {
					if (bookId != null && bookId.equals(book.getBookId())) {
						book.getDownloadBook().setLoadState(4);
						downloadManager.cancelDownload("",
								book.getDownloadBook());
						messageHandler.sendEmptyMessage(15);
					}
				}
			}
		} else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AppUtils.showToast(activity, R.drawable.tips_warning, R.string.please_online_fault);
				}
			});
		}
	}

	private void resumeDownload(String bookId) {
		if (NetworkUtil.isNetworkAvailable(activity)) {
			if (bookList != null && bookList.isEmpty() == false) {
				for (Book book : bookList) {
					if (bookId != null && bookId.equals(book.getBookId())) {
						book.getDownloadBook().setLoadState(2);
						downloadManager.startDownloadChecked("",
								book.getDownloadBook(), 0);
					}
				}
				messageHandler.sendEmptyMessage(15);
			}
		} else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AppUtils.showToast(activity, R.drawable.tips_warning, R.string.please_online_fault);
				}
			});
		}
	}

	/**
	 * Every id the manager lists as downloading becomes paused (4). The receiver's cmd 0 branch
	 * clears that id set only after this has read it.
	 */
	private void markPausedDownloads() {
		for (String id : downloadManager.getDownloadingIds()) {
			updateBookState(id, 4);
		}
		messageHandler.sendEmptyMessage(15);
	}

	/**
	 * Besides returning the match, this resets its state to 0. It returns null when the id is
	 * empty or not found.
	 */
	private DownLoadBook findBookInfoById(String bookid) {
		if (!StringUtil.isEmpty(bookid) && bookList.isEmpty() == false) {
			for (Book book : bookList) {
				if (bookid.equals(book.getBookId())) {
					book.getDownloadBook().setLoadState(0);
					return book.getDownloadBook();
				}
			}
		}
		return null;
	}

	private void deleteBookData() {
		deleteBookData(currentBook);
	}

	/**
	 * The Book is passed in, not read from currentBook when the thread runs. This clears read
	 * records, deletes the book files and nulls the preference stored under bookId plus userId;
	 * for example, book "12" and user "u1" use the key "12u1".
	 */
	private void deleteBookData(final Book book) {
		new Thread() {
			@Override
			public void run() {
				// The book is captured when the delete is confirmed, so a later showBookActions
				// call does not change which book is cleared.
				readRecordManager.deleteAllUserData(PageExtra.getUserId(), book.getBookId());
				AppUtils.deleteBookFiles(book);
				PreferenceStore.getInstance().putString(
						book.getBookId() + PageExtra.getUserId(), null);
			}
		}.start();
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.info(TAG, "onPause");
		if (activity.getCurrentPage() == 1) {

		} else {

		}
	}

	/**
	 * Only the floating button is handled; it opens SearchPointActivity.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_fbs:
			EventTracker.trackSjFbs(activity);
			Intent intent = new Intent(activity, SearchPointActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Logger.info(TAG, "onStop");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.info(TAG, "onDestroy");
		AppUtils.unregisterQuietly(activity, downloadReceiver);
		// Removing every pending message and callback also drops the delayed popup runnable from
		// onResume.
		messageHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Builds a comma-terminated id list of bought books only. For example, books 12 (bought), 34
	 * (not bought) and 56 (bought) give "12,56,". A null or empty buylist goes straight to local
	 * data.
	 */
	@Override
	public void onLoaded(List<Book> buylist, List<Book> shelflist) {
		if (buylist != null && buylist.size() > 0) {
			StringBuilder bookids = new StringBuilder();
			for (Book book : buylist) {
				if (1 == book.getIsBuy()) {
					bookids.append(book.getBookId()).append(",");
				}
				Logger.warn("BookShelfTag", "book " + book.getBookId() + " url = " + book.getUrl());
			}
			fetchDownloadUrls(bookids.toString());
		} else {
			loadLocalBooks();
		}
	}

	/**
	 * A failed sync shows an error toast and falls back to local data.
	 */
	@Override
	public void onFailed(String errorMsg) {
		AppUtils.showToast(activity, R.drawable.tips_error, R.string.book_info_error);
		loadLocalBooks();
	}

	/**
	 * pkey is HashUtil.digest of uid + ids + time + personal key. time, uid and the ids are sent
	 * in plain form alongside it. DownloadPathRequest turns the response into the DownLoadBook
	 * list, which goes to pathSuccessListener, or to pathErrorListener on failure.
	 */
	private void requestDownloadPaths(String bookids) {
		if (NetworkUtil.isNetworkAvailable(activity)) {
			String uid = PageExtra.getUserId();
			String time = DateUtils.formatDateTime(new Date());
			String baseStr = uid + bookids + time + AppConfig.getPersonalKey();
			String pkey = HashUtil.digest(baseStr);
			Map<String, String> map = new HashMap<String, String>();
			map.put("pkey", pkey);
			map.put("time", time);
			map.put("uid", uid);
			map.put("ebookIDs", bookids);
			String url = AppConfig.getMemberApi() + AppConstants.DOWNLOAD_PATH_URL_PATH;
			url = StringUtil.buildUrl(url, map);
			Logger.info("DownLoadPathRequest", "url = " + url);
			DownloadPathRequest request = new DownloadPathRequest(url,
					pathSuccessListener, pathErrorListener);
			BaseApplication.getInstance().getRequestQueue().add(request);
		} else {
			AppUtils.showToast(activity, R.drawable.tips_warning, R.string.please_online_fault);
		}
	}

	/**
	 * An instance field, not static, used as the log tag throughout.
	 */
	String TAG = "BookshelfActivity";

	public class DownloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing cmd extra defaults to -1, so such an intent takes the failure branch.
			int cmd = intent.getIntExtra("cmd", -1);
			String bookid = intent.getStringExtra("bookid");// 图书id
			int percent = intent.getIntExtra("percent", 0);// 进度
			int fileSize = intent.getIntExtra("size", 0);// 文件大小
			int curSize = intent.getIntExtra("downloadSize", 0);// 当前下载大小
			switch (cmd) {
			case -1:
				Logger.debug(TAG, "DownloadBroadcastCMDConstants::下载失败");
				try {
					// The manager's current queue item is cancelled. If no bytes arrived (curSize
					// 0), the book returns to not downloaded in memory and in the DB. Any partial
					// size, such as 2048, leaves it paused (4) so a tap resumes it.
					downloadManager.cancelDownload("",
							DownloadQueue.getCurrentBook());
					if (curSize == 0) {
						updateBookState(bookid, 0);
						bookDao.resetDownload(bookid);
					} else {
						updateBookState(bookid, 4);
					}
					downloadManager.removeDownloadingId(bookid);
					messageHandler.sendEmptyMessage(15);
					AppUtils.showToast(context, R.drawable.tips_error, R.string.service_error);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// Marks the in-progress books as paused, then clears the id set; reversing the order
			// would leave nothing to mark.
			case 0:
				markPausedDownloads();
				downloadManager.clearDownloadingIds();
				break;
			case 5:
				Logger.debug(getClass().getSimpleName(), "下载进度：：" + percent);
				// Progress updates the adapter row and the model's sizes without message 15, so
				// each tick avoids a full list refresh.
				bookAdapter.updateProgress(bookid, percent);
				updateBookProgress(bookid, 2, curSize, fileSize);
				break;
			case 6:
				Logger.debug(TAG, "DownloadBroadcastCMDConstants::解压中");
				break;
			case 7:
				Logger.debug(TAG, "DownloadBroadcastCMDConstants::文件解压失败");
				// After a failed unpack, the book's files and DB record are reset so the next tap
				// starts a fresh download (state 0).
				updateBookState(bookid, 0);
				downloadManager.deleteBook(findBookInfoById(bookid));
				bookDao.resetDownload(bookid);
				downloadManager.removeDownloadingId(bookid);
				messageHandler.sendEmptyMessage(15);
				break;
			case 8:
				// On completion the erratum time is set to now and the book becomes 1, so the next
				// tap opens the reader.
				Logger.debug(TAG, "DownloadBroadcastCMDConstants::下载完成");
				downloadManager.removeDownloadingId(bookid);
				bookDao.setErratumTime(bookid, DateUtils.currentDateTime());
				updateBookState(bookid, 1);
				messageHandler.sendEmptyMessage(15);
				break;
			}
		}
	}

	/**
	 * Needs both bookId and key. The loading dialog stays up until keyListener runs. The
	 * ErratumDialog is built before the fetch so the callback can fill and show it.
	 */
	public void checkErratum(String bookId, String bookName, String bookUrl, String key) {
		if (!StringUtil.isEmpty(bookId) && !StringUtil.isEmpty(key)) {
			showNonCancelableLoading("正在加载, 请稍候");
			updateManager = new ErratumDialog(activity, bookId, bookName, bookUrl);
			updateManager.setListener(updateListener);
			new CorrigendumFetcher(activity, bookId, key, keyListener).fetch();
		} else {
			AppUtils.showToast(activity, R.drawable.tips_error, R.string.book_shelf_erratum_abnormal);
		}
	}

	public void showNonCancelableLoading(String msg) {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(activity, msg, android.R.style.Theme_Translucent_NoTitleBar);
			loadingDialog.setCancelable(false);
		}
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}

	public void hideLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	CorrigendumFetcher.Callback keyListener = new CorrigendumFetcher.Callback() {

		@Override
		public void onResult(String status, String msg, List<BookItem> list) {
			// Only status "2" shows the erratum dialog with the fetched list. Any other status is
			// just logged, and the loading dialog is hidden in both cases.
			if ("2".equals(status)) {
				Logger.debug("kwp", "获取到了数据");
				updateManager.setBooks(list);
				updateManager.show();
			} else {
				Logger.debug("kwp", msg);
			}
			hideLoading();
		}
	};

	ErratumDialog.ErratumListener updateListener = new ErratumDialog.ErratumListener() {
		@Override
		public void onChoose(String status, String bookid) {
			// 下载勘误
			if ("1".equals(status)) {
				Logger.debug("kwp", "点击立即更新");
				showNonCancelableLoading("正在为您下载勘误，请稍后。");
				// Status "1" means the user chose to update. The pending erratum items come from
				// the local DB, and an empty or null result stops with an error.
				List<BookItem> failedItems = bookDao.getErratums(PageExtra.getUserId(), bookid);
				if (failedItems == null || failedItems.isEmpty()) {
					hideLoading();
					AppUtils.showToast(activity, R.drawable.tips_error, R.string.book_shelf_erratum_abnormal);
					return;
				}
				requestErratumKey(bookid, failedItems);
			} else {
				Logger.debug("kwp", "点击取消更新");
			}
		}
	};

	ChapterDownloader.ResultListener erratumListener = new ChapterDownloader.ResultListener() {
		@Override
		public void onResult(String status, String msg, String bookid) {
			hideLoading();
			if ("1".equals(status)) {
				AppUtils.showToast(activity, R.drawable.tips_smile, R.string.book_shelf_erratum_success);
				// On success the erratum time is taken from preferences, the book's erratum flag
				// is set to "0" and its pending rows are removed, so the reload no longer marks an
				// update.
				bookDao.setErratumTime(bookid, AppPreferences.getInstance().getBookShelfErratum());
				bookDao.setErratum(bookid, "0");
				bookDao.deleteErratum(PageExtra.getUserId(), bookid);
				loadLocalBooks();
			} else {
				AppUtils.showToast(activity, R.drawable.tips_error, R.string.book_shelf_erratum_error);
			}
		}
	};

	/**
	 * Reports the downloaded erratum times when there are any. Every outcome ends in
	 * loadLocalBooks, with a toast when the status is not "1".
	 */
	public void syncBookshelfMenu() {
		Map<String, String> list = bookDao.getDownloadedErratumTimes(PageExtra.getUserId());
		if (list == null || list.isEmpty()) {
			loadLocalBooks();
			return;
		}
		CorrigendumReporter reporter = new CorrigendumReporter(activity, list, new CorrigendumReporter.Callback() {
			@Override
			public void onResult(String status, String msg) {
				if (!"1".equals(status)) {
					ToastUtil.show(activity, msg);
				} else {
					Logger.debug("kwp", msg);
				}
				loadLocalBooks();
			}
		});
		reporter.submit();
	}


	private void requestErratumKey(final String bookid, final List<BookItem> books) {
		final String time = DateUtils.formatDateTime(new Date());
		String base = bookid + time + AppConfig.getPersonalKey();
		// Unlike the download-path signature, this MD5 covers bookid + time + personal key,
		// without the uid.
		String pkey = HashUtil.md5(base);
		Map<String, String> map = new HashMap<String, String>();
		map.put("pkey", pkey);
		map.put("time", time);
		map.put("ebookid", bookid);
		map.put("uid", PageExtra.getUserId());
		String url = AppConfig.getMemberApi() + AppConstants.ERRATUM_KEY_PATH;
		url = StringUtil.buildUrl(url, map);
		BaseApplication.getInstance().getRequestQueue().add(new TextRequest(url, new Response.Listener<String>() {
			@Override
			public void onResponse(String obj) {
				String result = obj;
				boolean started = false;
				// The contains("code") test skips JSON parsing for responses that plainly lack the
				// field.
				if (StringUtil.isNotEmpty(result) && result.contains("code")) {
					try {
						JSONObject jsObject = new JSONObject(result);
						String code = jsObject.getString("code");
						if ("1".equals(code)) {
							String key = jsObject.getString("key");
							if (key == null || "".equals(key)) {
								hideLoading();
								AppUtils.showToast(activity, R.drawable.tips_error, R.string.book_shelf_erratum_error);
								return;
							}
							// Only the first four and last four characters of the key are used.
							// For example, "abcdefghij" gives "abcdghij". A key shorter than four
							// characters throws here, and the catch below handles it.
							String k = key.substring(0, 4)
									+ key.substring(key.length() - 4,
											key.length());
							Logger.debug("kwp", "获取到了key");
							// The listener is set before start() so the result reaches
							// erratumListener, which hides the loading dialog.
							ChapterDownloader downloader = new ChapterDownloader(bookid, k);
							downloader.setListener(erratumListener);
							downloader.downloadChapters(books);
							downloader.start();
							started = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// started stays false for a non-"1" code, a missing field, a parse error or a
				// short key. Each of these hides the dialog and shows the same error.
				if (!started) {
					hideLoading();
					AppUtils.showToast(activity, R.drawable.tips_error, R.string.book_shelf_erratum_error);
				}
			}
		}, new Response.ErrorListener() {
			// A transport failure is logged, with a second log if reading the error itself throws,
			// before the loading dialog is hidden and the error shown.
			@Override
			public void onErrorResponse(VolleyError error) {
				if (error != null) {
					try {
						Logger.info("BookKeyRequest", error.getMessage() + " --- " + error.getClass().toString());
					} catch (Exception e) {
						Logger.info("BookKeyRequest", "ex = " + e.getMessage());
					}
				}
				Logger.warn("勘误", "-----获取密钥--失败!!!-----");
				hideLoading();
				AppUtils.showToast(activity, R.drawable.tips_error, R.string.book_shelf_erratum_error);
			}
		}));
	}
}
