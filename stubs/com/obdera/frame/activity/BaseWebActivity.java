// Stands in for the maker's in-house framework (not shipped with the app): the base class of the
// screens that show one web page under a title bar.
package com.obdera.frame.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.frame.config.ConfigManager;

import java.util.Properties;

/**
 * onCreate sets the title bar and WebView layout, calls addToActivityStack and initWebView, then
 * loads getLoadUrl(). Links the page opens go to onOpenLink; back goes back in the page history
 * first and then calls restoreTitle.
 */
public abstract class BaseWebActivity extends FragmentActivity {

	protected Context context;
	protected WebView webView;
	protected Properties properties;
	private TextView titleText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		properties = ConfigManager.getInstance().getProperties();
		setContentView(R.layout.base_web_activity);
		titleText = (TextView) findViewById(R.id.base_web_title);
		webView = (WebView) findViewById(R.id.base_web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				onOpenLink(view, url);
				return true;
			}
		});
		addToActivityStack();
		initWebView();
		webView.loadUrl(getLoadUrl());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			restoreTitle();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		((BaseApplication) getApplication()).getActivityManager().removeActivity(this);
		super.onDestroy();
	}

	public void setTitleText(String title) {
		titleText.setText(title);
	}

	/** Sets up the WebView before the page loads. */
	public abstract void initWebView();

	/** The address of the page to show. */
	public abstract String getLoadUrl();

	/** A link the page follows; by default it opens in the same view. */
	public void onOpenLink(WebView view, String url) {
		view.loadUrl(url);
	}

	/** Puts back the page's own title after returning from a followed link. */
	protected void restoreTitle() {
	}

	protected void addToActivityStack() {
		((BaseApplication) getApplication()).getActivityManager().addActivity(this);
	}
}
