/*
 * Shows search results for one keyword in an XListView with paging. The constructor enables
 * pull-to-load only when the first page has at least four points. Each load-more requests rows
 * that start right after those already held. Successful pages are appended into the shared data
 * object, and the adapter is refreshed. A short page, a no-data reply or a total other than 1
 * turns further loading off, and the loading dialog shown before each request is dismissed on
 * every reply.
 */
package com.obdera.chinaacc.ebook.scan.view;

import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.util.LoadingDialog;
import com.obdera.chinaacc.ebook.scan.adapter.SearchPointAdapter;
import com.obdera.chinaacc.ebook.scan.callback.ScanCallback;
import com.obdera.chinaacc.ebook.scan.model.ScanResult;
import com.obdera.chinaacc.ebook.scan.request.ScanCourseRequest;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.view.xlist.XListView;
import com.obdera.frame.util.NetworkUtil;

public class SearchPointResultView {

	private Context context;
	private XListView listView;
	private SearchPointAdapter adapter;
	private View contentView;
	private ScanResult data;
	private String keyword;
	private ScanCourseRequest searchTask;
	LoadingDialog loadingDialog;

	public View getContentView() {
		return contentView;
	}

	public SearchPointResultView(Context context, ScanResult data, String keyword) {
		this.context = context;
		this.data = data;
		this.keyword = keyword;
		initViews();
		bindListeners();
		updateAdapter();
	}

	private void initViews() {
		contentView = LayoutInflater.from(context).inflate(R.layout.view_search_point_result, null);
		listView = (XListView) contentView.findViewById(R.id.search_point_result_listView);
	}

	private void bindListeners() {
		// With fewer than four points, for example 3, pull-to-load starts disabled.
		if (data.getPoints().size() < 4) {
			listView.setPullLoadEnable(false);
		} else {
			listView.setPullLoadEnable(true);
		}
		listView.setOnRefreshLoadListener(new XListView.OnRefreshLoadListener() {

			@Override
			public void onRefresh() {
			}

			@Override
			public void onLoadMore() {
				loadMore();
			}
		});
	}

	private void updateAdapter() {
		// An adapter is only set when there is at least one point, so an empty first page leaves
		// the list without one.
		if (data != null && data.getPoints() != null && data.getPoints().size() >= 1) {
			if (adapter == null) {
				adapter = new SearchPointAdapter(context, data);
				listView.setAdapter(adapter);
			} else {
				adapter.setData(data);
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void loadMore() {
		if (!NetworkUtil.isNetworkAvailable(context)) {
			AppUtils.showToast(context, R.drawable.tips_warning, R.string.please_online_fault);
			// Stopping the footer's loading state when offline lets the user pull again later.
			listView.stopLoadMore();
			return;
		}

		showLoading();

		if (searchTask == null) {
			// The request object is created once and reused for every page.
			searchTask = new ScanCourseRequest(messageHandler);
		}
		// The next page starts one row past the points already held: with 10 points, it requests
		// from row 11.
		searchTask.setPointAndRow(keyword, data.getPoints().size() + 1);
		searchTask.requestCoursePoints();
	}

	private ScanCallback messageHandler = new ScanCallback() {

		@Override
		public void onMessage(Message msg) {
			// The dialog and the footer are reset for every code, so an error does not leave them
			// spinning.
			hideLoading();
			listView.stopLoadMore();
			switch (msg.what) {
			case -2:
				Toast.makeText(context, "请求网络异常！", Toast.LENGTH_SHORT).show();
				break;
			case -1:
				listView.setPullLoadEnable(false);
				Toast.makeText(context, "没有最新数据！", Toast.LENGTH_SHORT).show();
				break;
			case 0:
				ScanResult result = (ScanResult) msg.obj;
				// Only a total of 1 appends the page. Points and items are added to the same data
				// object the adapter was built from.
				if (result.getTotal() == 1) {
					data.getPoints().addAll(result.getPoints());
					data.getItems().addAll(result.getItems());
					// A page with fewer than four points, for example 2, ends paging.
					if (result.getPoints().size() < 4) {
						listView.setPullLoadEnable(false);
					}
					updateAdapter();
				} else {
					listView.setPullLoadEnable(false);
				}
				break;
			default:
				break;
			}
		}
	};

	private void showLoading() {
		// The dialog is created on first use and reused for later loads.
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(context, R.string.data_loading,
					android.R.style.Theme_Translucent_NoTitleBar);
		}
		loadingDialog.show();
	}

	private void hideLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}
}
