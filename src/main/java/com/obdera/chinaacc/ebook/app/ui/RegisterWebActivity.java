/*
 * Shows a registration web page and, once the page reports success, logs the new user straight in.
 * getLoadUrl builds a signed register URL. initWebView installs a JavaScript bridge and creates
 * the account DAO before any page callback can arrive. When the page calls registerFinished, the
 * bridge stores the returned user name and decoded password, uploads the session id, records
 * analytics and sends a login request. The success listener then fills PageExtra and the
 * preferences, saves the account locally and finishes the activity.
 */
package com.obdera.chinaacc.ebook.app.ui;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.analytics.UserStatistics;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.database.UserDao;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.request.TextRequest;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.app.util.EventTracker;
import com.obdera.chinaacc.ebook.app.util.LoadingDialog;
import com.obdera.chinaacc.ebook.jpush.util.JPushStatusHelper;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.activity.BaseWebActivity;
import com.obdera.frame.analysis.LoginAnalysis;
import com.obdera.frame.crypto.CipherUtil;
import com.obdera.frame.crypto.Decoder;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.Logger;
import com.obdera.frame.request.LoginRequest;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.util.VersionUtil;
import com.obdera.frame.widget.ToastUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册页面，用来请求注册的网站
 */
public class RegisterWebActivity extends BaseWebActivity {
	/**
	 * Created in initWebView; saveLoginState relies on it, so the web view must be initialised
	 * before a login reply is handled.
	 */
	private UserDao accountDbHelper;
	/**
	 * Set by the bridge from the page's decoded "pwd" before doRegister runs; saveLoginState
	 * encrypts it for local storage.
	 */
	private String password;
	private String userName;
	/**
	 * Created lazily by showProgress and reused afterwards.
	 */
	private LoadingDialog progressDialog;
	/**
	 * Rebuilt by buildRegisterUrl on every getLoadUrl call.
	 */
	String registerUrl = "";
	/**
	 * A login request that fails at network level hides the dialog and shows the generic login
	 * error; there is no retry.
	 */
	Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			dismissProgress();
			AppUtils.showToast(context, R.drawable.tips_error, R.string.login_error);
		}

	};

	/**
	 * Handles the login reply by its "code" string. "0" means success; "-1" and "-4" both show the
	 * auth error; "-5" shows the no-user message; "-12" records a limited-login event and shows
	 * the device message. Any other code only hides the dialog.
	 */
	Response.Listener<ContentValues> successListener = new Response.Listener<ContentValues>() {
		@Override
		public void onResponse(ContentValues loginInfo) {
			dismissProgress();
			String code = (String) loginInfo.get("code");
			if ("0".equals(code)) {
				PageExtra.setUserName(userName);
				PageExtra.setUserId((String) loginInfo.get("uid"));
				PageExtra.setSessionId((String) loginInfo.get("sid"));
				PageExtra.setLoggedIn(true);
				// PageExtra must hold the user id first, because both this line and saveLoginState
				// read it back through getUserId.
				AppPreferences.getInstance().setUidValue(PageExtra.getUserId());
				AppPreferences.getInstance().setImageUrl(((String) loginInfo.get("uid")),
						(String) loginInfo.get("imgurl"));
				JPushStatusHelper.broadcastLoginState(context, true);
				UserStatistics.onLogin((String) loginInfo.get("uid"), userName);
				// The account is written to the database before finish, so a later screen finds it
				// stored.
				saveLoginState();
				close();
			} else if ("-4".equals(code)) {
				AppUtils.showToast(context, R.drawable.tips_error,
						R.string.login_error_auth);
			} else if ("-1".equals(code)) {
				AppUtils.showToast(context, R.drawable.tips_error,
						R.string.login_error_auth);
			} else if ("-5".equals(code)) {
				AppUtils.showToast(context, R.drawable.tips_error,
						R.string.login_error_nouser);
			} else if ("-12".equals(code)) {
				UserStatistics.onLoginLimited((String) loginInfo.get("uid"),
						userName);
				AppUtils.showToast(context, R.drawable.tips_error,
						R.string.login_error_third_device);
			}
		}
	};

	/**
	 * The page's script must call registerFinished through the name "JavaScriptInterface".
	 */
	@SuppressLint("JavascriptInterface")
	@Override
	public void initWebView() {
		setTitleText("注册");
		RegisterJsInterface jsInterface = new RegisterJsInterface();
		webView.addJavascriptInterface(jsInterface,
				"JavaScriptInterface");
		accountDbHelper = new UserDao(context);
	}

	@Override
	public String getLoadUrl() {
		buildRegisterUrl();
		return registerUrl;
	}

	/**
	 * Links from the page open in the same web view under the agreement title; restoreTitle puts
	 * "注册" back.
	 */
	@Override
	public void onOpenLink(WebView view, String url) {
		setTitleText("梦想成真电子书用户使用协议");
		view.loadUrl(url);
	}

	@Override
	protected void restoreTitle() {
		setTitleText("注册");
	}

	/**
	 * The pkey signature hashes "11", "android", mid, the member key, level, appKey and a personal
	 * key, concatenated in that order. The same values also go out as plain parameters, so
	 * changing any value or the order changes the signature the server checks.
	 */
	private void buildRegisterUrl() {
		String level = VersionUtil.getLevel(context);
		String appKey = VersionUtil.getAppKey(context);
		String mid = VersionUtil.getMid(context);
		String pKey = HashUtil
				.sign("11" + "android" + mid + "MEMBER_KEY_PLACEHOLDER" + level + appKey
						+ (ModelApplication.domain == "@school.example" ? "PERSONAL_KEY_PLACEHOLDER"
								: properties.getProperty("personal_key")));
		Map<String, String> params = new HashMap<String, String>();
		params.put("pkey", pKey);
		params.put("memberlevel", "android");
		params.put("memberkey", "MEMBER_KEY_PLACEHOLDER");
		params.put("level", level);
		params.put("appKey", appKey);
		params.put("platformSource", "1");
		params.put("mobileFlag", "3");
		params.put("flag", "1");
		params.put("mid", mid);
		registerUrl = StringUtil.buildUrl(
				properties.getProperty("courseapi")
						+ properties.getProperty("USER_REGISTER"), params);
	}

	/**
	 * Performs the login with the credentials the page returned. Progress is shown first because
	 * both listeners dismiss it; when offline, it is dismissed at once.
	 */
	private void doRegister() {
		showProgress(getString(R.string.being_login));
		if (NetworkUtil.isConnected(context)) {
			BaseApplication.getInstance().getRequestQueue()
					.add(new LoginRequest(context, userName, password, errorListener, successListener));
		} else {
			dismissProgress();
			AppUtils.showToast(context, R.drawable.tips_warning,
					R.string.please_online_fault);
		}
	}

	private void close() {
		finish();
	}

	/**
	 * Stores the account keyed by user id, with the password encrypted under AppConstants.appCode.
	 * An empty password, or an exception during encryption, stores an empty string. A known user
	 * gets an updated password, a new one is inserted, and either way the last login time is set
	 * to now.
	 */
	private void saveLoginState() {
		boolean updateUser = accountDbHelper.hasUser(PageExtra
				.getUserId());
		String passwordTemp = "";
		String encryptionKey = AppConstants.appCode;
		// 注册时的密码
		if (StringUtil.isNotEmpty(password)) {
			try {
				passwordTemp = CipherUtil.encrypt(
						encryptionKey, password);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (updateUser) {
			// 不是第一次登录，更新密码
			accountDbHelper.updatePassword(
					PageExtra.getUserId(),
					passwordTemp);
		} else if (!updateUser) {
			// 第一次登录
			accountDbHelper.insertUser(PageExtra.getUserId(),
					userName, passwordTemp);
		}
		accountDbHelper.updateLastLoginTime(
				PageExtra.getUserId(),
				DateUtils
						.formatDateTime(new Date()));
	}

	/**
	 * The message is only used when the dialog is first created, so later calls show the earlier
	 * message. Nothing is shown while the activity is finishing.
	 */
	public void showProgress(String message) {
		if (progressDialog == null)
			progressDialog = new LoadingDialog(context, message,
					android.R.style.Theme_Translucent_NoTitleBar);
		if (!isFinishing())
			if (!progressDialog.isShowing())
				progressDialog.show();
	}

	/**
	 * Does nothing when no dialog exists or it is hidden, so every path can call it freely.
	 */
	public void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Registers this activity in the application's activity stack.
	 */
	@Override
	protected void addToActivityStack() {
		((BaseApplication) getApplication()).getActivityStack().add(this);
	}

	/**
	 * 供网页调用的注册回调
	 */
	public class RegisterJsInterface {
		/**
		 * Takes the page's JSON result. With code "0", userName and password are assigned before
		 * doRegister reads them, after the session upload and analytics. An empty result and other
		 * codes each show a toast; malformed JSON is only printed.
		 */
		@JavascriptInterface
		public void registerFinished(final String result) {
			// The page calls this on the web view's bridge thread; the toasts, the dialog and the
			// login belong on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Logger.debug("request", "registerFinished");
					if (StringUtil.isEmpty(result)) {
						ToastUtil.showLong(context,
								"自动登录失败，没有返回值类型！");
					} else {
						EventTracker.trackZcSuccess(context);
						try {
							JSONObject obj = new JSONObject(result);
							if (obj.optString("code").equals("0")) {
								userName = obj.optString("userName");
								password = Decoder.decode(obj.optString("pwd"));
								String uid = obj.optString("ssouid");
								String sid = obj.optString("sid");
								String cellphone = Decoder.decode(obj
										.optString("mobile"));
								new LoginAnalysis(context).save(uid,
										userName);
								// 上传session给服务器
								uploadSession(sid);
								UserStatistics.onRegister(uid, cellphone,
										userName);
								// 登录
								doRegister();
							} else {
								AppUtils.showToast(context, R.drawable.tips_error,
										R.string.register_error);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}

	/**
	 * 上传session给服务器
	 */
	private void uploadSession(String sid) {
		// An empty sid skips the upload silently. Offline, it hides the dialog and warns. The
		// signature covers sid, the current time and the personal key, and the same time is sent
		// as a parameter. Replies and errors are ignored.
		if (!StringUtil.isEmpty(sid)) {
			if (NetworkUtil.isConnected(context)) {
				String time = DateUtils
						.formatDateTime(new Date());
				String pKey = HashUtil.signSession(sid + time + AppConfig.getPersonalKey());
				Map<String, String> params = new HashMap<String, String>();
				params.put("time", time);
				params.put("pkey", pKey);
				params.put("sid", sid);
				String sessionPath = StringUtil.buildUrl(AppConfig
						.getMemberApi() + AppConstants.UPLOAD_SESSION_PATH, params);
				TextRequest tRequest = new TextRequest(
						sessionPath,
						new Response.Listener<String>() {

							@Override
							public void onResponse(String response) {
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
							}
						});
				BaseApplication.getInstance().getRequestQueue()
						.add(tRequest);
			} else {
				dismissProgress();
				AppUtils.showToast(context, R.drawable.tips_warning,
						R.string.please_online_fault);
			}
		}
	}

}
