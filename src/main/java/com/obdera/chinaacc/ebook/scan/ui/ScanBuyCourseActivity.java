/*
 * Shows a purchase or course-selection web page in a ScanBuyCourseWebView, with the address and
 * header title taken from the launching Intent's "url" and "title" extras. The base activity's
 * hooks fill the fields before they are used: initData reads the extras, initViews binds the
 * header and web view, and loadData picks how to load. The title doubles as a mode switch. One
 * value loads the address directly in the web view, while the other fetches it through the shared
 * Volley queue and hands the text body to the web view. The back key steps through web history
 * before leaving.
 */
package com.obdera.chinaacc.ebook.scan.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.scan.view.ScanBuyCourseWebView;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;

/**
 * 购买课程
 */
public class ScanBuyCourseActivity extends AppBaseActivity {
	/**
	 * Address from the launching Intent; null when the extra is absent.
	 */
	private String url;
	private ScanBuyCourseWebView webView;
	private TextView titleView;
	private RelativeLayout headLayout;
	private ImageView backButton;
	private String title;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_scan_buy_course);

	}

	@Override
	protected void initData() {
		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		title = intent.getStringExtra("title");
	}

	@Override
	protected void initViews() {
		webView = (ScanBuyCourseWebView) findViewById(R.id.buy_course_webView);
		titleView = (TextView) findViewById(R.id.head_title);
		backButton = (ImageView) findViewById(R.id.head_left_iv);
		headLayout = (RelativeLayout) findViewById(R.id.head_layout);

		setupHeader();
	}

	@Override
	protected void initListeners() {
	}

	@Override
	protected void loadData() {

		// Only these two exact titles load anything, so any other or null title leaves the web
		// view blank. The constant is compared first so a null title yields false rather than an
		// exception.
		if ("选课中心".equals(title)) {
			webView.loadUrl(url);
		} else if ("购买课程".equals(title)) {
			loadCourseData();
		}

	}

	@Override
	protected void release() {
	}

	private void setupHeader() {
		Resources res = getResources();
		headLayout.setBackgroundColor(res.getColor(R.color.common_blue));
		titleView.setText(title);
		titleView.setTextColor(res.getColor(R.color.white));
		backButton.setBackgroundColor(getResources().getColor(R.color.transparent));
		backButton.setOnClickListener(this);
		backButton.setVisibility(View.VISIBLE);
		backButton.setImageResource(R.drawable.scan_title_left_back_selector);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.head_left_iv:
			this.finish();
			break;
		}
	}

	/**
	 * Fetches the address as a string and gives the body to the web view. An empty or null body is
	 * ignored and a failure is only logged, so the page stays blank. Without a connection a
	 * warning toast replaces the request.
	 */
	private void loadCourseData() {
		if (NetworkUtil.isConnected(this)) {
			StringRequest stringRequest = new StringRequest(url, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					if (StringUtil.isNotEmpty(response)) {
						webView.loadContent(response);
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if (error != null) {
						Logger.log("getData", "error = " + error.getMessage());
					}
				}
			});
			BaseApplication.getInstance().getRequestQueue().add(stringRequest);
		} else {
			AppUtils.showToast(this, R.drawable.tips_warning, R.string.please_online_fault);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key while the web view has history, so back first pages through it and
		// closes the screen only from its first page.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
