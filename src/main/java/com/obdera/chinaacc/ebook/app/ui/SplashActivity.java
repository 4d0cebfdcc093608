/*
 * Runs the startup sequence after the base splash class finishes launching. It first checks
 * external storage. It then restores the cached account and either logs in online, marks the user
 * logged in offline, or skips login. Next it fetches the major list and routes to the guide or
 * main screen. A Handler carries the steps between callbacks and threads: message 110 starts the
 * online login, 111 does the offline login, 112 means no saved user, 3 navigates onward, and 1
 * closes the screen after a delay. A successful online login also starts the analysis thread and
 * resubmits stored exam papers in the background. initData creates the DAOs and the handler that
 * every later step relies on.
 */
package com.obdera.chinaacc.ebook.app.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.analytics.UserStatistics;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.database.MajorDao;
import com.obdera.chinaacc.ebook.app.database.MajorSyncTask;
import com.obdera.chinaacc.ebook.app.database.SchemaUpgrader;
import com.obdera.chinaacc.ebook.app.database.UserDao;
import com.obdera.chinaacc.ebook.app.entity.BookInfo;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.entity.UserAccount;
import com.obdera.chinaacc.ebook.app.request.MajorListRequest;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.exam.model.progress.ExamPaper;
import com.obdera.chinaacc.ebook.exam.net.SubmitExamTask;
import com.obdera.chinaacc.ebook.exam.service.ExamSubmitDao;
import com.obdera.chinaacc.ebook.jpush.util.JPushStatusHelper;
import com.obdera.chinaacc.ebook.shelf.db.BookShelfDao;
import com.obdera.chinaacc.ebook.shelf.download.DownloadPrefs;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.analysis.AnalysisThread;
import com.obdera.frame.crypto.CipherUtil;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.Logger;
import com.obdera.frame.request.LoginRequest;
import com.obdera.frame.request.RequestRecorder;
import com.obdera.frame.util.ExitUtil;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StorageUtils;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.util.TimeUtil;
import com.obdera.frame.widget.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SplashActivity extends AppBaseSplashActivity {

	public static final String LOG_TAG = SplashActivity.class.getSimpleName();
	/**
	 * Created in initHandler, passed to MajorSyncTask, and cleared of pending work in onDestroy.
	 */
	private Handler handler;
	private SplashActivity activity;

	private MajorDao majorDao;
	private UserDao accountDbHelper;
	/**
	 * Loaded by loadLoginAccount with the password already decrypted; read by the login request,
	 * the success listener and message 111.
	 */
	private UserAccount loginAccount;
	private ModelApplication app;

	/**
	 * A null or empty list takes the same path as a request error. Otherwise the list is synced on
	 * a new thread that gets the handler, and the request path is recorded.
	 */
	Response.Listener<List<BookInfo>> majorSuccessListener = new Response.Listener<List<BookInfo>>() {
		@Override
		public void onResponse(List<BookInfo> infos) {
		    Logger.debug(LOG_TAG, "majorSuccessListener");
			if (infos == null || infos.isEmpty()) {
				AppUtils.showToast(activity, R.drawable.tips_error,
						R.string.booklead_no_major);
				showNoData();
				return;
			}
		    Thread thread = new Thread(new MajorSyncTask(activity, handler, infos));
            thread.start();
            RequestRecorder.record(AppConstants.MAJOR_LIST_PATH);
		}
	};
	Response.ErrorListener majorErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Logger.debug(LOG_TAG, "majorErrorListener");
			AppUtils.showToast(activity, R.drawable.tips_error,
					R.string.booklead_no_major);
			showNoData();
		}
	};

	Response.Listener<ContentValues> loginSuccessListener = new Response.Listener<ContentValues>() {
		@Override
		public void onResponse(ContentValues loginInfo) {
		    Logger.debug(LOG_TAG, "loginSuccessListener");
			// A null result ends handling here, without loading majors or navigating.
			if (loginInfo != null) {
				String code = (String) loginInfo.get("code");
				if ("0".equals(code)) {
					PageExtra.setUserName(loginAccount.getUsername());
					PageExtra.setUserId((String) loginInfo.get("uid"));
					PageExtra.setSessionId((String) loginInfo.get("sid"));
					PageExtra.setLoggedIn(true);
					// 登录后开启极光推送
					JPushStatusHelper.broadcastLoginState(context, true);
					UserStatistics.onLogin((String) loginInfo.get("uid"),
							loginAccount.getUsername());
					AnalysisThread analysisTask = ((BaseApplication) getApplication()).getAnalysisThread();
					// The interval passed is 2*60*1000 = 120000.
					analysisTask.setInterval(2*60*1000);
					analysisTask.start();
				}
                else if ("-12".equals(code)) {
					UserStatistics.onLoginLimited(
							(String) loginInfo.get("uid"),
							loginAccount
									.getUsername());
					AppUtils.showToast(activity,
							R.drawable.tips_error,
							R.string.login_error_third_device);
				}
                else if ("-18".equals(code)) {
					UserStatistics.onLoginLimited(
							(String) loginInfo.get("uid"),
							loginAccount
									.getUsername());
					AppUtils.showToast(activity,
							R.drawable.tips_error,
							R.string.login_error_device);
				}
				// These calls run for every non-null result, whatever the code, so startup carries
				// on even when the server rejects the login.
				AppUtils.loadOfflineTime(SplashActivity.this);
				loadMajors();
				afterLogin();
                syncExamData();
			}
		}
	};
	Response.ErrorListener loginErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Logger.debug(LOG_TAG, "loginErrorListener");
			error.printStackTrace();
			AppUtils.showToast(activity, R.drawable.tips_error,
					R.string.login_error);
			// Even after a failed login, majors are still loaded so startup can reach the next
			// screen.
			loadMajors();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		splashDelay = 500;
        Logger.debug(LOG_TAG, "onCreate");
		super.onCreate(savedInstanceState);
	}

	private void startUserLogin() {
		Logger.debug(LOG_TAG, "startUserLogin");
		// A cached id whose row is missing or whose password fails to decrypt counts as no user,
		// which leads to message 112.
		String account = PageExtra.getCachedUserId();
		boolean hasLoginUser = false;
		if (StringUtil.isNotEmpty(account)) {
			hasLoginUser = loadLoginAccount(account);
		}
		if (hasLoginUser) {
			// The network check picks online login (110) or offline login (111); the handler then
			// runs the chosen step.
			if (NetworkUtil.isConnected(activity)) {
				Logger.debug(LOG_TAG, "NET_DELAY_TIME");
				handler.sendEmptyMessage(110);
			} else {
				Logger.debug(LOG_TAG, "LOCAL_DELAY_TIME");
				handler.sendEmptyMessage(111);
			}
		} else {
			handler.sendEmptyMessage(112);
		}
	}

	/**
	 * 有网络时请求专业列表，否则直接进入下一页
	 */
	private void loadMajors() {
		// When offline, the major fetch is skipped and navigation happens immediately with
		// whatever is stored locally.
		if (NetworkUtil.isConnected(activity)) {
			requestMajorList();
		} else {
			AppUtils.showToast(activity, R.drawable.tips_warning,
					R.string.please_online_fault);
            Logger.debug(LOG_TAG, "startMajorDate: please_online_fault");
			navigateNext();
		}
	}

	/**
	 * 加载当前登录的用户
	 */
	private boolean loadLoginAccount(String account) {
		boolean hasLoginUser = false;
		// If decryption throws, false is returned but loginAccount stays set, still holding the
		// encrypted password.
		loginAccount = accountDbHelper.findUser(account);
		if (loginAccount != null) {
			try {
				String encryptionKey = AppConstants.appCode;
				String passwordTemp = CipherUtil.decrypt(
						encryptionKey, loginAccount.getPassword());
				loginAccount.setPassword(passwordTemp);
				hasLoginUser = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return hasLoginUser;
	}

	private void navigateNext() {
		Logger.debug(LOG_TAG, "startDateSelect");
		// Defaults to 1 when the package lookup fails.
		int versionCode = 1;
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			versionCode = info.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		Intent intent = new Intent();
		// 第一次进入
		if (AppPreferences.getInstance().getVersion() != versionCode) {
			Logger.debug(LOG_TAG,
					"// 第一次进入");
			AppPreferences.getInstance().setVersion(versionCode);
			intent.setClass(this, GuideActivity.class);
		} else if (!majorDao.hasMajors()) {
			Logger.debug(LOG_TAG ,
					"/intent.setClass(this, GuideActivity.class);");
			intent.setClass(this, GuideActivity.class);
		} else {
			Logger.debug(LOG_TAG ,
					"intent.setClass(this, MainActivity.class);");
			intent.setClass(this, MainActivity.class);
		}
		startActivity(intent);
		finish();
		activity.overridePendingTransition(R.anim.in_from_right,
				R.anim.out_to_left);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back ends the whole process, not just this screen, so no later step of the splash flow
		// runs.
		boolean back = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			activity.finish();
			android.os.Process.killProcess(android.os.Process.myPid());
			back = true;
		} else {
			back = super.onKeyDown(keyCode, event);
		}
		return back;
	}

	private void requestMajorList() {
		Logger.debug(LOG_TAG, "startDateTask");
		if (NetworkUtil.isConnected(activity)) {
			// pkey is the hash of time + personal key, and the time is sent as well so the
			// signature can be checked against it.
			String time = TimeUtil.format(new Date());
			String personalKey = HashUtil.sign(time + AppConfig.getPersonalKey());
			Map<String, String> params = new HashMap<String, String>();
			params.put("pkey", personalKey);
			params.put("time", time);
			final String majorAddress = AppConfig.getMemberApi()
					+ AppConstants.MAJOR_LIST_PATH;
			final String majorUrl = StringUtil.buildUrl(majorAddress,
					params);
			Logger.debug("LeadMajorRequest", majorUrl);
			MajorListRequest request = new MajorListRequest(
					majorUrl, this.majorSuccessListener,
					majorErrorListener);
			BaseApplication.getInstance().getRequestQueue().add(request);
		} else {
			// Unlike loadMajors, the offline branch here only shows a toast and does not navigate.
			AppUtils.showToast(activity, R.drawable.tips_warning,
					R.string.please_online_fault);
            Logger.debug(LOG_TAG, "startDateTask: please_online_fault");
		}

	}

	/**
	 * 没有网络数据,并显示提示语
	 */
	public void showNoData() {
	    Logger.debug(LOG_TAG, "NoData");
		// With no stored majors, message 1 closes the screen after a delay. Otherwise this goes
		// straight to MainActivity and skips the version check in navigateNext.
		if (!majorDao.hasMajors()) {
		    Logger.debug(LOG_TAG ,
					"handler.sendEmptyMessage(Config.CLOSE_APP);");
			handler.sendEmptyMessage(1);
		} else {
            Logger.debug(LOG_TAG ,
                    "Intent intent = new Intent(this, MainActivity.class);");
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
			activity.overridePendingTransition(R.anim.in_from_right,
					R.anim.out_to_left);
		}
	}

	/**
	 * 登陆线程
	 */
	private void startLoginTask() {
	    Logger.debug(LOG_TAG, "startLoginTask");
		// Only reached through message 110 after loadLoginAccount returned true, so loginAccount
		// holds a decrypted password. Offline here gives a toast and nothing more.
		if (NetworkUtil.isConnected(activity)) {
			String loginPassword = loginAccount.getPassword();
			String loginName = loginAccount.getUsername();
			LoginRequest request = new LoginRequest(
					context, loginName, loginPassword, loginErrorListener,
					loginSuccessListener);
			BaseApplication.getInstance().getRequestQueue().add(request);
		} else {
			AppUtils.showToast(activity, R.drawable.tips_warning,
					R.string.please_online_fault);
            Logger.debug(LOG_TAG, "startLoginTask: please_online_fault");
		}
	}

	// ===========================复写父类(基类)的方法==============================================
	@Override
	protected void launchCompleteDoNext() {
		Logger.debug(LOG_TAG, "launchCompleteDoNext");
		// Storage is checked before any login. If it is not ready, the app exits and the login
		// flow never starts.
		boolean notReady = isStorageNotReady();
		if(!notReady){
			startUserLogin();
			// The download check flag is reset on every launch that passes the storage check.
			DownloadPrefs.getInstance().setDownloadCheck(false);
		}else{
			ExitUtil.exit(activity);
		}
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_splash);
	}

	@Override
	protected void initViews() {
	}

	@Override
	protected void initListeners() {
	}

	@Override
	protected void loadData() {
	}

	@Override
	protected void initData() {
		// Order matters: activity and the DAOs are set before initLocalData, which uses
		// accountDbHelper. The handler is also created before super.initData and setUpgrader run.
		activity = this;
		app = (ModelApplication) getApplicationContext();
		majorDao = new MajorDao(activity);
		accountDbHelper = new UserDao(activity);
		initLocalData();
		PageExtra.setNeedRefresh(true);
		initHandler();
		super.initData();
		setUpgrader(new SchemaUpgrader(context));
	}

	/**
	 * 初始化书架数据并创建消息处理器
	 */
	private void initHandler() {
		BookShelfDao bookShelfDao = new BookShelfDao(context);
		// The bookshelf database is initialised here, before the handler exists.
		bookShelfDao.init();
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
			    Logger.debug(LOG_TAG, "updateUI.handleMessage");
				switch (msg.what) {
				case 110:
					startLoginTask();
					break;

				case 111:
					Logger.debug(
							LOG_TAG,
							"case LOCAL_DELAY_TIME:");
					// In offline mode the cached user id is trusted without any server check.
					PageExtra.setLoggedIn(true);
					PageExtra.setUserId(PageExtra.getCachedUserId());
					PageExtra.setUserName(loginAccount.getUsername());
					JPushStatusHelper.broadcastLoginState(context, true);
					loadMajors();
					afterLogin();
					break;

				case 1:
					// Message 1 finishes the screen after a 1000 ms delay; onDestroy removes this
					// runnable if it is still pending.
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							finish();
						}
					}, 1000);
					break;
				case 112:
					loadMajors();
					break;
				case 3:
					// Message 3 moves on to the next screen through navigateNext.
					Logger.info("main", "数据保存成功。");
					navigateNext();
					break;

				default:
					break;
				}
				super.handleMessage(msg);
			}

		};
	}

	/**
	 * 测量显示当前界面的边界
	 */
	private void measureDisplayFrame() {
		Rect frameRect = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frameRect);
	}

	@Override
	protected void onPause() {
		measureDisplayFrame();
		super.onPause();
	}

	/**
	 * 扫描媒体文件
	 * 
	 * @param activity
	 *            上下文
	 * @param path
	 *            路径
	 */
	public static void scanMediaFiles(Context activity, String path) {
		// Looks only one level deep. A file is broadcast when its name contains ".mp4", ".jpg" or
		// ".png" anywhere, so "a.jpg.bak" also matches. Subdirectories are broadcast as paths but
		// not walked.
		if (StringUtil.isNotEmpty(path)) {
			File file = new File(path);
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					if (files[i].isFile()) {
						if (files[i].getName().contains(".mp4")
								|| files[i].getName().contains(".jpg")
								|| files[i].getName().contains(".png")) {
							sendMediaScanBroadcast(activity,
									files[i].getAbsolutePath());
						}
					} else {
						sendMediaScanBroadcast(activity,
								files[i].getAbsolutePath());
					}
				}
			}
		}
	}

	/**
	 * 发送扫描广播
	 */
	public static void sendMediaScanBroadcast(Context activity, String tmpPath) {
		if (activity != null && StringUtil.isNotEmpty(tmpPath)) {
			try {
				Uri localUri = Uri.parse("file://" + tmpPath);
				activity.sendBroadcast(new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, localUri));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 返回 true 表示 SD 卡不可用或空间不足
	 */
	private boolean isStorageNotReady() {
		// Stays true unless an SD card is present and StorageUtils.hasFreeSpace(50, …) passes;
		// each failure shows its own toast.
		boolean notReady = true;
		if (StorageUtils.hasSdCard()) {
			String scanPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			String externalStorage = AppConfig.getBookPath();
			// Below SDK 16 the book directory on external storage is scanned first.
			if (Build.VERSION.SDK_INT < 16) {
				SplashActivity.scanMediaFiles(app, scanPath
						+ File.separator + externalStorage);
			}
			Logger.debug("scanMedia", scanPath);
			if (!StorageUtils.hasFreeSpace(50,
					scanPath)) {
				ToastUtil.showShort(context, "SD卡空间不足!");
			} else {
				notReady = false;
			}
		} else {
			ToastUtil.showShort(context, "请插入SD卡后再使用!");
		}
		return notReady;
	}

	private void afterLogin() {
	}

    private void syncExamData() {
        // Runs off the main thread. It loads the stored exam submissions for the current user and
        // starts SubmitExamTask only if there is at least one.
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                if (PageExtra.isLoggedIn()) {
                    ArrayList<ExamPaper> list = new ExamSubmitDao().loadSubmitHistory(PageExtra.getUserId());
                    if (list.size() > 0) {
                        SubmitExamTask task = new SubmitExamTask(getApplicationContext(), list);
                        task.start();
                    }
                }
            }
        };
        thread.start();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes all pending messages and the delayed finish runnable, so none of them run
		// against a destroyed activity.
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * 初始化本地数据
	 */
	private void initLocalData() {
		// When AppUtils.insertTempUser() returns true, the user row with id "1024" is deleted; any
		// error there is only printed.
		boolean insertTempUser = AppUtils.insertTempUser();
		if (insertTempUser) {
			try {
				accountDbHelper.deleteUser("1024");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
