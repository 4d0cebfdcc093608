/*
 * Lets a user sign in with a username and password, either online through a Volley login request
 * or, when there is no network, by matching against accounts kept locally with encrypted
 * passwords. A successful online reply stores the user id, name and session in PageExtra, saves
 * the account through UserDao, starts the session timer and syncs the book shelf. When the sync
 * calls back through onLoaded or onFailed, navigateAfterLogin picks the next screen from the
 * intent extras read in initData. A reply with code "-12" opens KickDialog, which lists the
 * account's devices, sends a device request for the chosen one and then retries the login. While a
 * request is pending, the loading panel replaces the form.
 */
package com.obdera.chinaacc.ebook.app.ui;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.statistics.UserStatistics;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.database.UserDao;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.entity.UserAccount;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.app.util.EventTracker;
import com.obdera.chinaacc.ebook.jpush.util.JPushStatusHelper;
import com.obdera.chinaacc.ebook.read.media.PreferenceStore;
import com.obdera.chinaacc.ebook.shelf.model.Book;
import com.obdera.chinaacc.ebook.shelf.db.BookShelfDao;
import com.obdera.chinaacc.ebook.shelf.db.ShelfSyncManager;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.chinaacc.ebook.shopping.ui.OrderActivity;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.analysis.SessionTimer;
import com.obdera.frame.crypto.CipherUtil;
import com.obdera.frame.request.DeviceLoginRequest;
import com.obdera.frame.request.LoginRequest;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.DateUtil;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppBaseActivity implements View.OnFocusChangeListener, ShelfSyncManager.SyncListener {
	private Button loginButton;
	private EditText userNameEdit;
	private EditText passwordEdit;
	private ImageView headLeftButton;
	private TextView titleText;
	private Button headRightButton;
	private ImageView usernameIcon;
	private ImageView passwordIcon;
	private UserDao accountStore;
	private String userName;
	private String password;

	private String selectedBooks = null;
	private LinearLayout progressLayout;
	private ScrollView loginLayout;
	private TextView loadingText;
	private ImageView loadingIcon;
	private String activityTag = null;
	private Class targetClass;
	private int targetTab;
	private Bundle extras;
	private BookShelfDao shelfService;
	private LoginActivity activity;
	/**
	 * Runs on the main thread. It is handed to ShelfSyncManager in loadShelfBooks. Message 6
	 * restores the form, 7 shows a shelf error and closes the screen, and 30 goes on as if the
	 * sync had finished. onDestroy drops any messages still queued.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 6:
				hideLoading();
				break;
			case 7:
				AppUtils.showToast(activity, R.drawable.tips_error, R.string.book_keep_error);
				finish();
				break;
			case 30:
				navigateAfterLogin();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 初始化界面组件
	 */
	public void setupViews() {
		Resources resources = getResources();
		titleText.setText(R.string.login);
		headRightButton.setVisibility(View.VISIBLE);
		headRightButton.setBackgroundColor(resources.getColor(R.color.transparent));
		headRightButton.setTextColor(resources.getColor(R.color.black));
		headRightButton.setText(resources.getString(R.string.register));

		// Only the username of the last account is prefilled. The decrypted password is set on the
		// entity but never written into passwordEdit. If decryption throws, the entity keeps its
		// stored value.
		String lastUserId = accountStore.getLastLoginUserId();
		UserAccount lastlogin = accountStore.findUser(lastUserId);
		if (null != lastlogin) {
			// 解密后再设置
			String str = null;
			try {
				str = CipherUtil.decrypt(AppConstants.appCode, lastlogin.getPassword());
				lastlogin.setPassword(str);
			} catch (Exception e) {
				e.printStackTrace();
			}

			userNameEdit.setText(lastlogin.getUsername());
			userNameEdit.requestFocus();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_left:
			EventTracker.trackDlFh(activity);
			activity.overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
			finish();
			break;
		case R.id.login_btn:
			attemptLogin();
			hideKeyboard(v.getWindowToken());
			break;
		case R.id.head_right:
			EventTracker.trackDlZc(activity);
			activity.startActivity(new Intent(activity, RegisterWebActivity.class));
			activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			finish();
			break;
		}
		// The base class still gets every click, even after finish() in the header cases.
		super.onClick(v);
	}

	private void attemptLogin() {
		userName = userNameEdit.getText().toString();
		password = passwordEdit.getText().toString();

		// Checks run in order, so when both fields are empty only the username prompt appears. The
		// network state decides between the server and the local store.
		if (!StringUtil.isNotEmpty(userName)) {
			AppUtils.showToast(activity, R.drawable.tips_error, R.string.please_input_username);
		} else if (!StringUtil.isNotEmpty(password)) {
			AppUtils.showToast(activity, R.drawable.tips_error, R.string.please_input_psw);
		} else if (NetworkUtil.isNetworkAvailable(activity)) { // 有网络时请求登录服务器
			requestLogin();
		} else {
			// 无网络登录时，调用下面的方法
			loginOffline();
		}
	}

	/** 离线本地校验 **/
	private void loginOffline() {

		// Scans every stored account, and the first one whose name and decrypted password both
		// match wins. An empty list leaves isAccountValid false and ends in the login error toast.
		List<UserAccount> accountList = accountStore.findAllUsers();
		if (accountList != null) {
			boolean isAccountValid = false;
			String dePassword = ""; // 解密后的密码
			UserAccount account = null;
			for (UserAccount tempAccount : accountList) {
				account = tempAccount;
				try {
					dePassword = CipherUtil.decrypt(AppConstants.appCode, account.getPassword());
				} catch (Exception e) {
					e.printStackTrace();
				}

				// 用户名和密码都相等
				if (account.getUsername().equals(userName) && dePassword.equals(password)) {
					isAccountValid = true;
					break;
				}
			}

			// account still refers to the matching entry, because the loop breaks on a match.
			if (isAccountValid) {
				EventTracker.trackDlSuccess(context);
				// 验证成功
				AppUtils.showToast(activity, R.drawable.tips_smile, R.string.login_success);
				// Offline, the user id comes from the stored token, since there is no server reply
				// to supply a uid.
				PageExtra.setUserId(account.getToken()); // 设置用户id
				PageExtra.setUserName(userName); // 用户名
				PageExtra.setLoggedIn(true); // 设置用户已经登录

				JPushStatusHelper.broadcastLoginState(context, true);

				finishActivity();// 登录成功后关闭登录页
			} else {
				// 验证失败
				AppUtils.showToast(activity, R.drawable.tips_error, R.string.login_error);
			}
		} else {
			// A null list means no local accounts can be checked, so the user is told to go
			// online.
			hideLoading();
			AppUtils.showToast(activity, R.drawable.tips_warning, R.string.please_online_fault);
		}
	}

	/** 更新用户信息 **/
	private void saveLoginInfo() {
			// Chooses between updating and inserting, keyed by the current user id.
			boolean hasUser = accountStore.hasUser(PageExtra.getUserId());
			// If encryption throws or the password is empty, pass stays "" and that value is what
			// gets stored.
			String pass = "";
			String appCode = AppConstants.appCode;
			if (StringUtil.isNotEmpty(password)) {
				try {
					pass = CipherUtil.encrypt(appCode, password);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (hasUser) {
				accountStore.updatePassword(PageExtra.getUserId(), pass);
			} else {
				accountStore.insertUser(PageExtra.getUserId(), userName, pass);
			}
			// Stamps the account with the current time, formatted by DateUtil, on every successful
			// online login.
			accountStore.updateLastLoginTime(PageExtra.getUserId(), DateUtil.format(new Date()));
		
	}

	private void finishActivity() {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// The back key is consumed (returns true) and closes the screen with its own transition.
		// Every other key goes to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			activity.overridePendingTransition(R.anim.activity_anim, R.anim.activity_right_in);
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	// 收起键盘
	private void hideKeyboard(IBinder token) {
		// HIDE_NOT_ALWAYS hides the keyboard unless it was shown forcibly. A null token, as from a
		// detached view, skips the call.
		if (token != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.setting_login_layout);
	}

	@Override
	protected void initData() {
		// The listeners registered in initListeners use this field, so it must be set before they
		// are added.
		activity = this;
		accountStore = new UserDao(activity);
		shelfService = new BookShelfDao(activity);
		// These extras steer navigateAfterLogin. Any of them may be absent: the string extras come
		// back null, and target_name falls back to 0, which disables the tab branch.
		selectedBooks = getIntent().getStringExtra("selectBooks");
		activityTag = getIntent().getStringExtra("activityTag");
		targetClass = (Class) getIntent().getSerializableExtra("classStr");
		targetTab = getIntent().getIntExtra("target_name", 0);
		extras = getIntent().getExtras();
		// Sets PageExtra's refresh flag whenever the login screen is created, whatever the login
		// outcome.
		PageExtra.setNeedRefresh(true);

	}

	@Override
	protected void initViews() {
		loginButton = (Button) findViewById(R.id.login_btn);
		userNameEdit = (EditText) findViewById(R.id.userNameEditText);
		passwordEdit = (EditText) findViewById(R.id.userPswEditText);
		headLeftButton = (ImageView) findViewById(R.id.head_left);
		titleText = (TextView) findViewById(R.id.head_title);
		headRightButton = (Button) findViewById(R.id.head_right);
		usernameIcon = (ImageView) findViewById(R.id.usernameicon);
		passwordIcon = (ImageView) findViewById(R.id.passwdicon);
		progressLayout = (LinearLayout) findViewById(R.id.login_progress);
		loginLayout = (ScrollView) findViewById(R.id.login_layout);
		loadingText = (TextView) findViewById(R.id.tv_loading_text);
		loadingIcon = (ImageView) findViewById(R.id.iv_loading);

	}

	@Override
	protected void initListeners() {
		loginButton.setOnClickListener(activity);
		headLeftButton.setOnClickListener(activity);
		headRightButton.setOnClickListener(activity);
		userNameEdit.setOnFocusChangeListener(activity);
		passwordEdit.setOnFocusChangeListener(activity);// 监听输入框焦点变化

		// 用户名输入时监听
		userNameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// The clear icon is visible only while the field holds text. Typing the first
				// character shows it, and deleting the last one hides it.
				if (arg0.length() == 0) {
					if (usernameIcon.isShown()) {
						usernameIcon.setVisibility(View.INVISIBLE);
					}
				} else {
					if (!usernameIcon.isShown()) {
						usernameIcon.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		// 密码输入时监听
		passwordEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
				if (arg0.length() == 0) {
					if (passwordIcon.isShown()) {
						passwordIcon.setVisibility(View.INVISIBLE);
					}
				} else {
					if (!passwordIcon.isShown()) {
						passwordIcon.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		// 用户名组件的叉号点击
		usernameIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the icon before clearing the text. The text watcher would hide it anyway,
				// since the length becomes 0.
				if (usernameIcon.isShown()) {
					usernameIcon.setVisibility(View.INVISIBLE);
					userNameEdit.setText("");
				}
			}
		});

		// 密码组件的叉号点击
		passwordIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (passwordIcon.isShown()) {
					passwordIcon.setVisibility(View.INVISIBLE);
					passwordEdit.setText("");
				}
			}
		});

	}

	@Override
	protected void afterInit() {
		setupViews();// 初始化界面组件

	}

	/** 登录请求返回成功 **/
	Response.Listener<ContentValues> loginListener = new Response.Listener<ContentValues>() {

		@Override
		public void onResponse(ContentValues contentValues) {
			// A null or empty reply is handled like an unknown code: the form returns with a
			// generic error.
			if (contentValues != null && contentValues.size() > 0) {
				String code = (String) contentValues.get("code");

				// The server's result code is compared as a string, so "0" means success and the
				// negative strings select specific error messages.
				if ("0".equals(code)) {
					// 登陆成功
					AppUtils.showToast(activity, R.drawable.tips_smile, R.string.login_success);
					// The uid, user name and sid go into PageExtra before saveLoginInfo, because
					// saveLoginInfo looks up and stores the account by PageExtra.getUserId().
					PageExtra.setUserId((String) contentValues.get("uid"));
					PageExtra.setUserName(userName);
					PageExtra.setSessionId((String) contentValues.get("sid"));
					PageExtra.setLoggedIn(true);
					// 把uid保存到配置文件中
					AppPreferences.getInstance().setUidValue(PageExtra.getUserId());
					// 把用户id和头像连接存入到preference
					AppPreferences.getInstance().setImageUrl((String) contentValues.get("uid"),
							(String) contentValues.get("imgurl"));

					// Announces the logged-in state to the push helper. The offline path does the
					// same.
					JPushStatusHelper.broadcastLoginState(context, true);

					UserStatistics.recordLogin((String) contentValues.get("uid"), userName);
					
					// 启动会话计时
					SessionTimer timer=((BaseApplication)getApplication()).getSessionTimer();
					//note 设置2分钟后超时
					timer.setTimeout(2*60*1000);
					// The timeout is 2 × 60 × 1000 = 120000 ms, set before the timer starts.
					timer.start();
					
					// 用户登录成功，更新本地登录信息
					saveLoginInfo();
					// Navigation is deferred until the shelf sync calls onLoaded or onFailed, so
					// the loading panel stays up in the meantime.
					loadShelfBooks();// 加载书架上的书籍信息,加载完成后会跳转到目标页面
					PreferenceStore.getInstance().loadSettings();
				} else if ("-4".equals(code)) {
					// "-4" and "-1" lead to the same authentication message.
					hideLoading();
					AppUtils.showToast(activity, R.drawable.tips_error, R.string.login_error_auth);
				} else if ("-1".equals(code)) {
					hideLoading();
					AppUtils.showToast(activity, R.drawable.tips_error, R.string.login_error_auth);
				} else if ("-5".equals(code)) {
					hideLoading();
					AppUtils.showToast(activity, R.drawable.tips_error, R.string.login_error_nouser);
				} else if ("-12".equals(code)) {
					// 此用户设备超限
					// 统计用户被踢的情况
					UserStatistics.recordKicked((String) contentValues.get("uid"), userName);

					// The constructor parses the "result" JSON. If parsing fails, a plain toast
					// replaces the device dialog.
					try {
						new KickDialog(activity, (String) contentValues.get("result")).show();
					} catch (JSONException e) {
						Toast.makeText(getApplicationContext(), "此账号登录设备过多", Toast.LENGTH_SHORT).show();
						e.printStackTrace();

					}
					// The form comes back behind the dialog, so it can be used again after the
					// dialog is cancelled.
					hideLoading();
				}
				/**
				 * 设备号解析失败或设备异常
				 */
				else if ("-18".equals(code)) {
					hideLoading();
					AppUtils.showToast(activity, R.drawable.tips_error, R.string.login_error_device);
				} else {
					hideLoading();
					AppUtils.showToast(activity, R.drawable.tips_error, R.string.login_error_cv);
				}
				// Runs for every non-empty reply, whatever its code.
				AppUtils.loadOfflineTime(LoginActivity.this);
			} else {
				hideLoading();
				AppUtils.showToast(activity, R.drawable.tips_error, R.string.login_error_cv);
			}
		}
	};
	/** 登录请求返回错误 **/
	Response.ErrorListener errorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError volleyError) {
			// 网络连接超时
			hideLoading();
			AppUtils.showToast(activity, R.drawable.tips_error, R.string.login_error);
		}
	};

	/*
	 * 登录发送请求
	 */
	private void requestLogin() {
		// The panel is shown before the network check. A failed check hides it again, which
		// matters when KickDialog calls this method directly.
		showLoading();
		if (!NetworkUtil.isNetworkAvailable(activity)) {
			hideLoading();
			AppUtils.showToast(activity, R.drawable.tips_warning, R.string.please_online_fault);
			return;
		}
		LoginRequest loginRequest = new LoginRequest(context, userName, password, errorListener,
				loginListener);
		Logger.info("doLogin", loginRequest.getRequestUrl());
		// The request runs asynchronously, and its outcome arrives in loginListener or
		// errorListener.
		BaseApplication.getInstance().getRequestQueue().add(loginRequest);
	}

	/**
	 * 请求服务器，加载书籍信息
	 */
	private void loadShelfBooks() {
		// If the network drops here, the user is already marked as logged in but the screen stays
		// open with the form.
		if (!NetworkUtil.isNetworkAvailable(activity)) {
			hideLoading();
			AppUtils.showToast(activity, R.drawable.tips_warning, R.string.please_online_fault);
			return;
		}
		ShelfSyncManager ssm = new ShelfSyncManager(context, "LoginActivity", handler);
		// This activity receives the sync result through onLoaded or onFailed.
		ssm.setListener(this);
		ssm.requestBookOrder();

	}

	/** 焦点监听 **/
	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		String editTextString = "";
		switch (view.getId()) {
		// Each field shows its clear icon only while it is focused and not empty. Losing focus
		// always hides the icon.
		case R.id.userNameEditText:
			if (hasFocus) {
				editTextString = userNameEdit.getText().toString();
				if (editTextString == null || editTextString.length() <= 0) {
					if (usernameIcon.isShown()) {
						usernameIcon.setVisibility(View.INVISIBLE);
					}
				} else {
					if (!usernameIcon.isShown()) {
						usernameIcon.setVisibility(View.VISIBLE);
					}
				}
			} else {
				if (usernameIcon.isShown()) {
					usernameIcon.setVisibility(View.INVISIBLE);
				}
			}
			break;
		case R.id.userPswEditText:
			if (hasFocus) {
				editTextString = passwordEdit.getText().toString();
				if (editTextString == null || editTextString.length() <= 0) {
					if (passwordIcon.isShown()) {
						passwordIcon.setVisibility(View.INVISIBLE);
					}
				} else {
					if (!passwordIcon.isShown()) {
						passwordIcon.setVisibility(View.VISIBLE);
					}
				}
			} else {
				if (passwordIcon.isShown()) {
					passwordIcon.setVisibility(View.INVISIBLE);
				}
			}
			break;
		}
	}

	/**
	 * 应该界面显示正在登录的动画
	 */
	private void showLoading() {
		progressLayout.setVisibility(View.VISIBLE);
		loginLayout.setVisibility(View.GONE);
		loadingText.setText("请稍候...");
		// Spins the loading image about its own centre, one full turn every 1000 ms. The repeat
		// count of Integer.MAX_VALUE keeps it turning until hideLoading clears the animation.
		RotateAnimation ra = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		ra.setDuration(1000);
		ra.setInterpolator(new LinearInterpolator());
		ra.setRepeatCount(Integer.MAX_VALUE);
		loadingIcon.startAnimation(ra);
	}

	/**
	 * 隐藏正在登录的动画
	 */
	private void hideLoading() {
		// Exact reverse of showLoading. It is also safe to call when the panel was never shown.
		loginLayout.setVisibility(View.VISIBLE);
		progressLayout.setVisibility(View.GONE);
		loadingIcon.clearAnimation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops queued handler messages so none run against a destroyed activity.
		handler.removeCallbacksAndMessages(null);

	}

	

	@Override
	public void onLoaded(List<Book> books1, List<Book> books2) {
		// The shelf lists are not used here; a completed sync only triggers navigation.
		navigateAfterLogin();
	}

	@Override
	public void onFailed(String message) {
		AppUtils.showToast(activity, R.drawable.tips_error, R.string.book_info_error);
		// A failed shelf sync still moves on, after showing a warning.
		navigateAfterLogin();
	}

	/*
	 * 根据活动来源跳转到相应界面
	 */
	private void navigateAfterLogin() {
		// The first matching branch wins, so the order sets priority. For example, activityTag
		// "BookShelfLeftFragment" with targetTab 2 opens MainActivity on tab 2. Unpurchased
		// selectedBooks opens OrderActivity instead. When nothing matches, the screen only closes.
		if ((activityTag != null) && ("LeadMajorActivity".equals(activityTag))
				&& (shelfService.hasVisibleShelfBooks(PageExtra.getUserId()))) {
			Intent intent = new Intent(activity, MainActivity.class);
			startActivity(intent);
		} else if ((activityTag != null) && (targetTab != 0)
				&& ("BookShelfLeftFragment".equals(activityTag))) {
			Intent intent = new Intent(activity, MainActivity.class);
			intent.putExtra("target_name", targetTab);
			startActivity(intent);
		} else if (StringUtil.isNotEmpty(selectedBooks)
				&& !shelfService.isBookPurchased(PageExtra.getUserId(), selectedBooks)) {
			Intent intent = new Intent(activity, OrderActivity.class);
			intent.putExtra("selectBooks", selectedBooks);
			activity.startActivity(intent);
		} else if (targetClass != null) {
			Intent i = new Intent(activity, targetClass);
			if (extras != null) {
				i.putExtras(extras);
			}
			// When the target is LeadMajorActivity, no new activity is started; closing this
			// screen is enough.
			if (targetClass == LeadMajorActivity.class) {
				finish();
				return;
			} else {
				startActivity(i);
			}
		}
		// Every path that starts a screen also closes the login page.
		finish();
	}

	private final class KickDialog extends Dialog {

		private List<DeviceInfo> items;
		private String ssoUid;

		/**
		 * Builds the device list from the server's "result" JSON. Invalid JSON throws a
		 * JSONException back to loginListener.
		 */
		protected KickDialog(Context context, String result) throws JSONException {
			super(context, R.style.gldialog);

			View dialogView = View.inflate(getContext(), R.layout.dialog_kick, null);
			final ListView deviceListView = (ListView) dialogView.findViewById(R.id.lv_dialog_kick);
			TextView cancelButton = (TextView) dialogView.findViewById(R.id.tv_cancel_dialog_kick);
			TextView okButton = (TextView) dialogView.findViewById(R.id.tv_ok_dialog_kick);
			items = new ArrayList<DeviceInfo>();
			JSONObject object = new JSONObject(result);
			// optString yields "" when "ssouid" is missing, and that value is sent with the device
			// request.
			ssoUid = object.optString("ssouid");
			JSONArray mlist = object.optJSONArray("mlist");
			for (int i = 0; i < mlist.length(); i++) {
				JSONObject jsonobject = mlist.optJSONObject(i);
				String name = jsonobject.optString("mname");
				String id = jsonobject.optString("mid");
				// Each entry in "mlist" becomes one row, in server order, with its "mname" shown
				// and its "mid" kept for the request.
				items.add(new DeviceInfo(name, id, false));
			}
			deviceListView.setAdapter(new DeviceListAdapter());
			// Pre-checks the first row. The OK button reads the checked position, not a separate
			// selection field.
			deviceListView.setItemChecked(0, true);
			cancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					KickDialog.this.dismiss();
				}
			});
			okButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int selectPosition = deviceListView.getCheckedItemPosition();
					// The checked list position is used directly as an index into items, which the
					// adapter keeps in the same order.
					DeviceInfo deviceInfo = items.get(selectPosition);
					DeviceLoginRequest deviceRequest = new DeviceLoginRequest(getContext(), ssoUid,
							deviceInfo.id, new Response.ErrorListener() {

								@Override
								public void onErrorResponse(VolleyError error) {
									hideLoading();
									Toast.makeText(getContext(), "操作失败", Toast.LENGTH_SHORT).show();
								}
							}, new Response.Listener<ContentValues>() {

								@Override
								public void onResponse(ContentValues response) {
									// On success the dialog closes and the original login is sent
									// again with the same userName and password.
									KickDialog.this.dismiss();
									requestLogin();
								}
							});
					Logger.info("doLogin", deviceRequest.getRequestUrl());
					// The loading panel covers the form during the device request. On error it is
					// hidden and the dialog stays open.
					showLoading();
					BaseApplication.getInstance().addToRequestQueue(deviceRequest);
				}
			});
			setContentView(dialogView);
		}

		
		/**
		 * Holds one device row: its display name and the id sent in the device request.
		 */
		private final class DeviceInfo {
			public String name, id;

			public DeviceInfo(String name, String id, boolean choosen) {
				this.name = name;
				this.id = id;
			}
		}

		private final class DeviceListAdapter extends BaseAdapter {

			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public Object getItem(int position) {
				return items.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses recycled rows and creates a DeviceItemView only when there is none to
				// reuse.
				if (convertView == null) {
					convertView = new DeviceItemView(getContext());
				}
				((DeviceItemView) convertView).bind(items.get(position));
				return convertView;
			}
		}

		
			/**
			 * Implements Checkable so the ListView's check state for the row is passed through to
			 * its CheckBox.
			 */
			private final class DeviceItemView extends RelativeLayout implements Checkable {

				private TextView deviceText;
				private CheckBox checkBox;

				public DeviceItemView(Context context) {
					super(context);
					initView();
				}

				private void initView() {
					View itemView = View.inflate(getContext(), R.layout.item_dialog_kick, null);
					deviceText = (TextView) itemView.findViewById(R.id.tv_device_dialog_kick);
					checkBox = (CheckBox) itemView.findViewById(R.id.rb_device_dialog_kick);
					addView(itemView);
				}

				@Override
				public void setChecked(boolean checked) {
					checkBox.setChecked(checked);
				}

				@Override
				public boolean isChecked() {
					return checkBox.isChecked();
				}

				@Override
				public void toggle() {
					checkBox.toggle();
				}

				public void bind(DeviceInfo info) {
					// A null entry leaves the row's previous text in place.
					if (info != null) {
						deviceText.setText(info.name);
					}
				}

			}

	}

}
