/*
 * Lists recommended apps, showing the locally cached list first and then refreshing it with a
 * signed network request. loadApps runs on every resume: it shows a loading dialog, fills the list
 * from MoreAppDao when anything is cached, and always sends the request. A non-empty response
 * replaces the list and is written back to the cache on a background thread. A failed request
 * falls back to the cache, or shows an error toast when the cache is empty. The host must be a
 * MainActivity, whose menu toggle the back button calls.
 */
package com.obdera.chinaacc.ebook.app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.adapter.AppRecommendAdapter;
import com.obdera.chinaacc.ebook.app.config.UrlConfig;
import com.obdera.chinaacc.ebook.app.database.MoreAppDao;
import com.obdera.chinaacc.ebook.app.database.MoreAppSyncTask;
import com.obdera.chinaacc.ebook.app.entity.AppInfo;
import com.obdera.chinaacc.ebook.app.request.MoreAppRequest;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.app.util.LoadingDialog;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.DateUtil;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.util.VersionUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecommendAppFragment extends Fragment implements View.OnClickListener {

	private View backButton;

	private ListView listView;
	// 加载中对话框
	private LoadingDialog loadingDialog;
	private List<AppInfo> apps;
	private MainActivity mainActivity;
	// 应用管理的本地缓存
	private MoreAppDao cache;
	private AppRecommendAdapter adapter;

	View rootView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host is any other activity.
		mainActivity = (MainActivity) activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Only prepares the cache and views. Loading waits for onResume, which runs later, so
		// cache and listView both exist by then.
		initCache();
		findViews();
		bindClick();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.activity_app_recmmend, container,
				false);
		return rootView;

	}

	/***
	 * 初始化缓存
	 */
	protected void initCache() {
		cache = new MoreAppDao(mainActivity);
		apps = new ArrayList<AppInfo>();
	}

	/***
	 * 初始化控件
	 */
	protected void findViews() {
		backButton = rootView.findViewById(R.id.head_left);
		backButton.setVisibility(View.VISIBLE);
		TextView titleView = (TextView) rootView.findViewById(R.id.head_title);
		listView = (ListView) rootView.findViewById(R.id.lv_recommend);
		titleView.setVisibility(View.VISIBLE);
		titleView.setText("热门应用");
	}

	/**
	 * 绑定监听器
	 */
	protected void bindClick() {
		backButton.setOnClickListener(this);
	}

	public void loadApps() {
		showLoading();
		// A cache hit fills the list and hides the dialog early, but requestApps still runs, so
		// the list may be rebuilt a second time from the network.
		if (cache.hasApps()) {
			apps = cache.getAllApps();
			updateList();
			hideLoading();
		}
		requestApps();

	}

	/**
	 * 显示list
	 */
	private void updateList() {
		// Without an adapter and with no apps, only a toast appears. Once an adapter exists, a new
		// one is built from apps on every call, even when apps is empty.
		adapter = (AppRecommendAdapter) listView.getAdapter();
		if (adapter == null) {
			if (apps == null || apps.isEmpty()) {
				AppUtils.showToast(mainActivity, R.drawable.tips_error,
						R.string.please_date_fault);
				return;
			} else {
				adapter = new AppRecommendAdapter(mainActivity, apps);
				listView.setAdapter(adapter);
			}
		} else {
			adapter = new AppRecommendAdapter(mainActivity, apps);
			listView.setAdapter(adapter);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_left:
			mainActivity.toggleMenu();
			break;
		default:
			break;
		}
	}

	// 获得软件库的网络数据
	private void requestApps() {
		if (NetworkUtil.isNetworkAvailable(mainActivity)) {
			String version = VersionUtil.getAppKey(mainActivity);
			// The same formatted time goes into both the hash input and the time parameter, so the
			// two values match.
			String times = DateUtil.formatDate(new Date());
			// pkey hashes time, app key and the login personal key concatenated in that order.
			// preTime is sent empty.
			String pkey = HashUtil
					.hash(times + version + AppConfig.getLoginPersonalKey());

			Map<String, String> params = new HashMap<String, String>();
			params.put("pkey", pkey);
			params.put("time", times);
			params.put("appKey", version);
			params.put("preTime", "");
			String url = StringUtil.buildUrl(UrlConfig.MORE_APP_URL,
					params);
			Logger.debug("MoreAppRequest", url);
			// Volley delivers responseListener and errorListener on the main thread, which lets
			// them update the list directly.
			BaseApplication.getInstance().getRequestQueue()
					.add(new MoreAppRequest(url, responseListener, errorListener));
		} else {
			// When offline, whatever list is already shown stays, and the dialog is hidden here
			// because no listener will run.
			hideLoading();
			AppUtils.showToast(mainActivity, R.drawable.tips_warning,
					R.string.please_online_fault);
		}
	}

	Response.Listener<List<AppInfo>> responseListener = new Response.Listener<List<AppInfo>>() {
		@Override
		public void onResponse(List<AppInfo> apps) {
			if (apps != null && apps.size() > 0) {
				// The cache is written off the main thread. A null or empty response leaves both
				// the shown list and the cache unchanged.
				new Thread(new MoreAppSyncTask(mainActivity, apps)).start();
				RecommendAppFragment.this.apps = apps;
				updateList();
			}
			hideLoading();
		}
	};

	Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			if (cache.hasApps()) {
				apps = cache.getAllApps();
				updateList();
			} else {
				AppUtils.showToast(mainActivity, R.drawable.tips_error,
						R.string.mareapp_online_fault);
			}
			hideLoading();
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so returning to this screen always sends another request.
		loadApps();
	}

	private void showLoading() {
		try {
			// The dialog is created lazily once and reused. Any exception from creating or showing
			// it is printed and not propagated.
			if (loadingDialog == null) {
				loadingDialog = new LoadingDialog(mainActivity,
						R.string.data_loading,
						android.R.style.Theme_Translucent_NoTitleBar);
			}
			loadingDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void hideLoading() {
		if (loadingDialog != null)
			loadingDialog.dismiss();
	}

}
