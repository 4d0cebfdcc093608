/*
 * Shows a web page of services bundled with a book. initData reads "bookID" from the intent, shows
 * a loading dialog and sends a signed request for the service URL. The Volley callbacks set the
 * what code of the shared message field: 1 for success, 0 for a code other than "1" or a request
 * error, 2 for bad JSON, and 3 from parseServiceList when the list is empty. The handler then
 * dismisses the dialog and either loads serviceUrl into the WebView or shows the empty layout.
 * parseServiceList has to run after what is set to 1, because it can only overwrite that value.
 */
package com.obdera.chinaacc.ebook.shopping.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.view.LoadErrLayout;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 随书赠送服务页面
 */
public class FollowingBookServiceAct extends AppBaseActivity {
	private WebView webView;
	private String serviceUrl;
	private View contentView;
	private LoadErrLayout emptyLayout;
	private String bookId;
	private final String logTag = "FollowingBookServiceAct";
	/**
	 * Built fresh for each request and shared by both callbacks and parseServiceList, which sets
	 * its what code.
	 */
	private Message message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initData() {
		super.initData();
		readBookIdFromIntent();
		showLoadingDialog("正在加载");
		requestServiceUrl();
	}

	private void readBookIdFromIntent() {
		bookId = getIntent().getStringExtra("bookID");
	}

	@Override
	protected void initLayout() {
		super.initLayout();
		setContentView(R.layout.activity_following_book_service);
	}

	@Override
	protected void initViews() {
		((TextView) findViewById(R.id.head_title)).setText("随书赠送服务");
		findViewById(R.id.head_left).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		contentView = findViewById(R.id.ll_following_service_content);
		emptyLayout = (LoadErrLayout) findViewById(R.id.ll_have_no_data);
		emptyLayout.setFindVisible(false);

		webView = (WebView) findViewById(R.id.wv_following_service);
		// LOAD_NO_CACHE makes the WebView fetch the service page from the network each time.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	}

	/**
	 * 请求随书赠送服务信息的URL
	 */
	public void requestServiceUrl() {
		
		if (NetworkUtil.isNetworkAvailable(this)) {
			String pv = PageExtra.getVersionName();
			String laseTime = DateUtils.formatDateTime(new Date());
			// The hash covers uid, bookId, the platform "1", the version and the time string in
			// that order; "1" is also sent as "platformSource". This uses HashUtil.hash, while the
			// card screen uses encode.
			String pkey = HashUtil.hash(PageExtra.getUserId() + bookId + "1" + pv + laseTime + AppConfig.getPersonalKey());
			Map<String, String> params = new HashMap<String, String>();
			params.put("pkey", pkey);
			params.put("time", laseTime);
			params.put("uid", PageExtra.getUserId());
			params.put("bookID", bookId);
			params.put("platformSource", "1");
			params.put("version", pv);
			
			for (String key : params.keySet()) {
				Logger.debug(logTag, "key = " + key + ", value = " + params.get(key));
			}
			
			String url = AppConfig.getMemberApi() + AppConstants.FOLLOWING_SERVICE_URL;
			url = StringUtil.buildSignedUrl(url, params);
			
			Logger.debug(logTag, url);
			
			message = new Message();
			StringRequest request = new StringRequest(url, new Response.Listener<String>() {
				
				@Override
				public void onResponse(String response) {
					// The finally block sends the message on success, on a non-"1" code and on a
					// JSON error, so each of these outcomes clears the loading dialog.
					try {
						JSONObject jsonObject = new JSONObject(response);
						if ("1".equals(jsonObject.getString("code"))) {
							// 先置为成功，解析时若无服务会改为3
							message.what = 1;
							parseServiceList(jsonObject);
						} else {
							message.what = 0;
						}
					} catch (JSONException e) {
						message.what = 2;
						e.printStackTrace();
					} finally {
						handler.sendMessage(message);
					}
				}
			},
					
					new Response.ErrorListener() {
						
						@Override
						public void onErrorResponse(VolleyError error) {
							message.what = 0;
							handler.sendMessage(message);
						}
					});
			BaseApplication.getInstance().getRequestQueue().add(request);
		} else {
			// Without a network the screen closes right away with a warning toast.
			AppUtils.showToast(this, R.drawable.tips_warning, R.string.please_online_fault);
			finish();
		}
	}

	protected void parseServiceList(JSONObject jsonObject) throws JSONException {
		
		JSONArray jsonArray = jsonObject.getJSONArray("serviceList");
		if (jsonArray != null && jsonArray.length() > 0) {// 本数据解析仅适用于一个书目只有一条服务内容存在的情况
			// Only the first entry is read; optString gives an empty string when "serviceUrl" is
			// missing, and that empty string still goes to loadUrl as a success.
			serviceUrl = jsonArray.getJSONObject(0).optString("serviceUrl");
			Log.d(logTag, "serviceUrl = " + serviceUrl);
		} else {
			message.what = 3;
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The dialog is dismissed before the switch, so it closes whatever the code.
			dismissLoadingDialog();
			switch (msg.what) {
			// Codes 0, 2 and 3 fall through to the same empty-state view; any other code changes
			// no view.
			case 0:
			case 2:
				// 解析出错
			case 3:
				// 没有赠送的服务
				emptyLayout.setVisibility(View.VISIBLE);
				emptyLayout.setMessages(getString(R.string.following_book_service_have_no_data), "");
				contentView.setVisibility(View.INVISIBLE);
				break;

			case 1:
				emptyLayout.setVisibility(View.INVISIBLE);
				webView.loadUrl(serviceUrl);
				contentView.setVisibility(View.VISIBLE);
				break;
			}
		};
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears pending messages so a late response cannot touch views after destruction.
		handler.removeCallbacksAndMessages(null);
	}
}
