/*
 * Shows a pull-to-refresh list of recommended books for a keyword and opens the book detail screen
 * when a row is tapped. setKeyword stores the keyword and calls loadBooks. loadBooks sends a
 * RecommBooksRequest only when the network is available and no request object is held. The
 * callback hides the loading dialog and ends refresh and load-more. It then either toasts an error
 * or passes the page to showBooks. onRefresh and onLoadMore clear the held request so a new one
 * can be sent. getView returns the inflated root for the host to place.
 */
package com.obdera.chinaacc.ebook.scan.view;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.app.util.EventTracker;
import com.obdera.chinaacc.ebook.app.util.LoadingDialog;
import com.obdera.chinaacc.ebook.scan.adapter.RecommendBookAdapter;
import com.obdera.chinaacc.ebook.scan.callback.ScanCallback;
import com.obdera.chinaacc.ebook.scan.model.ScanShelfItem;
import com.obdera.chinaacc.ebook.scan.request.RecommBooksRequest;
import com.obdera.chinaacc.ebook.shopping.ui.BookDetailsActivity;
import com.obdera.chinaacc.ebook.view.xlist.XListView;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;

import java.util.ArrayList;

public class RecommendBooksView implements com.obdera.chinaacc.ebook.view.xlist.XListView.OnRefreshLoadListener {

	private View rootView;
	RecommendBookAdapter adapter;
	private String keyword;
	/**
	 * pageIndex is the first row requested, and it is sent together with pageIndex + pageSize as
	 * the second bound.
	 */
	private int pageIndex = 1;
	private int pageSize = 9;
	private XListView listView;
	private RecommBooksRequest loader;
	LoadingDialog loadingDialog;
	ArrayList<ScanShelfItem> books;
	private Context context;
	
	public RecommendBooksView() {
		initView();
	}

	public RecommendBooksView(Context context) {
		this.context = context;
		initView();
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
		loadBooks();
	}

	private void initView() {
		rootView = LayoutInflater.from(context).inflate(R.layout.scan_recommand_books, null);
		listView = (XListView) rootView.findViewById(R.id.scan_recomm_lv_book);
		listView.setOnRefreshLoadListener(this);
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 统计查看图书详情事件
				EventTracker.trackScTsxq(context);
				Intent intent = new Intent(context, BookDetailsActivity.class);
				// List positions are one ahead of the books list, so position 1 opens books[0].
				intent.putExtra("book", books.get(position - 1));
				context.startActivity(intent);
			}
		});
	}

	public View getView() {
		return rootView;
	}

	/**
	 * 查询
	 */
	private void loadBooks() {
		if (NetworkUtil.isNetworkAvailable(context)) {
			// The held loader acts as a busy flag. While it is non-null, calls send nothing, and
			// the callback does not clear it. Only onRefresh and onLoadMore set it back to null.
			if (loader == null) {
				showLoading();
				loader = new RecommBooksRequest(context,
						keyword, String.valueOf(pageIndex), String.valueOf(pageIndex + pageSize), callback);
				loader.request();
			}
		} else {
			// Without a network, any open dialog is closed and a warning toast is shown instead of
			// a request.
			hideLoading();
			AppUtils.showToast(context, R.drawable.tips_warning,
					R.string.please_online_fault);
		}
	}

	private ScanCallback callback = new ScanCallback() {

		@Override
		public void onMessage(Message msg) {
			hideLoading();
			listView.stopRefresh();
			listView.stopLoadMore();
			switch (msg.what) {
			// Codes handled: -2 shows a network-failure toast, -1 shows a toast only when obj is a
			// non-empty string, and 0 carries a page of books. Any other code only stops the
			// dialog and the spinners.
			case -2:
				Toast.makeText(context, "请求网络异常！", Toast.LENGTH_SHORT)
						.show();
				break;
			case -1:
				if (!StringUtil.isEmpty((String) msg.obj)) {
					Toast.makeText(context, "该知识点暂时无关联的电子书", Toast.LENGTH_SHORT)
							.show();
				}
				break;
			case 0:
				// The first page replaces the list, a further page (pageIndex past 1) is appended.
				ArrayList<ScanShelfItem> page = (ArrayList<ScanShelfItem>) msg.obj;
				if (pageIndex > 1 && books != null) {
					books.addAll(page);
				} else {
					books = page;
				}
				showBooks(page.size());
				break;
			}
		}
	};

	private void showBooks(int pageCount) {

		// Load-more stays on only while full pages (rows pageIndex to pageIndex + pageSize) arrive.
		// pageIndex then moves past the page, from 1 to 11.
		listView.setPullLoadEnable(pageCount > pageSize);// 可加载
		if (pageCount > pageSize) {
			pageIndex += pageSize + 1;
		}
		// The adapter is created once, from the first list. Later loads hand the current books
		// list to setBooks, which covers both the replaced and the appended case.
		if (adapter == null) {
			adapter = new RecommendBookAdapter(books, context);
			listView.setAdapter(adapter);
		} else {
			adapter.setBooks(books);
		}
	}

	@Override
	public void onRefresh() {
		loader = null;
		pageIndex = 1;
		loadBooks();
	}

	@Override
	public void onLoadMore() {
		// Unlike refresh, load-more keeps pageIndex, which showBooks has already moved past the
		// last full page.
		loader = null;
		loadBooks();
	}

	/** 显示加载等待对话框 **/
	private void showLoading() {
		// The dialog is built on first use and reused for every later load.
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(context, R.string.data_loading,
					android.R.style.Theme_Translucent_NoTitleBar);
		}
		loadingDialog.show();
	}

	/** 关闭加载等待对话框 **/
	private void hideLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

}
