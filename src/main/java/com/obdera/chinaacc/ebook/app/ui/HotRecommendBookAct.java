/*
 * Shows recommended books and lets the user pick some for the shelf before moving on to the main
 * shelf screen. loadData marks this screen as shown in preferences, then asks a ShelfSyncManager
 * for books. Its onLoaded or onFailed callback, registered on this activity, either fills the list
 * or reports the error. The bottom button runs a BookSyncTask on a new thread with the selected
 * books, and the shared handler opens the shelf when a what-6 message arrives while that sync is
 * pending.
 */
package com.obdera.chinaacc.ebook.app.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.adapter.HotRecommendAdapter;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.database.BookSyncTask;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.app.util.EventTracker;
import com.obdera.chinaacc.ebook.app.util.LoadingDialog;
import com.obdera.chinaacc.ebook.shelf.db.ShelfSyncManager;
import com.obdera.chinaacc.ebook.shelf.model.Book;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.ViewUtil;

import java.util.List;
import java.util.Map;

public class HotRecommendBookAct extends AppBaseActivity implements ShelfSyncManager.SyncListener {

	private RelativeLayout titleLayout;
	private ImageView backImage;
	private TextView titleView;
	private Button rightButton;
	private Button bottomButton;
	private RelativeLayout bottomLayout;
	private ListView listView;
	private List<Book> books;
	/**
	 * This is true only between startBookSync launching a sync and the handler reacting to it, so
	 * the handler ignores what-6 messages it did not ask for.
	 */
	private boolean loadingBooks;
	HotRecommendAdapter bookAdapter;
	LoadingDialog loadingDialog2;

	@Override
	protected void initLayout() {
		super.initLayout();
		setContentView(R.layout.act_hot_recommend_book);
	}

	@Override
	protected void initData() {
		super.initData();
	}

	@Override
	protected void initViews() {
		titleLayout = (RelativeLayout) findViewById(R.id.hot_recomm_title);
		backImage = (ImageView) titleLayout
				.findViewById(R.id.recomm_book_head_left);
		backImage.setVisibility(View.VISIBLE);
		titleView = (TextView) titleLayout
				.findViewById(R.id.recomm_book_head_title);
		rightButton = (Button) titleLayout
				.findViewById(R.id.recomm_book_head_right);
		listView = (ListView) findViewById(R.id.listview_recommend_books);
		bottomButton = (Button) findViewById(R.id.btn_recomm_book_bottom);
		bottomLayout = (RelativeLayout) findViewById(R.id.rl_recomm_book_bottom);
		ViewUtil.expandTouchArea(backImage, 50, 50, 50, 50);
		backImage.setOnClickListener(this);
		titleView.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		bottomButton.setOnClickListener(this);
		bottomLayout.setOnClickListener(this);
	}

	/**
	 * Builds the adapter on first use and afterwards only hands it the new list, so startBookSync
	 * reads the user's choices from that same adapter.
	 */
	private void updateBookList() {
		if (bookAdapter == null) {
			bookAdapter = (HotRecommendAdapter) listView.getAdapter();
			bookAdapter = new HotRecommendAdapter(context, books);
			listView.setAdapter(bookAdapter);
		} else {
			bookAdapter.setBooks(books);
		}
	}

	@Override
	protected void loadData() {
		super.loadData();
		// The flag is set before the request, so even a failed load counts as this screen having
		// been shown; LeadMajorActivity reads it to choose the target after login.
		AppPreferences.getInstance().setHasShowHotRecomm(true);
		loadRecommendBooks();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.recomm_book_head_left:
			// 返回
			EventTracker.trackTjsjTg01(context);
			finish();
			break;
		case R.id.recomm_book_head_right:
			// 进入书架
			goToShelf();
			break;
		case R.id.btn_recomm_book_bottom:
		case R.id.rl_recomm_book_bottom:
			// 下一步
			EventTracker.trackTjsjXl01(context);
			startBookSync();
			break;
		default:
			break;
		}
	}

	/**
	 * The dialog is built once with the first hint and then reused, so a later hint only matters
	 * if no dialog exists yet.
	 */
	private void showLoading(String hint) {
		if (loadingDialog2 == null) {
			loadingDialog2 = new LoadingDialog(this, hint,
					android.R.style.Theme_Translucent_NoTitleBar);
		}
		if (!isFinishing()) {
			loadingDialog2.show();
		}
	}

	private void dismissLoading() {
		if (loadingDialog2 != null) {
			loadingDialog2.dismiss();
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 6:
				// Checking and clearing the flag means only the first matching message after a
				// user-started sync opens the shelf; a later one, e.g. from the sync started in
				// categoryListener, is ignored.
				if (loadingBooks) {
					loadingBooks = false;
					dismissLoading();
					goToShelf();
				}
				break;
			default:
				break;
			}
		};
	};

	private void loadRecommendBooks() {
		showLoading("正在获取图书...");
		// When offline, no request is made, so the dialog closes at once and a warning toast
		// appears instead of a list.
		if (NetworkUtil.isNetworkAvailable(context)) {
			ShelfSyncManager manager = new ShelfSyncManager(context,
					"LeadMajorActivity", handler);
			manager.setListener(this);
			manager.requestBookOrder();
		} else {
			dismissLoading();
			AppUtils.showToast(context, R.drawable.tips_warning,
					R.string.please_online_fault);
		}
	}

	@Override
	public void onLoaded(List<Book> libBooks, List<Book> hotBooks) {
		dismissLoading();
		if (hotBooks != null && hotBooks.size() > 0) {
			books = hotBooks;
			updateBookList();
		} else {
			Toast.makeText(context, "该科目无推荐书籍", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onFailed(String message) {
		dismissLoading();
		AppUtils.showToast(context, R.drawable.tips_error,
				R.string.please_date_fault);
	}

	private void startBookSync() {
		if (bookAdapter != null) {
			// Narrows the list to the checked books; if no list was ever shown, the adapter is
			// null and books keeps its old value, which is null unless a response set it.
			books = bookAdapter.getSelectedBooks();
		}
		// With nothing to sync, the app goes straight to the shelf and the handler path is
		// skipped.
		if (books == null || books.size() == 0) {
			goToShelf();
			return;
		}
		loadingBooks = true;
		showLoading("请稍候..");
		Thread bookSync = new Thread(new BookSyncTask(context, handler, books,
				PageExtra.getUserId(), "LeadMajorActivity", false));
		bookSync.start();
	}

	/**
	 * Splits the response map by key: books under "0" are synced in the background with the last
	 * flag true, and books under "1" replace the shown list; a missing or empty entry is skipped.
	 */
	Response.Listener<Map<String, List<Book>>> categoryListener = new Response.Listener<Map<String, List<Book>>>() {
		@Override
		public void onResponse(Map<String, List<Book>> data) {
			List<Book> shelfBooks = data.get("0");
			
			List<Book> newBooks = data.get("1");
			if (shelfBooks != null && shelfBooks.size() > 0) {
				new Thread(new BookSyncTask(context, handler,
						shelfBooks, PageExtra.getUserId(), "LeadMajorActivity",
						true)).start();
			}
			if (newBooks != null && newBooks.size() > 0) {
				books = newBooks;
				updateBookList();
			}
		}
	};

	Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			dismissLoading();
			AppUtils.showToast(context, R.drawable.tips_error,
					R.string.please_date_fault);
		}
	};
	
	/**
	 * Finishing removes this screen from the back stack, so it is not reached again by going back
	 * from the shelf.
	 */
	private void goToShelf() {
		Intent intent = new Intent(context, MainActivity.class);
		startActivity(intent);
		this.finish();
	}
}
