/*
 * Opens a web page in a WebView through a signed URL built from the uid and username passed in the
 * intent, and lets the page close the activity through a JavaScript bridge. The page calls close
 * on the object named exam, which sends message 1 to closeHandler so that finish runs on the main
 * thread. Every link is loaded inside the same WebView instead of being handed off.
 */
package com.obdera.chinaacc.ebook.app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obdera.chinaacc.ebook.R;
import com.obdera.frame.analysis.AnalysisConfig;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.DateUtil;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.util.VersionUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("SetJavaScriptEnabled")
public class UserWarningWebActivity extends Activity {
	private Context context;
	private WebView webView;
	private final int initialFlag = 1;
	private String warningUrl = "http://member.site.example/mobilewap/wap/moniexam/login/logWarning.shtm";

	// 用userId拼接的第一个参数
	private String userId = "";
	// 摸捏考试用户名
	private String userName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exam_web);
		context = this;

		// initWebView must run first because initWebClients attaches clients to the webView it
		// finds.
		initWebView();
		initWebClients();
		initViews();

		// Both extras must be read before buildWarningUrl. A missing extra yields null, which
		// string concatenation turns into the text "null" in the hash input.
		userId = getIntent().getStringExtra("uid");
		userName = getIntent().getStringExtra("username");

		webView.loadUrl(buildWarningUrl());
	}

	/**
	 * 构造请求的URL
	 * 
	 * @return URLString
	 */
	@SuppressLint("SimpleDateFormat")
	private String buildWarningUrl() {
		Map<String, String> params = new HashMap<String, String>();

		String time = DateUtil.formatDate(new Date());

		String platformSource = "1";

		params.put("platformSource", platformSource);
		String appKey = VersionUtil.getVersionName(context);
		// pkey hashes userId, platformSource, version name, time and a fixed key concatenated in
		// that order. The same time and version are sent as plain parameters next to it.
		params.put("pkey", HashUtil.hash(userId + platformSource + appKey + time
				+ "YOUR_PKEY_SECRET"));
		// 时间
		params.put("time", time);
		// 版本号
		params.put("version", appKey);
		// 当前用户UID
		params.put("uid", userId);
		// 当前用户名
		params.put("userName", userName);

		// The base address comes from AnalysisConfig.WARNING_URL, with the parameters appended by
		// StringUtil.buildUrl.
		String url = StringUtil.buildUrl(AnalysisConfig.WARNING_URL, params);
		Logger.info("WebActivity", url);
		return url;
	}

	/**
	 * 初始化WebView
	 */
	private void initWebView() {
		webView = (WebView) findViewById(R.id.exam_web_webview);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		webView.getSettings().setJavaScriptEnabled(true);
		ExamJsInterface jsInterface = new ExamJsInterface();
		// JavaScript on the page reaches this object under the name exam. WebView calls its
		// methods on a background thread, which is why close goes through a Handler.
		webView.addJavascriptInterface(jsInterface, "exam");
	}

	/**
	 * 初始化webview的client
	 */
	private void initWebClients() {
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				ExamJsInterface jsInterface = new ExamJsInterface();
				webView.addJavascriptInterface(jsInterface, "exam");
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			// 加载进度回调
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
			}

		});
		// This call replaces the WebViewClient set above, so LinkWebViewClient is the one that
		// handles navigation.
		webView.setWebViewClient(new LinkWebViewClient());
	}

	private void initViews() {
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	// 关闭当前页面的监听器
	@SuppressLint("HandlerLeak")
	private Handler closeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 关闭当前页面
			case 1:
				finish();
				break;
			default:
				break;
			}
		}
	};

	class ExamJsInterface {
		/**
		 * 关闭当前页面
		 */
		@JavascriptInterface
		public void close() {
			closeHandler.sendEmptyMessage(1);
		}
	}

	class LinkWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Returning true after loading the URL here keeps every navigation inside this
			// WebView.
			view.loadUrl(url);
			return true;
		}
	}
}
