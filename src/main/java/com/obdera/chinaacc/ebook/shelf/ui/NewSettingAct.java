/*
 * Shows the app's settings screen and routes each tapped row to an action: opening message,
 * feedback and about screens, checking for updates, logging in or out, toggling automatic mistake
 * collection and debug logging, and wiping all local data. Views are bound in initViews and wired
 * in initListeners, and refreshViews and refreshMsgCount read login state, the saved preference
 * and the unread count again on every onResume. A single main-thread Handler, messageHandler,
 * receives push-history change notices from the content observer and result codes from the
 * background wipe thread. A wipe then triggers a delayed restart of the app.
 */
package com.obdera.chinaacc.ebook.shelf.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.app.util.DeleteConfirmDialog;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.AboutActivity;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;
import com.obdera.chinaacc.ebook.app.ui.FeedbackActivity;
import com.obdera.chinaacc.ebook.app.ui.LoginActivity;
import com.obdera.chinaacc.ebook.app.ui.ModelApplication;
import com.obdera.chinaacc.ebook.app.ui.RegisterWebActivity;
import com.obdera.chinaacc.ebook.exam.ui.answercard.ConfirmDialogFragment;
import com.obdera.chinaacc.ebook.faq.db.UserFaqDao;
import com.obdera.chinaacc.ebook.jpush.JPushHistoryContentProvider;
import com.obdera.chinaacc.ebook.jpush.MsgActivity;
import com.obdera.chinaacc.ebook.jpush.util.JPushStatusHelper;
import com.obdera.chinaacc.ebook.push.db.PushMessageDao;
import com.obdera.chinaacc.ebook.read.media.Throttle;
import com.obdera.chinaacc.ebook.shopping.db.ShopCartDao;
import com.obdera.frame.config.Config;
import com.obdera.frame.config.SharedPrefStore;
import com.obdera.frame.jpush.ui.JPushHistoryObserver;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.AppInfoUtil;
import com.obdera.frame.util.FileUtil;
import com.obdera.frame.util.NetUtil;

import java.io.File;

/**
 * 设置界面
 */
public class NewSettingAct extends AppBaseActivity
{

	/**
	 * 返回键
	 */
	private ImageView backButton;

	/**
	 * 操作按钮
	 */

	private RelativeLayout msgRow, autoCollectRow;
	/**
	 * The row fields are bound in initViews, and refreshViews dereferences them in onResume, so
	 * they must be bound before the first resume.
	 */
	private TextView feedbackRow, aboutRow, updateRow;
	private TextView uploadLogText,  msgCountText, titleText;
	private ImageView autoCollectSwitch;
	private UserFaqDao faqManager;
	private PushMessageDao pushManager;
	private ShopCartDao shoppingManager;

	private TextView registerText;
	private Button loginButton;

	private TextView clearCacheText;
	private TextView debugModeText;
	View titleBar;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
	 * activity.
	 */
	private JPushHistoryObserver jpushObserver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Field initializers run before onCreate, so messageHandler already exists here. Passing
		// true also reports changes under child URIs of historyUri.
		jpushObserver = new JPushHistoryObserver(messageHandler);
		getContentResolver().registerContentObserver(
				JPushHistoryContentProvider.historyUri, true,
				jpushObserver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshViews();
		refreshMsgCount();
	}

	@Override
	protected void initData() {
		super.initData();
		shoppingManager = new ShopCartDao(activity);
	}

	/**
	 * Keeps the login button and the auto-collect switch in step with stored state; the switch's
	 * Boolean tag is what onClick later reads to decide which way to toggle.
	 */
	private void refreshViews() {
		if (PageExtra.isLoggedIn()) {
			loginButton.setText("退出登录");
			loginButton.setBackgroundResource(R.drawable.setting_login_out);
			registerText.setVisibility(View.GONE);
		} else {
			loginButton.setText("登录");
			loginButton
					.setBackgroundResource(R.drawable.public_btn_blue_orange_selector);
			registerText.setVisibility(View.VISIBLE);
		}
		boolean isAuto = AppPreferences.getInstance().isAutoCollectMistake();
		if (isAuto) {
			autoCollectSwitch.setImageResource(R.drawable.btn_on);
			autoCollectSwitch.setTag(true);
		} else {
			autoCollectSwitch.setImageResource(R.drawable.btn_off);
			autoCollectSwitch.setTag(false);
		}
	}

	/**
	 * Created as a field initializer while the activity is being constructed, so it is bound to
	 * the main thread's looper and can show toasts for work done on the background wipe thread.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Codes 100 and 101 come from clearCache; both texts announce a restart because
			// restartRunnable is posted whichever way the clear went.
			case 100:
				Toast.makeText(activity, "清除数据成功,程序将自动重启，请稍候",
						Toast.LENGTH_SHORT).show();
				break;
			case 101:
				Toast.makeText(activity, "缓存清除失败,程序将自动重启，请稍候",
						Toast.LENGTH_SHORT).show();
				break;

			// 推送消息记录变化，刷新未读数
			case 12357001:
				// The observer was given this handler in onCreate, so a change under the
				// push-history URI lands here and refreshes the badge on the main thread.
				refreshMsgCount();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void initLayout() {
		super.initLayout();
		setContentView(R.layout.new_setting_content);
	}

	@Override
	protected void initViews() {
		super.initViews();
		faqManager = new UserFaqDao();
		pushManager = new PushMessageDao(activity);
		titleBar = findViewById(R.id.titlebarTextView);
		backButton = (ImageView) titleBar.findViewById(R.id.head_left);
		titleText = (TextView) titleBar.findViewById(R.id.head_title);
		autoCollectSwitch = (ImageView) findViewById(R.id.is_auto_collect_misq);
		autoCollectRow = (RelativeLayout) findViewById(R.id.is_auto_collect_misq_rl);
		msgRow = (RelativeLayout) findViewById(R.id.msg_rl);
		msgCountText = (TextView) findViewById(R.id.msg_count);
		feedbackRow = (TextView) findViewById(R.id.feedback_rl);
		aboutRow = (TextView) findViewById(R.id.about_app_rl);
		updateRow = (TextView) findViewById(R.id.check_update_rl);
		clearCacheText = (TextView) findViewById(R.id.setting_clear);
		debugModeText = (TextView) findViewById(R.id.tv_open_debug);

		// The upload-log row is shown only while debug logging is on, matching what
		// toggleDebugMode sets later.
		uploadLogText = (TextView) findViewById(R.id.tv_upload_log);
		//如果已开启调试模式，文本框内容更改
		if (Logger.isDebug) {
			debugModeText.setText("已开启调试模式");
			uploadLogText.setVisibility(View.VISIBLE);
		} else {
			debugModeText.setText("已关闭调试模式");
			uploadLogText.setVisibility(View.GONE);
		}

		loginButton = (Button) findViewById(R.id.login_state);
		registerText = (TextView) findViewById(R.id.register_account);

		titleText.setText("设置");
	}

	@Override
	protected void initListeners() {
		super.initListeners();

		backButton.setOnClickListener(this);
		msgRow.setOnClickListener(this);
		feedbackRow.setOnClickListener(this);
		aboutRow.setOnClickListener(this);
		updateRow.setOnClickListener(this);
		autoCollectSwitch.setOnClickListener(this);
		autoCollectRow.setOnClickListener(this);

		loginButton.setOnClickListener(this);
		registerText.setOnClickListener(this);
		
		uploadLogText.setOnClickListener(this);
		debugModeText.setOnClickListener(this);
		clearCacheText.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
		case R.id.head_left:
			finish();
			break;
		case R.id.msg_rl:
			openMessages();
			break;

		// The whole row and the switch image share one toggle, so a tap on either flips the tag,
		// the image and the stored preference together.
		case R.id.is_auto_collect_misq_rl:
		case R.id.is_auto_collect_misq:
			Boolean isAuto = (Boolean) autoCollectSwitch.getTag();
			if (isAuto) {
				autoCollectSwitch.setImageResource(R.drawable.btn_off);
				autoCollectSwitch.setTag(false);
				AppPreferences.getInstance().setAutoCollectMistake(false);
			} else {
				autoCollectSwitch.setImageResource(R.drawable.btn_on);
				autoCollectSwitch.setTag(true);
				AppPreferences.getInstance().setAutoCollectMistake(true);
			}
			break;
		case R.id.feedback_rl:
			openFeedback();
			break;
		case R.id.about_app_rl:
			openAbout();
			break;
		case R.id.check_update_rl:
			// checkUpdate runs only when Throttle.checkInterval(1500) returns false, so taps that
			// Throttle rejects do not start an update check.
			if (!Throttle.checkInterval(1500)) {
				checkUpdate();
			}
			break;
		case R.id.setting_clear:
			showClearDialog();
			break;
		case R.id.tv_open_debug:
			toggleDebugMode();
			break;
		case R.id.tv_upload_log:
			Logger.uploadLog(activity);
			break;
		case R.id.login_state:
			// The branch follows the same login test as refreshViews, so the button acts on
			// whatever label it currently shows.
			if (PageExtra.isLoggedIn()) { // 已经登录
				showLogoutDialog();
			} else { // 未登录
				Intent intent = new Intent(activity, LoginActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.register_account:
			Intent intent = new Intent(activity, RegisterWebActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	protected void afterInit() {
		super.afterInit();

	}

	// 进入系统消息界面
	private void openMessages() {
		Intent intent = new Intent(activity, MsgActivity.class);
		startActivity(intent);
		activity.overridePendingTransition(R.anim.activity_right_out,
				R.anim.activity_anim);
	}

	// 弹出清理信息选项
	private void showClearDialog() {
		// The content view's fields are filled after show(), and its confirm listener replaces the
		// default so that confirming starts the wipe.
		final DeleteConfirmDialog dialog = new DeleteConfirmDialog(activity);
		dialog.show();
		DeleteConfirmDialog.DeleteConfirmView dialogView = dialog.getContentView();
		dialogView.titleView.setText("请确认");
		dialogView.messageView.setText(Html
				.fromHtml("<font color='#FF0000'>！！！警告！！！</font>"
						+ "<br>此操作将永久删除该应用的所有本地数据，包括已下载的书籍，缓存数据等，慎用此功能！按确定删除。"));
		dialogView.cancelView.setText("取消");
		dialogView.confirmView.setText("确定");
		dialogView.confirmView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
				final ProgressDialog dialog = com.obdera.frame.widget.DialogUtil
						.createProgressDialog(activity, "清理中...");
				dialog.setCancelable(false);
				dialog.show();

				// The deletion runs off the main thread; the restart is posted through
				// messageHandler with a 1000 ms delay so the toast queued by clearCache can appear
				// first.
				new Thread() {
					public void run() {
						deleteLocalData();
						clearCache();
						messageHandler.postDelayed(restartRunnable, 1000);
						dialog.cancel();
					};
				}.start();
			}
		});
	}

	/**
	 * 删除本地私有目录数据库和存储卡文件
	 */
	private void deleteLocalData() {
		// Both deletions share one try block, so an exception while deleting the internal
		// directory also skips the external-storage delete; the error is only logged.
		try {
			String internalPath = "/data/data/" + getPackageName();
			FileUtil.delete(internalPath);
			Logger.info(TAG, "删除私有目录数据库");
			// For example, a storage path of /sdcard and a basepath property of books give
			// /sdcard/books as the directory removed.
			String sdcardPath = AppUtils
					.getExternalStoragePath()
					+ File.separator
					+ Config.getInstance().getProperties()
							.getProperty("basepath");
			FileUtil.delete(sdcardPath);
			Logger.info(TAG, "删除存储卡目录");
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage());
		}
	}

	/** 清除缓存 */
	public void clearCache() {
		// SharedPrefStore is initialised with this activity before clearAll. Success reports 100
		// and any exception reports 101, and in both cases the handler shows the matching toast.
		try {
			SharedPrefStore.init(this);
			SharedPrefStore.clearAll();
			messageHandler.sendEmptyMessage(100);
		} catch (Exception e) {
			e.printStackTrace();
			messageHandler.sendEmptyMessage(101);
		}
	}

	/**
	 * 重启应用程序
	 */
	private Runnable restartRunnable = new Runnable() {
		@Override
		public void run() {
			((ModelApplication) ModelApplication.getInstance()).exit();
			restartApp();
			com.obdera.frame.util.ProcessUtil.exitProcess(activity);
		}
	};

	/**
	 * 重启应用程序
	 */
	private void restartApp() {
		// The launch intent is the one the system uses to start this package from the launcher;
		// FLAG_ACTIVITY_CLEAR_TOP is added to it before it is started.
		Intent intent = activity.getPackageManager()
				.getLaunchIntentForPackage(AppInfoUtil.getPackageName(activity));
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	// 进入反馈界面
	private void openFeedback() {
		Intent intent = new Intent(activity, FeedbackActivity.class);
		startActivity(intent);
		activity.overridePendingTransition(R.anim.activity_right_out,
				R.anim.activity_anim);
	}

	// 进入关于界面
	private void openAbout() {
		Intent intent = new Intent(activity, AboutActivity.class);
		startActivity(intent);
		activity.overridePendingTransition(R.anim.activity_right_out,
				R.anim.activity_anim);
	}

	// 检查更新
	private void checkUpdate() {
		// Without a network the check stops here with a toast; otherwise an UpdateChecker tagged
		// with the caller name "SETTING" does the rest.
		if (!NetUtil.isNetworkAvailable(activity)) {
			Toast.makeText(activity, "请联网后再试!", Toast.LENGTH_SHORT).show();
			return;
		}
		com.obdera.frame.update.UpdateChecker update = new com.obdera.frame.update.UpdateChecker(
				activity, "SETTING");
		update.check();
	}

	protected void showLogoutDialog() {
		// 显示注销Dialog
		ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
		confirmDialog.setTitle("退出提示", 0);
		confirmDialog.setContent("您真的要注销吗？", 0);
		// The left button is the confirm action here, so onLeftClick performs the logout and the
		// right and cancel callbacks deliberately do nothing.
		confirmDialog.setLeftButton("确定", 0);
		confirmDialog.setRightButton("取消", 0);
		confirmDialog.setListener(new ConfirmDialogFragment.ConfirmListener() {

			@Override
			public void onRightClick() {

			}

			@Override
			public void onLeftClick() {
				AppUtils.logout(activity);
			}

			@Override
			public void onCancel() {

			}
		});
		confirmDialog.show(getSupportFragmentManager(),
				"cancelLoginDialog");
	}

	private void refreshMsgCount() {
		// A count of 3 shows "3" in the badge; zero or any negative value hides it.
		int unread = JPushStatusHelper.getUnreadCount(activity);
		if (unread > 0) {
			msgCountText.setVisibility(View.VISIBLE);
			msgCountText.setText(String.valueOf(unread));
		} else {
			msgCountText.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		// The null check covers an activity destroyed before onCreate reached the registration.
		if (jpushObserver != null) {
			getContentResolver().unregisterContentObserver(jpushObserver);
		}
		super.onDestroy();
	}
	
	/**
	 * 开启或关闭调试模式
	 * */
	public void toggleDebugMode() {
		// The labels are chosen from the old value before it flips: with isDebug true the text
		// becomes the disabled label and upload is hidden, then isDebug becomes false and false is
		// saved.
		if (Logger.isDebug) {
			debugModeText.setText("已关闭调试模式");
			uploadLogText.setVisibility(View.GONE);
		} else {
			debugModeText.setText("已启用调试模式");
			uploadLogText.setVisibility(View.VISIBLE);
		}
		Logger.isDebug = !Logger.isDebug;
		AppPreferences.getInstance().setUsingDebug(Logger.isDebug);
		Logger.debug(TAG, " logger.isdebug" + Logger.isDebug);
	}
}
