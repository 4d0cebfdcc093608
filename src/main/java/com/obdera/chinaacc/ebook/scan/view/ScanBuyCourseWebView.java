/*
 * A WebView that loads a bundled blank HTML page and then pushes course content into it through
 * the page's setContent JavaScript function. init enables JavaScript, turns off the cache,
 * registers an empty bridge object under "demo", and installs a chrome client that confirms every
 * alert and cancels every confirm without showing a dialog. The page-finished callback sets the
 * initialized flag. loadContent rewrites the content and either calls setContent at once or leaves
 * it to the handler, which retries until the flag is set.
 */
package com.obdera.chinaacc.ebook.scan.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obdera.frame.codec.Encoder;

/**
 * 显示购课内容的WebView
 */
public class ScanBuyCourseWebView extends WebView {

	WebSettings settings;// 浏览器设置
	private JsBridge jsBridge;// js调用内容
	private final String blankUrl = "file:///android_asset/buy_course_blank.html";
	/**
	 * The flag starts false and nothing in this class sets it back to false once a page has
	 * finished.
	 */
	private boolean initialized = false;// 是否初始化的标记
	private Context context;
	private String content;

	public ScanBuyCourseWebView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public ScanBuyCourseWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public ScanBuyCourseWebView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	public boolean isInit() {
		return this.initialized;
	}

	public void setInit(boolean state) {
		this.initialized = state;
	}

	public void init() {
		setBackgroundColor(0);
		setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		settings = getSettings();
		// 打开JavaScript支持
		settings.setJavaScriptEnabled(true);
		// 不使用缓存
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setSaveFormData(false);
		settings.setSavePassword(false);
		settings.setSupportZoom(true);
		// 设置WebChromeClient类对Alert进行监听
		setWebChromeClient(new CourseChromeClient());
		jsBridge = new JsBridge();
		// 加载JS内容对象到webview中
		this.addJavascriptInterface(jsBridge, "demo");
		// 加载页面
		loadUrl(blankUrl);

		WebViewClient tempClient = new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// This runs for any page that finishes loading, not only the blank page.
				setInit(true);
			}
		};
		// 设置WebViewClient类
		setWebViewClient(tempClient);
	}

	final class JsBridge {
	}

	final class CourseChromeClient extends WebChromeClient {

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			result.confirm();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				JsResult result) {
			result.cancel();
			return true;
		}
	}

	public void loadContent(String content) {
		// Every ".." in the content is replaced with an absolute base address, so relative paths
		// become absolute before loading. A null content throws here.
		this.content = content.replace("..", "http://m.publisher.example/dzsbook");
		if (isInit()) {
			loadUrl("javascript:setContent('" + Encoder.encode(this.content) + "')");
		} else {
			// If the page has not finished, a retry runs every 100 ms until it has. The handler
			// sends whatever content holds then, so the latest call wins.
			handler.sendEmptyMessageDelayed(0, 100l);
		}
	}

	/**
	 * 判断SIM卡是否可用
	 * 
	 * @return SIM卡就绪返回true，否则返回false
	 */
	public boolean isCanUseSim() {
		boolean res = false;
		try {
			TelephonyManager mgr = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Any exception, such as a missing telephony service, is printed and yields false.
			res = TelephonyManager.SIM_STATE_READY == mgr.getSimState();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * A Handler made without a Looper argument binds to the creating thread's looper, so this view
	 * must be built on a thread that has one, normally the UI thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (isInit()) {
				loadUrl("javascript:setContent('" + Encoder.encode(content) + "')");
			} else {
				// There is no retry limit, so if no page ever finishes, a message keeps being
				// posted every 100 ms.
				sendEmptyMessageDelayed(0, 100l);
			}
		};
	};

}
