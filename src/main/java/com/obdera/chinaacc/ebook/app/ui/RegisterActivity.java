/*
 * Drives a sign-up screen. The register button validates the four fields and posts a registration
 * request to the shared Volley queue; on a success code it logs in with the same credentials,
 * fills the PageExtra session state, caches the user locally and closes. When the user-name field
 * loses focus, a background availability check runs. Its reply and the server's register reply can
 * both set usernameTaken, which checkInput reads to block submission and which any edit of the
 * user name clears. The registering and checkingUsername flags keep at most one availability check
 * pending and skip it while a registration is in flight.
 */
package com.obdera.chinaacc.ebook.app.ui;

import android.content.ContentValues;
import android.content.Context;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.statistics.UserStatistics;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.request.TextRequest;
import com.obdera.chinaacc.ebook.app.database.UserDao;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.jpush.util.JPushStatusHelper;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.analysis.UserAnalysis;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.crypto.CipherUtil;
import com.obdera.frame.request.CheckUserNameRequest;
import com.obdera.frame.request.LoginRequest;
import com.obdera.frame.request.RegisterRequest;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.util.VersionUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as the focus listener for all four edit fields and, through initListeners, as the click
 * listener for the register and back buttons.
 */
public class RegisterActivity extends AppBaseActivity implements View.OnFocusChangeListener {
	private ImageView nameIcon, passwordIcon, trueNameIcon, phoneIcon;
	private ImageView backButton, loadingIcon;
	private EditText userNameEdit, passwordEdit, trueNameEdit, phoneEdit;
	private Button registerButton;
	private LinearLayout progressLayout;
	private ScrollView scrollView;
	private TextView loadingText, titleView;
	private String userName, password, trueName, phone;
	/**
	 * Set to this instance in initData and used as the Context for toasts and listener
	 * registration, so it is null until initData has run.
	 */
	private RegisterActivity activity;
	/**
	 * Local user store created in initData; only saveLoginInfo reads or writes it.
	 */
	private UserDao cacheHelper;

	public void setTitle() {
		titleView.setText(R.string.register);
	}

	/**
	 * Checks the input before hiding the keyboard, and afterwards always forwards to the base
	 * class, so base click handling also runs for these two ids.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.register_btn:
				checkInput();
				hideSoftKeyboard(v.getWindowToken());
				break;
			case R.id.head_left:
				finish();
				activity.overridePendingTransition(R.anim.activity_anim, R.anim.activity_right_in);
				break;
		}
		super.onClick(v);
	}

	/**
	 * The whole string must be 4 to 20 ASCII letters, digits or underscores: "ab_12" passes, while
	 * "abc" (too short) and "ab-12" (hyphen) fail. The pattern is compiled again on every call.
	 */
	public static boolean isValidUsername(String str) {
		String UsernamePattern = "^[0-9a-zA-Z_]{4,20}$";
		Pattern p = Pattern.compile(UsernamePattern);
		Matcher m = p.matcher(str);
		return m.matches();
	}

	/**
	 * 检查输入信息
	 */
	private void checkInput() {
		// Trimmed values are kept in fields because doRegister, doLogin, saveLoginInfo and the
		// response listeners read userName and password from here, not from the views.
		userName = userNameEdit.getText().toString().trim();
		password = passwordEdit.getText().toString().trim();
		trueName = trueNameEdit.getText().toString().trim();
		phone = phoneEdit.getText().toString().trim();
		// Checks run in order and stop at the first failure, which focuses that field and shows a
		// toast. The real-name field is not validated and may be empty.
		if (!StringUtil.isNotEmpty(userName)) {
			userNameEdit.requestFocus();
			AppUtils.showToast(activity, R.drawable.tips_error, R.string.please_input_username);
		} else if (!isValidUsername(userName)) {
			userNameEdit.requestFocus();
			AppUtils.showToast(activity, R.drawable.tips_error, R.string.username_not_pattern);
		} else if (!StringUtil.isNotEmpty(password)) {
			passwordEdit.requestFocus();
			AppUtils.showToast(activity, R.drawable.tips_error, R.string.please_input_psw);
		} else if (password.length() < 6 || password.length() > 15) {
			passwordEdit.requestFocus();
			AppUtils.showToast(activity, R.drawable.tips_error, R.string.passward_not_pattern);
		} else if (StringUtil.isEmpty(phone) || !VersionUtil.isPhoneNumber(phone)) {
			phoneEdit.requestFocus();
			AppUtils.showToast(activity, R.drawable.tips_error, R.string.input_error_phone);
		} else {
			// usernameTaken is set by a "-2" availability reply or a "-2" register reply, and
			// cleared by the user-name watcher on any edit. After a taken result, the name must be
			// changed before another attempt.
			if (usernameTaken) {
				Toast.makeText(this, "用户名已被占用，请更换用户名", Toast.LENGTH_LONG).show();
				return;
			}
			// Set before the request is queued so that a user-name focus loss during registration
			// does not start an availability check. Every register response, the error listener
			// and the offline branch reset it.
			registering = true;
			doRegister();
		}
	}

	/**
	 * Both flags are read and written only on the UI thread, by listeners and callbacks in this
	 * class.
	 */
	boolean usernameTaken = false;
	boolean registering = false;

	/**
	 * 注册
	 */
	private void doRegister() {

		// The loading panel appears before the network check, so the offline branch must hide it
		// again.
		showLoading(getString(R.string.being_register));

		if (NetworkUtil.isNetworkAvailable(activity)) {
			RegisterRequest request = new RegisterRequest(context, userName, password, trueName, phone, registerErrorListener, registerListener);
			BaseApplication.getInstance().getRequestQueue().add(request);
		} else {
			hideLoading();
			AppUtils.showToast(activity, R.drawable.tips_warning, R.string.please_online_fault);
			registering = false;
		}
	}

	/**
	 * 注册成功监听
	 */
	Response.Listener<ContentValues> registerListener = new Response.Listener<ContentValues>() {

		// code is "0" on success, "-1" for an auth error and "-2" for a taken name; any other code
		// logs msg. registering is reset after every branch.
		@Override
		public void onResponse(ContentValues cv) {
			hideLoading();
			String code = (String) cv.get("code");
			String msg = (String) cv.get("msg");
			if ("0".equals(code)) {
				// 注册成功
				AppUtils.showToast(activity, R.drawable.tips_smile, R.string.register_success);
				// The session report runs before login. When offline, it hides the loading panel
				// and toasts, and doLogin then shows the panel and the offline toast again.
				new UserAnalysis(context).recordRegister((String) cv.get("uid"), userName);
				reportSession((String) cv.get("sid"));

				UserStatistics.recordRegister((String) cv.get("uid"), RegisterActivity.this.phone, userName);
				// If a session is already logged in, the screen just closes and the new account is
				// not logged in. Otherwise doLogin reuses the same userName and password.
				if (PageExtra.isLoggedIn()) {
					finish();
					return;
				}
				// 登录
				doLogin();

			} else if ("-1".equals(code)) {
				AppUtils.showToast(activity, R.drawable.tips_error, R.string.login_error_auth);
			} else if ("-2".equals(code)) {
				AppUtils.showToast(activity, R.drawable.tips_error, R.string.register_error_word);
				usernameTaken = true;
			} else {
				AppUtils.showToast(activity, R.drawable.tips_error, R.string.register_error);
				Logger.log("registerSuccessListener", msg);
			}
			registering = false;
		}
	};

	/**
	 * 注册错误监听
	 */
	Response.ErrorListener registerErrorListener = new Response.ErrorListener() {

		// Clears registering first so that the user can submit again after a network failure.
		@Override
		public void onErrorResponse(VolleyError error) {
			registering = false;
			hideLoading();
			AppUtils.showToast(activity, R.drawable.tips_error, R.string.register_error);
		}
	};

	/**
	 * 登录
	 */
	private void doLogin() {
		// No flag guards login. On the offline branch the account stays registered but not logged
		// in, and the screen stays open.
		showLoading(getString(R.string.being_login));
		if (NetworkUtil.isNetworkAvailable(activity)) {
			LoginRequest request = new LoginRequest(context, userName, password, loginErrorListener, loginListener);
			BaseApplication.getInstance().getRequestQueue().add(request);
		} else {
			hideLoading();
			AppUtils.showToast(activity, R.drawable.tips_warning, R.string.please_online_fault);
		}
	}

	/**
	 * 登录成功后处理数据
	 */
	Response.Listener<ContentValues> loginListener = new Response.Listener<ContentValues>() {

		// Codes "-1" and "-4" give the same auth toast, "-5" means no such user and "-12" records
		// a device-limit event. Any other non-zero code just hides the loading panel, and the
		// screen closes only on "0".
		@Override
		public void onResponse(ContentValues cv) {
			hideLoading();
			String code = (String) cv.get("code");
			if ("0".equals(code)) {
				// PageExtra must be filled before saveLoginInfo runs, because that method keys
				// every local record by PageExtra.getUserId().
				PageExtra.setUserName(userName);
				PageExtra.setUserId((String) cv.get("uid"));
				PageExtra.setSessionId((String) cv.get("sid"));
				PageExtra.setLoggedIn(true);
				// Persists the uid in preferences and stores the returned image URL keyed by that
				// uid.
				AppPreferences.getInstance().setUidValue(PageExtra.getUserId());
				AppPreferences.getInstance().setImageUrl((String) cv.get("uid"), (String) cv.get("imgurl"));
				// 设置JPush的状态
				JPushStatusHelper.broadcastLoginState(context, true);
				UserStatistics.recordLogin((String) cv.get("uid"), userName);

				// Runs before closeActivity because it reads PageExtra.getUserId() and the
				// password field, both still set at this point.
				saveLoginInfo();
				closeActivity();
			} else if ("-4".equals(code)) {
				AppUtils.showToast(activity, R.drawable.tips_error, R.string.login_error_auth);
			} else if ("-1".equals(code)) {
				AppUtils.showToast(activity, R.drawable.tips_error, R.string.login_error_auth);
			} else if ("-5".equals(code)) {
				AppUtils.showToast(activity, R.drawable.tips_error, R.string.login_error_nouser);
			} else if ("-12".equals(code)) {
				UserStatistics.recordLoginLimit((String) cv.get("uid"), userName);
				AppUtils.showToast(activity, R.drawable.tips_error, R.string.login_error_third_device);
			}

		}
	};

	/**
	 * True while an availability request is pending; only checkUserListener sets it back to false.
	 */
	boolean checkingUsername = false;

	/**
	 * Queues a check only when none is pending and no registration is in flight, so at most one
	 * check is ever outstanding.
	 */
	public void checkUsername(String userName2) {
		// 如果已经提交注册验证，则不再做用户名是否存在验证，
		if (!checkingUsername && !registering) {
			checkingUsername = true;
			BaseApplication.getInstance().getRequestQueue().add(new CheckUserNameRequest(userName2, emptyErrorListener, checkUserListener));
		}
	}

	/**
	 * 登录错误监听
	 */
	Response.ErrorListener loginErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError arg0) {
			hideLoading();
			AppUtils.showToast(activity, R.drawable.tips_error, R.string.login_error);
		}
	};

	/**
	 * Failures of the availability check are ignored.
	 */
	Response.ErrorListener emptyErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError arg0) {

		}
	};
	/**
	 * 检测用户名是否存在listener
	 */
	Response.Listener<String> checkUserListener = new Response.Listener<String>() {

		// The reply is a raw code string. Only "-2" has an effect: it marks the name as taken and
		// shows the taken-name toast. Other values leave usernameTaken unchanged.
		@Override
		public void onResponse(String code) {
			Logger.log("CheckUserNameRequset", "code = " + code);
			if ("-2".equals(code)) {
				usernameTaken = true;
				Toast.makeText(RegisterActivity.this, "用户名已被占用，请更换用户名", Toast.LENGTH_LONG).show();
			}
			checkingUsername = false;

		}
	};

	/**
	 * 登录成功后记录该用户信息，用户名，密码（加密），登录时间
	 */
	private void saveLoginInfo() {

		// The password is encrypted with the app code as key. If the password is empty or
		// encryption throws, an empty string is stored. An existing row for the uid gets its
		// password updated, otherwise a new row is inserted, and in both cases the last-login time
		// is stamped.
		boolean hasUserName = cacheHelper.hasUser(PageExtra.getUserId());
		String appcode = AppConstants.appCode;

		String cPwd = "";
		if (StringUtil.isNotEmpty(password)) {
			try {
				cPwd = CipherUtil.encrypt(appcode, password);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (hasUserName) {
			// 本地记住密码
			cacheHelper.updatePassword(PageExtra.getUserId(), cPwd);
		} else if (!hasUserName) {
			cacheHelper.insertUser(PageExtra.getUserId(), userName, cPwd);
		}
		cacheHelper.updateLastLoginTime(PageExtra.getUserId(), DateUtils.formatDateTime(new Date()));
	}

	/**
	 * Finishes without the slide transition used by the back paths.
	 */
	private void closeActivity() {
		finish();
	}

	/**
	 * Back is consumed with the same transition as the header back button; every other key goes to
	 * the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			activity.overridePendingTransition(R.anim.activity_anim, R.anim.activity_right_in);
			flag = true;
		} else
			flag = super.onKeyDown(keyCode, event);
		return flag;
	}

	/**
	 * The token is null for a view that is not attached. HIDE_NOT_ALWAYS leaves a keyboard the
	 * user opened explicitly showing.
	 */
	private void hideSoftKeyboard(IBinder token) {
		if (token != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.setting_register_layout);
	}

	@Override
	protected void initData() {
		// initListeners passes this field as the listener, so this method must run before
		// initListeners.
		activity = this;
		cacheHelper = new UserDao(activity);

	}

	@Override
	protected void initViews() {
		backButton = (ImageView) findViewById(R.id.head_left);
		titleView = (TextView) findViewById(R.id.head_title);
		userNameEdit = (EditText) findViewById(R.id.userRegisterNameEditText);
		passwordEdit = (EditText) findViewById(R.id.userRegisterPswEditText);
		trueNameEdit = (EditText) findViewById(R.id.userTrueNameEditText);
		phoneEdit = (EditText) findViewById(R.id.userPhoneEditText);
		registerButton = (Button) findViewById(R.id.register_btn);
		nameIcon = (ImageView) findViewById(R.id.nameicon);
		passwordIcon = (ImageView) findViewById(R.id.passwordicon);
		trueNameIcon = (ImageView) findViewById(R.id.truenameicon);
		phoneIcon = (ImageView) findViewById(R.id.phoneicon);
		progressLayout = (LinearLayout) findViewById(R.id.registe_progress);
		scrollView = (ScrollView) findViewById(R.id.registe_layout);
		loadingText = (TextView) findViewById(R.id.tv_loading_text);
		loadingIcon = (ImageView) findViewById(R.id.iv_loading);
	}

	@Override
	protected void initListeners() {

		registerButton.setOnClickListener(activity);
		backButton.setOnClickListener(activity);
		userNameEdit.setOnFocusChangeListener(activity);
		passwordEdit.setOnFocusChangeListener(activity);
		trueNameEdit.setOnFocusChangeListener(activity);
		phoneEdit.setOnFocusChangeListener(activity);

		// Looks the icons up again by the same ids used in initViews.
		nameIcon = (ImageView) findViewById(R.id.nameicon);
		passwordIcon = (ImageView) findViewById(R.id.passwordicon);
		trueNameIcon = (ImageView) findViewById(R.id.truenameicon);
		phoneIcon = (ImageView) findViewById(R.id.phoneicon);
		// Besides toggling the clear icon, this watcher resets usernameTaken on every change,
		// including the setText("") from the clear icon.
		userNameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charsequence, int i, int j, int k) {
				usernameTaken = false;
			}

			@Override
			public void beforeTextChanged(CharSequence charsequence, int i, int j, int k) {
			}

			@Override
			public void afterTextChanged(Editable editable) {

				// The clear icon is visible only while its field has text; e.g. deleting the last
				// character hides it.
				if (editable.length() == 0) {
					if (nameIcon.isShown())
						nameIcon.setVisibility(View.INVISIBLE);
				} else if (!nameIcon.isShown()) {
					nameIcon.setVisibility(View.VISIBLE);
				}

			}
		});
		passwordEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charsequence, int i, int j, int k) {

			}

			@Override
			public void beforeTextChanged(CharSequence charsequence, int i, int j, int k) {
			}

			@Override
			public void afterTextChanged(Editable editable) {

				if (editable.length() == 0) {
					if (passwordIcon.isShown())
						passwordIcon.setVisibility(View.INVISIBLE);
				} else if (!passwordIcon.isShown()) {
					passwordIcon.setVisibility(View.VISIBLE);
				}

			}
		});
		trueNameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charsequence, int i, int j, int k) {

			}

			@Override
			public void beforeTextChanged(CharSequence charsequence, int i, int j, int k) {
			}

			@Override
			public void afterTextChanged(Editable editable) {

				if (editable.length() == 0) {
					if (trueNameIcon.isShown())
						trueNameIcon.setVisibility(View.INVISIBLE);
				} else if (!trueNameIcon.isShown()) {
					trueNameIcon.setVisibility(View.VISIBLE);
				}

			}
		});
		phoneEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charsequence, int i, int j, int k) {

			}

			@Override
			public void beforeTextChanged(CharSequence charsequence, int i, int j, int k) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				if (editable.length() == 0) {
					if (phoneIcon.isShown())
						phoneIcon.setVisibility(View.INVISIBLE);
				} else if (!phoneIcon.isShown()) {
					phoneIcon.setVisibility(View.VISIBLE);
				}

			}
		});

		// Tapping a visible clear icon hides it and empties its field, which fires that field's
		// watcher.
		nameIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (nameIcon.isShown()) {
					nameIcon.setVisibility(View.INVISIBLE);
					userNameEdit.setText("");

				}
			}
		});
		passwordIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (passwordIcon.isShown()) {
					passwordIcon.setVisibility(View.INVISIBLE);
					passwordEdit.setText("");
				}
			}
		});
		trueNameIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (trueNameIcon.isShown()) {
					trueNameIcon.setVisibility(View.INVISIBLE);
					trueNameEdit.setText("");

				}
			}
		});
		phoneIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (phoneIcon.isShown()) {
					phoneIcon.setVisibility(View.INVISIBLE);
					phoneEdit.setText("");
				}
			}
		});

	}

	@Override
	protected void afterInit() {
		// Needs titleView, so it must run after initViews.
		setTitle();
	}

	/**
	 * 上报session
	 * 
	 * @param sid
	 */
	private void reportSession(String sid) {
		// An empty sid skips the report. When offline, it hides the loading panel and shows a
		// toast. Otherwise the request carries sid, time and a pkey that hashes sid + time +
		// personal key, using the same time string in the hash and in the parameter. Both the
		// response and any error are ignored.
		if (!StringUtil.isEmpty(sid)) {
			if (!NetworkUtil.isNetworkAvailable(activity)) {
				hideLoading();
				AppUtils.showToast(activity, R.drawable.tips_warning, R.string.please_online_fault);
				return;
			}
			String time = DateUtils.formatDateTime(new Date());
			StringBuffer buffer = new StringBuffer();
			buffer.append(sid).append(time).append(AppConfig.getPersonalKey());
			String pkey = HashUtil.hash(buffer.toString());
			Map<String, String> params = new HashMap<String, String>();
			params.put("time", time);
			params.put("pkey", pkey);
			params.put("sid", sid);
			String url = StringUtil.buildUrl(AppConfig.getMemberApi() + AppConstants.reportSessionUrl, params);
			TextRequest rl = new TextRequest(url, new Response.Listener<String>() {
				@Override
				public void onResponse(String arg0) {
					// 上报session成功，不做反馈
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError arg0) {
					// 上报发生错误时，也不做处理
				}
			});
			BaseApplication.getInstance().getRequestQueue().add(rl);
		}
	}

	@Override
	public void onFocusChange(View view, boolean focus) {
		// Gaining focus shows a field's clear icon only if the field has text, and losing focus
		// always hides it. Only the user-name field triggers an availability check on blur, and
		// only when it is non-empty.
		String userString;
		String userstring;
		String userpwd;
		switch (view.getId()) {
			case R.id.userRegisterNameEditText:
				if (focus) {
					userstring = userNameEdit.getText().toString();
					if (userstring != null && userstring.length() > 0) {
						if (!nameIcon.isShown())
							nameIcon.setVisibility(View.VISIBLE);
					} else if (nameIcon.isShown())
						nameIcon.setVisibility(View.INVISIBLE);
				} else {
					userString = userNameEdit.getText().toString();
					if (nameIcon.isShown()) {
						nameIcon.setVisibility(View.INVISIBLE);
					}

					if (userString != null && userString.length() > 0) {
						checkUsername(userString);
					}
				}
				break;
			case R.id.userRegisterPswEditText:
				if (focus) {
					userpwd = passwordEdit.getText().toString();
					if (userpwd != null && userpwd.length() > 0) {
						if (!passwordIcon.isShown())
							passwordIcon.setVisibility(View.VISIBLE);
					} else if (passwordIcon.isShown()) {
						passwordIcon.setVisibility(View.INVISIBLE);
					}
				} else {
					if (passwordIcon.isShown()) {
						passwordIcon.setVisibility(View.INVISIBLE);
					}
				}
				break;
			case R.id.userTrueNameEditText:
				if (focus) {
					userpwd = trueNameEdit.getText().toString();
					if (userpwd != null && userpwd.length() > 0) {
						if (!trueNameIcon.isShown())
							trueNameIcon.setVisibility(View.VISIBLE);
					} else if (trueNameIcon.isShown()) {
						trueNameIcon.setVisibility(View.INVISIBLE);
					}
				} else {
					if (trueNameIcon.isShown()) {
						trueNameIcon.setVisibility(View.INVISIBLE);
					}
				}
				break;
			case R.id.userPhoneEditText:
				if (focus) {
					userpwd = phoneEdit.getText().toString();
					if (userpwd != null && userpwd.length() > 0) {
						if (!phoneIcon.isShown())
							phoneIcon.setVisibility(View.VISIBLE);
					} else if (phoneIcon.isShown()) {
						phoneIcon.setVisibility(View.INVISIBLE);
					}
				} else {
					if (phoneIcon.isShown()) {
						phoneIcon.setVisibility(View.INVISIBLE);
					}
				}
				break;
		}
	}

	/**
	 * Swaps the form for the progress panel and spins the icon about its centre, one turn per 1000
	 * ms at a linear rate. With Integer.MAX_VALUE repeats it keeps spinning until hideLoading
	 * clears the animation.
	 */
	private void showLoading(String loadingTxt) {
		progressLayout.setVisibility(View.VISIBLE);
		scrollView.setVisibility(View.GONE);
		loadingText.setText(loadingTxt);
		RotateAnimation ra = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		ra.setDuration(1000);
		ra.setInterpolator(new LinearInterpolator());
		ra.setRepeatCount(Integer.MAX_VALUE);
		loadingIcon.startAnimation(ra);
	}

	/**
	 * Restores the form and stops the spin; every request path calls it on success, error or
	 * offline.
	 */
	private void hideLoading() {
		scrollView.setVisibility(View.VISIBLE);
		progressLayout.setVisibility(View.GONE);
		loadingIcon.clearAnimation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When a session is logged in, the button is relabelled with the register string on each
		// resume.
		if (PageExtra.isLoggedIn()) {
			registerButton.setText(R.string.register);
		}
	}
}
