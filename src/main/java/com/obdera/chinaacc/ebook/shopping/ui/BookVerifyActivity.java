/*
 * Redeems a study card for books. The confirm button requires a logged-in user and a non-empty
 * code, then submitVerifyCode sends a signed request. Its response or error opens a VerifyDialog
 * with status 1 or 0. On status 1, syncShelf shows the progress dialog and asks ShelfSyncManager
 * for the book order, handing it this activity's handler. When that handler gets message 6,
 * checkBookAndDownload reads the purchased ids from the local shelf and downloadBooks requests
 * their download paths. The returned list is saved by SaveBooksTask on a background thread that
 * reports back through the same handler. progressDialog is shared state; any step can cancel it.
 */
package com.obdera.chinaacc.ebook.shopping.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;
import com.obdera.chinaacc.ebook.app.ui.LoginActivity;
import com.obdera.chinaacc.ebook.app.ui.ModelApplication;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.shelf.db.BookShelfDao;
import com.obdera.chinaacc.ebook.shelf.db.ShelfSyncManager;
import com.obdera.chinaacc.ebook.shelf.dialog.VerifyDialog;
import com.obdera.chinaacc.ebook.shelf.model.Book;
import com.obdera.chinaacc.ebook.shelf.network.RechargeResultRequest;
import com.obdera.chinaacc.ebook.shopping.model.DownLoadBook;
import com.obdera.chinaacc.ebook.shopping.request2.DownloadPathRequest;
import com.obdera.chinaacc.ebook.shopping.task.SaveBooksTask;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.widget.DialogFactory;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通过充值卡购买图书
 */
public class BookVerifyActivity extends AppBaseActivity implements ShelfSyncManager.SyncListener {
	private BookVerifyActivity activity;
	private EditText cardNumberInput;
	private Button confirmButton;
	private ModelApplication app;
	private BookShelfDao shelfDao;
	private Handler handler;
	private ProgressDialog progressDialog;
	private boolean verifyPending = true;

	/**
	 * Purchased ids come from the local shelf database as one string and are sent unchanged as
	 * "ebookIDs"; a null or empty string ends the flow by closing the screen.
	 */
	private void checkBookAndDownload() {
		String bookIds = shelfDao.getPurchasedBookIds(PageExtra.getUserId());
		if (bookIds != null && bookIds.length() > 0) {
			downloadBooks(bookIds);
		} else {
			dismissProgress();
			finish();
		}
	}

	/**
	 * progressDialog stays null until syncShelf creates it, so the guard lets the back button and
	 * errors call this at any time.
	 */
	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.cancel();
		}
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_bookverify_main);
	}

	@Override
	protected void initData() {
		this.activity = this;
		verifyPending = true;
		// The application context is cast to ModelApplication.
		app = (ModelApplication) getApplicationContext();
		shelfDao = new BookShelfDao(activity);
	}

	@Override
	protected void initViews() {
		cardNumberInput = (EditText) findViewById(R.id.codetext);
		confirmButton = (Button) findViewById(R.id.certainbutton);
		findViewById(R.id.head_left).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				verifyPending = false;
				dismissProgress();
				onBackPressed();
				activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

			}
		});
		((TextView) findViewById(R.id.head_title)).setText("学习卡充值");
	}

	@Override
	protected void initListeners() {
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// isDoubleClick filters repeated taps so one tap sends at most one card request.
				if (!AppUtils.isDoubleClick()) {
					// PageExtra.getUserId() is the value sent as "uid" in every request of this
					// class, so it must be valid before submitting.
					if (PageExtra.isLoggedIn() && StringUtil.isValidString(PageExtra.getUserId())) {
						String verifyCode = cardNumberInput.getText().toString().trim();
						if (verifyCode != null && StringUtil.isValidString(verifyCode)) {
							submitVerifyCode(verifyCode);
						} else {
							AppUtils.showToast(activity, R.drawable.tips_error, R.string.please_verify_code_fault);
						}
					} else {
						// Without a login the user is sent to LoginActivity and no request is
						// made.
						AppUtils.showToast(activity, R.drawable.tips_warning, R.string.shopping_hasselect_nologin);
						Intent intent = new Intent(activity, LoginActivity.class);
						startActivity(intent);
						activity.overridePendingTransition(R.anim.activity_left_in, R.anim.activity_anim);
					}
				}
			}
		});
	}

	@Override
	protected void afterInit() {
		// Created in afterInit and cleared in onDestroy. Message 6 starts the purchased-book
		// download and 30 closes the screen. Every other listed code dismisses the progress
		// dialog, and most also show an error toast.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 6:
					checkBookAndDownload();
					break;
				case 5:
					dismissProgress();
					AppUtils.showToast(activity, R.drawable.tips_error, R.string.book_info_error);
					break;
				case 7:
					dismissProgress();
					AppUtils.showToast(activity, R.drawable.tips_error, R.string.book_keep_error);
					break;
				case 29:
					dismissProgress();
					AppUtils.showToast(activity, R.drawable.tips_error, R.string.book_download_fault);
					break;
				case 30:
					dismissProgress();
					activity.finish();
					break;
				case 31:
					dismissProgress();
					break;
				case 38:
					dismissProgress();
					AppUtils.showToast(activity, R.drawable.tips_error, R.string.user_no_shopingbook);
					break;
				case 404:
					dismissProgress();
					AppUtils.showToast(activity, R.drawable.tips_warning, R.string.please_online_fault);
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	/**
	 * 会员信息验证
	 */
	Response.Listener<Map<String, Object>> verifyResponseListener = new Response.Listener<Map<String, Object>>() {

		@Override
		public void onResponse(Map<String, Object> response) {
			// Only the string "1" in "code" counts as a pass; a missing or different code opens
			// the failure dialog, whose status 0 clears the input.
			String resultString = (String) response.get("code");
			if (null != resultString && "1".equals(resultString)) { // 验证通过
				VerifyDialog dialog = new VerifyDialog(activity, 1);
				dialog.setListener(dialogListener);
				dialog.show();
			} else {
				VerifyDialog dialog = new VerifyDialog(activity, 0);
				dialog.setListener(dialogListener);
				dialog.show();
			}
		}
	};

	/**
	 * 会员信息验证异常
	 */
	Response.ErrorListener verifyErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			// 验证不通过
			VerifyDialog dialog = new VerifyDialog(activity, 0);
			dialog.setListener(dialogListener);
			dialog.show();
		}
	};

	VerifyDialog.VerifyListener dialogListener = new VerifyDialog.VerifyListener() {

		@Override
		public void onResult(int status) {
			// Status 0 clears the input for retyping, 1 syncs the shelf and downloads the bought
			// books (the screen closes when that ends), and any other value is ignored.
			if (0 == status) {
				// 验证失败,清空输入框
				cardNumberInput.setText("");
			}
			if (1 == status) {
				// 验证成功，同步书架并下载已购图书
				syncShelf();
			}
		}
	};

	/**
	 * 同步书架：已购图书保存后 handler 收到 6，再下载
	 */
	private void syncShelf() {
		// The dialog is created here, so only steps after a successful check have a progress
		// dialog to dismiss.
		progressDialog = DialogFactory.createLoadingDialog(activity, "正在同步图书...");
		progressDialog.show();
		// The handler passed here is the one built in afterInit, so results of the sync arrive in
		// handleMessage.
		ShelfSyncManager syncManager = new ShelfSyncManager(activity, "BookVerifyActivity", handler);
		syncManager.setListener(this);
		syncManager.requestBookOrder();
	}

	/**
	 * 提交验证码审核
	 * 
	 * @param code
	 */
	private void submitVerifyCode(String code) {
		// Without a network no request is made and only a toast is shown.
		if (NetworkUtil.isNetworkAvailable(activity)) {
			// 提交验证返回结果
			Map<String, String> headers = new HashMap<String, String>();
			String uid = PageExtra.getUserId();// 用户id
			String section = PageExtra.getUserName();// 用户名
			String times = DateUtils.formatDateTime(new Date());
			// pkey hashes user name, card number, uid, time string and personal key in that order;
			// the same time string is sent as "time".
			String encryStr = section + code + uid + times + AppConfig.getPersonalKey();
			String pkey = HashUtil.encode(encryStr);
			headers.put("pkey", pkey);
			headers.put("uid", uid);
			headers.put("cardNum", code);
			headers.put("userName", section);
			headers.put("time", times);// 时间标识符
			String url = AppConfig.getMemberApi() + AppConstants.CARD_VERIFY_URL;
			// The parameters are placed into the URL by buildSignedUrl; despite the name "headers"
			// they are not sent as HTTP headers.
			url = StringUtil.buildSignedUrl(url, headers);
			RechargeResultRequest request = new RechargeResultRequest(url, verifyResponseListener, verifyErrorListener);
			BaseApplication.getInstance().getRequestQueue().add(request);
		} else {
			dismissProgress();
			AppUtils.showToast(activity, R.drawable.tips_warning, R.string.please_online_fault);
		}
	}

	/**
	 * 批量下载电子书
	 * 
	 * @param ebookids
	 */
	private void downloadBooks(String ebookids) {
		if (NetworkUtil.isNetworkAvailable(activity)) {
			String uid = PageExtra.getUserId();// 用户id
			String times = DateUtils.formatDateTime(new Date());// 时间戳标识符
			// Hashed in a different order from the card check: uid, id list, time, then personal
			// key.
			String pkey = HashUtil.encode(uid + ebookids + times + AppConfig.getPersonalKey());// 个人密钥
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("pkey", pkey);
			headers.put("time", times);
			headers.put("uid", uid);
			headers.put("ebookIDs", ebookids);
			String url = AppConfig.getMemberApi() + AppConstants.DOWNLOAD_BOOKS_URL;
			url = StringUtil.buildSignedUrl(url, headers);
			DownloadPathRequest request = new DownloadPathRequest(url, bookListListener, downloadErrorListener);
			BaseApplication.getInstance().getRequestQueue().add(request);
		} else {
			dismissProgress();
			AppUtils.showToast(activity, R.drawable.tips_warning, R.string.please_online_fault);
		}
	}

	/**
	 * 下载电子书成功
	 */
	Response.Listener<List<DownLoadBook>> bookListListener = new Response.Listener<List<DownLoadBook>>() {

		@Override
		public void onResponse(List<DownLoadBook> books) {
			// A null or empty list starts no save task, so nothing further is sent to the handler
			// from here.
			if (books != null && books.size() > 0) {
				new Thread(new SaveBooksTask(activity, handler, books, PageExtra.getUserId())).start();
			}
		}
	};

	/**
	 * 下载电子书失败
	 */
	Response.ErrorListener downloadErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {

			dismissProgress();
			AppUtils.showToast(activity, R.drawable.tips_error, R.string.book_download_fault);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The back key cancels the progress dialog before the default handling runs.
		case KeyEvent.KEYCODE_BACK:
			verifyPending = false;
			dismissProgress();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops pending messages so a late save result cannot reach the handler after the activity
		// is gone.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onLoaded(List<Book> shelfBooks, List<Book> bookShelfFromServer) {
		// Without bought books no save task runs and no 6 follows, so the screen closes here.
		if (shelfBooks == null || shelfBooks.isEmpty()) {
			dismissProgress();
			finish();
		}
	}

	/**
	 * A failed shelf request shows a toast and closes the screen.
	 */
	@Override
	public void onFailed(String msg) {
		AppUtils.showToast(activity, R.drawable.tips_error, R.string.book_info_error);
		finish();
	}
}
