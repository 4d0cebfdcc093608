/*
 * Shows a web page whose address and heading come from the intent extras "Url" and "Title".
 * titleView and backButton must already have been assigned by initViews when super.onCreate
 * returns, because they are used immediately afterwards. Links tapped in the page load in the same
 * WebView while a LoadingDialog is shown, and onPageFinished dismisses it. A progress bar with a
 * maximum of 100 follows WebChromeClient progress and is hidden at 100 or when the page finishes.
 */
package com.obdera.chinaacc.ebook.jpush;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.util.LoadingDialog;
import com.obdera.frame.activity.BaseActivity;

public class WebActivity extends BaseActivity {
	private ImageView backButton;
	private WebView webView;
	private ProgressBar progressBar;
	private TextView titleView;

	LoadingDialog loadingDialog;

	@Override
	//当程序第一次被创建的时候回被调用
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent != null) {
			String title = intent.getStringExtra("Title");
			// A missing extra is shown as the text "null", because it is concatenated with an
			// empty string.
			titleView.setText(""+title);
		} else{
			titleView.setText("");
		}
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackClicked();
			}
		});

		//进度条
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		//进度条最大值
		progressBar.setMax(100);

		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				showLoading();
				Log.v("jpush", "web is loading");
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Both indicators are hidden here, because the dialog is opened only for in-page
				// navigation and not for the first load.
				view.setVisibility(View.VISIBLE);
				super.onPageFinished(view, url);
				Log.v("jpush", "web has loaded");
				hideLoading();
				progressBar.setVisibility(View.GONE);
			}

		});

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Progress runs from 0 to 100. At 100 the bar is hidden instead of being filled.
				if(newProgress == 100){
					//隐藏进度条
					progressBar.setVisibility(View.GONE);
				} else{
					progressBar.setProgress(newProgress);
				}
				Log.v("jpush", "web url is loading progress is " + newProgress);
			}

		});

		Intent intent1 = getIntent();
		if (intent1 != null) {
			String webUrl = intent1.getStringExtra("Url");
			//加载网址
			webView.loadUrl(webUrl);
			Log.v("jpush", "web url is " + webUrl);
		}

	}

	/**
	 * The back button closes this screen.
	 */
	public void onBackClicked() {
		finish();
	}

	/**
	 * These hooks are overrides required by BaseActivity and are left empty.
	 */
	@Override
	protected void initData() {
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_web);
	}

	@Override
	protected void initListeners() {
	}

	@Override
	protected void loadData() {
	}

	@Override
	protected void release() {
	}

	@Override
	protected void onRefresh() {
	}

	/**
	 * Must run before the title and back-button code in onCreate, which dereferences both fields.
	 */
	protected void initViews() {
		titleView = (TextView) findViewById(R.id.head_title);
		backButton= (ImageView) findViewById(R.id.head_left);
	}

	private void showLoading() {
		// The dialog is created once and reused. hideLoading does nothing if it was never created.
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this, "加载中...",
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
