/*
 * Runs the checkout screen for a comma-separated list of book IDs passed in the "selectBooks"
 * intent extra. It first loads the order through BackgroundRequest, whose onSuccess fills the
 * amount fields and calls updateView. The user then picks one of several payment paths, and each
 * path reports back through a listener callback or a local broadcast. A successful payment removes
 * the books from the cart and starts ShelfSyncManager. Its onLoaded callback then fetches download
 * paths with Volley, saves them on a worker thread, and the handler shows the final dialog that
 * leads to MainActivity. Two loading states are shared across these steps: the modal
 * loadingDialog7 and the inline spinner in progressLayout.
 */
package com.obdera.chinaacc.ebook.shopping.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.analytics.UserStatistics;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.app.util.EventTracker;
import com.obdera.chinaacc.ebook.exam.ui.answercard.ConfirmDialogFragment;
import com.obdera.chinaacc.ebook.shelf.db.ShelfSyncManager;
import com.obdera.chinaacc.ebook.shelf.model.Book;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.chinaacc.ebook.shopping.db.ShopCartDao;
import com.obdera.chinaacc.ebook.shopping.model.DownLoadBook;
import com.obdera.chinaacc.ebook.shopping.pay.PaySigner;
import com.obdera.chinaacc.ebook.shopping.request.BackgroundRequest;
import com.obdera.chinaacc.ebook.shopping.request.OrderApi;
import com.obdera.chinaacc.ebook.shopping.request.ResultData;
import com.obdera.chinaacc.ebook.shopping.request2.DownloadPathRequest;
import com.obdera.chinaacc.ebook.shopping.task.SaveBooksTask;
import com.obdera.chinaacc.ebook.view.animation.MessageDialog;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.widget.DialogFactory;
import com.obdera.pay.UnionPayManager;
import com.obdera.pay.WangxiaoPayManager;
import com.obdera.pay.alipay.AlipayManager;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 书籍购买流程界面
 */
public class OrderActivity extends AppBaseActivity implements
		WangxiaoPayManager.WangxiaoPayListener, AlipayManager.AlipayListener,
		UnionPayManager.UnionPayListener, ShelfSyncManager.SyncListener,
		BackgroundRequest.ResultCallback {

	/**
	 * Set to this in initData; the anonymous listeners use it, and it is passed as context and as
	 * the listener to the pay managers.
	 */
	private OrderActivity activity;
	/**
	 * Holds the modal loading dialog, or null when none is shown; showLoading and dismissLoading
	 * keep at most one open.
	 */
	private ProgressDialog loadingDialog7;
	private ImageView unionPayView, alipayView, bookCardPayView;
	/**
	 * Records the last chosen path so the retry button in showPayFailDialog can re-run it; only
	 * "wangxiaoPay", "zhifubaoPay" and "yinlianPay" have a retry branch.
	 */
	private String payType = "";
	/**
	 * Kept as a field, unlike the other managers, because onActivityResult calls queryPayResult on
	 * it; only payUnionPay assigns it.
	 */
	protected UnionPayManager payManager;
	private TextView orderNumText, learnMoneyText, totalMoneyText,
			orderMoneyText, reserveMoneyText, payLabelText;
	private TextView availText;
	private RelativeLayout availLayout;
	private LinearLayout orderLayout;
	private ImageView weixinPayView, orderLinImage;
	/**
	 * At most one instance is registered at a time: it is unregistered on a repeat tap, after it
	 * receives a result, and in onDestroy.
	 */
	private OrderActivity.WxPayReceiver wxPayReceiver;
	private Button wangxiaoPayButton;
	private LinearLayout progressLayout;
	private ImageView loadingIcon;
	private TextView loadingText;
	private ScrollView contentScroll;

	/**
	 * The first five stay null until onSuccess copies them from the order map. selectBooks keeps
	 * the raw ID list for retries, cart removal and download requests.
	 */
	private String orderId, payMoney, countMoney, userCard, cardMoney,
			selectBooks;
	private List<Book> shelfBooks;
	private Handler handler;
	private ProgressDialog progressDialog;
	private MessageDialog confirmDialog;

	private ShopCartDao bookStore;
	/**
	 * Replaced by the list that DownloadPathRequest returns.
	 */
	private ArrayList<DownLoadBook> shoppingBooks;

	/**
	 * 确定去书架并下载
	 */
	private View.OnClickListener refreshClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// This goes through the global sendBroadcast, not LocalBroadcastManager, so only
			// receivers registered with the context see the refresh action.
			confirmDialog.dismiss();
			goToShelfTab();
			Intent intent = new Intent(
					"com.obdera.chinaacc.ebook.refreshAlreadyBuyBooks");
			sendBroadcast(intent);
		}
	};
	/**
	 * 不需要加入，继续去书架
	 */
	private View.OnClickListener toShelfClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			confirmDialog.dismiss();
			goToShelfAfterBuy();
		}
	};
	/**
	 * Receives the download-path result on Volley's main-thread delivery. A non-empty list is
	 * saved by SaveBooksTask on a new thread, which gets the handler. A null or empty list closes
	 * the dialog and leaves for the shelf.
	 */
	Response.Listener<List<DownLoadBook>> orderListener = new Response.Listener<List<DownLoadBook>>() {
		@Override
		public void onResponse(List<DownLoadBook> bookList) {
			// The cast needs the request to deliver an ArrayList; any other List type would throw
			// ClassCastException here.
			shoppingBooks = (ArrayList<DownLoadBook>) bookList;
			if (shoppingBooks != null && shoppingBooks.size() > 0) {
				new Thread(new SaveBooksTask(activity, handler, shoppingBooks, PageExtra.getUserId())).start();
			} else {
				dismissLoading();
				goToShelfTab();
			}
		}
	};
	/**
	 * A failed download-path request is treated like an empty result: there is no retry, and the
	 * user is sent to the shelf tab.
	 */
	Response.ErrorListener orderErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			dismissLoading();
			goToShelfTab();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come after super.onCreate, because it uses activity from initData and the spinner
		// views from initViews.
		loadSelectedBooks();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_order_main);
	}

	@Override
	protected void initData() {
		activity = this;
		shoppingBooks = new ArrayList<DownLoadBook>();
		shelfBooks = new ArrayList<Book>();
		bookStore = new ShopCartDao(activity);
		PageExtra.setNeedRefresh(true);
	}

	@Override
	protected void initViews() {
		orderNumText = (TextView) findViewById(R.id.orderNumTX);
		learnMoneyText = (TextView) findViewById(R.id.learnMoneyTX);
		totalMoneyText = (TextView) findViewById(R.id.totalMoneyTX);
		orderMoneyText = (TextView) findViewById(R.id.orderMoneyTX);
		reserveMoneyText = (TextView) findViewById(R.id.reserveMoneyTX);
		availText = (TextView) findViewById(R.id.availTX);
		payLabelText = (TextView) findViewById(R.id.order_money_text);
		availLayout = (RelativeLayout) findViewById(R.id.AvailLayout);
		orderLayout = (LinearLayout) findViewById(R.id.orderLayout);
		orderLinImage = (ImageView) findViewById(R.id.order_lin);

		alipayView = (ImageView) findViewById(R.id.zhifubao_pay);
		bookCardPayView = (ImageView) findViewById(R.id.bookcard_pay);
		wangxiaoPayButton = (Button) findViewById(R.id.wangxiao_pay);

		unionPayView = (ImageView) findViewById(R.id.yinlian_pay);
		weixinPayView = (ImageView) findViewById(R.id.weixin_pay);

		progressLayout = (LinearLayout) findViewById(R.id.ll_progress);
		loadingIcon = (ImageView) findViewById(R.id.iv_loading);
		loadingText = (TextView) findViewById(R.id.tv_loading_text);
		contentScroll = (ScrollView) findViewById(R.id.order_scroll);

		/**
		 * 初始化导航栏
		 */
		findViewById(R.id.head_left).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Closing the modal dialog before finish() keeps it from being left
						// attached to a finishing window. The transition override then applies to
						// the exit animation.
						EventTracker.trackZfFh(activity);
						dismissLoading();
						finish();
						OrderActivity.this.activity.overridePendingTransition(
								R.anim.in_from_left, R.anim.out_to_right);
					}
				});
		TextView title = (TextView) findViewById(R.id.head_title);
		title.setText("支付页面");
	}

	@Override
	protected void initListeners() {

		/** 微信支付 */
		weixinPayView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventTracker.trackGwcZfWx(activity);
				// The tracking call sits before this guard, so rapid repeat taps are still counted
				// even though only the first one acts.
				if (AppUtils.isDoubleClick()) {
					return;
				}
				// Payment starts only while PageExtra.isLoggedIn() is true. Otherwise the
				// shopping_hasselect_nologin toast is shown.
				if (!PageExtra.isLoggedIn()) {
					AppUtils.showToast(activity, R.drawable.tips_warning,
							R.string.shopping_hasselect_nologin);
				} else {
					payType = "weixin";
					// The result comes back from WXPayEntryActivity as a local broadcast.
					if (wxPayReceiver != null) {
						LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(wxPayReceiver);
					}
					wxPayReceiver = new WxPayReceiver();
					wxPayReceiver.owner = activity;
					// The action string must match the one WxPayReceiver.onReceive compares
					// against: the package name plus ".action.WXPayResult".
					LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
							wxPayReceiver, new IntentFilter(getPackageName() + ".action.WXPayResult"));
					// No payment request is started in this handler. The registered receiver
					// reacts only if another component broadcasts the action.
					showWeixinError();
				}
			}
		});

		/** 支付宝支付 */
		alipayView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventTracker.trackGwcZfZfb(activity);
				if (AppUtils.isDoubleClick()) {
					return;
				}
				if (!PageExtra.isLoggedIn()) {
					AppUtils.showToast(activity, R.drawable.tips_warning,
							R.string.shopping_hasselect_nologin);
				} else {
					payType = "zhifubaoPay";
					// The modal dialog stays up until a pay callback or the later shelf-sync steps
					// call dismissLoading.
					showLoading("正在提交，请稍候...");
					payAlipay();
				}
			}
		});
		/** 网校支付 */
		wangxiaoPayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppUtils.isDoubleClick()) {
					return;
				}
				if (!PageExtra.isLoggedIn()) {
					AppUtils.showToast(activity, R.drawable.tips_warning,
							R.string.shopping_hasselect_nologin);
				} else {
					payType = "wangxiaoPay";
					showLoading("正在提交，请稍候...");
					payWangxiao();
				}
			}
		});

		/** 银联支付 */
		unionPayView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the base class's context field instead of activity, unlike the other
				// buttons.
				EventTracker.trackGwcZfYlk(context);
				if (AppUtils.isDoubleClick()) {
					return;
				}
				if (!PageExtra.isLoggedIn()) {
					AppUtils.showToast(activity, R.drawable.tips_warning,
							R.string.shopping_hasselect_nologin);
				} else {
					payType = "yinlianPay";
					showLoading("正在提交，请稍候...");
					payUnionPay();
				}

			}
		});

		/**
		 * 书卡支付
		 */
		bookCardPayView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventTracker.trackGwcZfXxk(activity);
				if (AppUtils.isDoubleClick()) {
					return;
				}
				if (!PageExtra.isLoggedIn()) {
					AppUtils.showToast(activity, R.drawable.tips_warning,
							R.string.shopping_hasselect_nologin);
				} else {
					// This path does not set payType or show the loading dialog, and this screen
					// stays open underneath BookVerifyActivity.
					goToBookVerify();
				}
			}
		});
	}

	private void payUnionPay() {
		// Needs onSuccess to have run first, since orderId and payMoney are null before that.
		// Results come back through onUnionPaySuccess, onUnionPayFailed and onPayDone, or through
		// onActivityResult.
		payManager = new UnionPayManager(activity,
				new OrderApi());
		payManager.setListener(activity);
		payManager.startPay(PageExtra.getSessionId(), orderId, payMoney);
	}

	private void payWangxiao() {
		// Needs only orderId. The button that leads here is shown only when payMoney parses to 0.
		WangxiaoPayManager payManager = new WangxiaoPayManager(activity,
				new OrderApi());
		payManager.setListener(activity);
		payManager.startPay(orderId);
	}

	private void payAlipay() {

		// PaySigner receives the order ID and amount; the outcome arrives at onZhifubaoPaySuccess
		// or onZhifubaoPayFailed.
		AlipayManager payManager = new AlipayManager(activity, new PaySigner(activity, orderId, payMoney));
		payManager.setListener(activity);
		payManager.startPay();
	}

	private void showWeixinError() {
		AppUtils.showToast(activity, R.drawable.tips_smile,
				R.string.order_weixin_error);
	}

	/**
	 * Each amount is written only when its string is non-null and non-empty, so a missing map key
	 * just leaves that view unchanged. The method always ends by swapping the spinner for the
	 * content.
	 */
	private void updateView() {

		if (!"".equals(orderId) && orderId != null) {
			orderNumText.setText(orderId);
		}

		if (!"".equals(countMoney) && countMoney != null) {
			EventTracker.trackGwcZfJz(activity);
			totalMoneyText.getPaint().setFakeBoldText(true);
			totalMoneyText.setText("￥ " + countMoney);
		}

		if (!"".equals(cardMoney) && cardMoney != null) {
			// The "#" pattern prints no fraction digits, so "12.6" shows as "13". A non-numeric
			// cardMoney falls back to the raw string.
			DecimalFormat format = new DecimalFormat("#");
			reserveMoneyText.getPaint().setFakeBoldText(true);
			try {
				double preMoney = Double.parseDouble(cardMoney);
				reserveMoneyText.setText("￥ " + format.format(preMoney));
			} catch (Exception e) {
				reserveMoneyText.setText("￥ " + cardMoney);
			}
		}
		if (!"".equals(userCard) && userCard != null) {
			learnMoneyText.getPaint().setFakeBoldText(true);
			learnMoneyText.setText("￥ " + userCard);
		}
		if (!"".equals(payMoney) && payMoney != null) {
			// Unlike cardMoney, this parse is not wrapped in a try block, so a non-numeric
			// payMoney throws NumberFormatException. The else branch also needs countMoney to
			// parse.
			double payMoneyDouble = Double.parseDouble(payMoney);
			// The comparison is exact, so "0", "0.0" and "0.00" all select the zero-payment
			// layout, which shows the order total and the wangxiao button.
			if (payMoneyDouble == 0) {
				availLayout.setVisibility(View.VISIBLE);
				orderLayout.setVisibility(View.GONE);
				wangxiaoPayButton.setVisibility(View.VISIBLE);
				orderLinImage.setVisibility(View.GONE);
				availText.getPaint().setFakeBoldText(true);
				availText.setText("￥ " + countMoney);
			} else {
				orderLinImage.setVisibility(View.VISIBLE);
				orderLayout.setVisibility(View.VISIBLE);
				wangxiaoPayButton.setVisibility(View.GONE);
				double countMoneyDouble = Double.parseDouble(countMoney);
				// The remainder is rounded to one decimal, half-up. For example, countMoney "50"
				// and payMoney "12.3" give about 37.7 as a double, which is shown as "37.7".
				BigDecimal bd = new BigDecimal(countMoneyDouble
						- payMoneyDouble).setScale(1, BigDecimal.ROUND_HALF_UP);

				// When both amounts are equal, nothing is covered by other funds, so the remainder
				// row is hidden and the plain pay label is used.
				if (countMoneyDouble == payMoneyDouble) {
					availLayout.setVisibility(View.GONE);
					payLabelText.setText("支付金额：");
				} else {
					availLayout.setVisibility(View.VISIBLE);
					payLabelText.setText("还需支付金额：");
					availText.getPaint().setFakeBoldText(true);
					availText.setText("￥ " + bd.toString());
				}
				payLabelText.getPaint().setFakeBoldText(true);
			}
			orderMoneyText.getPaint().setFakeBoldText(true);
			orderMoneyText.setText("￥ " + payMoney);
		}

		hideLoading();
	}

	private void loadSelectedBooks() { //加载选中的书籍
		String booklist = getIntent()
				.getStringExtra("selectBooks");

		// An empty or missing extra only shows a toast; no request is made and the spinner never
		// starts.
		if ("".equals(booklist) || booklist == null) {
			AppUtils.showToast(activity, R.drawable.tips_error,
					R.string.order_code_error);
		} else {
			this.selectBooks = booklist;
			requestOrder(selectBooks);
		}
	}

	/**
	 * Checking isFinishing avoids showing a fragment on a closing activity. The dialog is not
	 * cancelable, so the user must pick one of the two shelf navigations.
	 */
	private void showSuccessDialog(String content) {
		if (!isFinishing()) {
			ConfirmDialogFragment dialog = new ConfirmDialogFragment();
			dialog.setTitle("温馨提示", 0);
			dialog.setContent(content, 0);
			dialog.setLeftButton("去往书架", 0);
			dialog.setRightButton("继续购书", 0);
			dialog.setCancelable(false);
			dialog.setListener(new ConfirmDialogFragment.ConfirmListener() {
				@Override
				public void onLeftClick() {
					goToShelfTab();
					Intent intent = new Intent(
							"com.obdera.chinaacc.ebook.refreshAlreadyBuyBooks");
					sendBroadcast(intent);
				}

				@Override
				public void onCancel() {

				}

				@Override
				public void onRightClick() {
					goToShelfAfterBuy();
				}
			});
			dialog.show(getSupportFragmentManager(), "showSkipDialog");
		}
	}

	/**
	 * 初始化Handler类
	 */
	@Override
	protected void initHandler() {
		// The no-argument Handler binds to the looper of the thread that runs initHandler, so
		// messages sent from worker threads are handled there. Every message closes the modal
		// dialog, but only what == 30 opens the success dialog.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				dismissLoading();
				switch (msg.what) {
					case 30:
						showSuccessDialog("购买完成，请到书架界面下载");
						break;
					default:
						break;
				}
				// Other message codes pass through to the default handling.
				super.handleMessage(msg);
			}
		};
	}

	private void syncShelf() {
		// When online, the result arrives at onLoaded or onFailed. The handler is also passed on
		// to ShelfSyncManager.
		if (NetworkUtil.isConnected(activity)) {
			ShelfSyncManager shelfSyncManager = new ShelfSyncManager(activity, "OrderActivity", handler);
			shelfSyncManager.setListener(OrderActivity.this);
			shelfSyncManager.requestBookOrder();
		} else {
			dismissLoading();
			AppUtils.showToast(activity, R.drawable.tips_warning,
					R.string.please_online_fault);
			goToShelfTab();
		}
	}

	/**
	 * Signs the request: pkey is the hash of uid + ids + time + the personal key, concatenated in
	 * that order. The same time string is also sent as a parameter, so both must come from this
	 * one call.
	 */
	private void requestDownloadPath(String ids) {

		if (NetworkUtil.isConnected(activity)) {
			// 请求书籍下载地址
			String ebookIds = ids;
			String uid = PageExtra.getUserId();
			Date nowDate = new Date();
			String time = DateUtils.formatDateTime(nowDate);
			String data = uid + ebookIds + time + AppConfig.getPersonalKey();
			String pkey = HashUtil.hash(data);
			Map<String, String> params = new HashMap<String, String>();
			params.put("pkey", pkey);
			params.put("time", time);
			params.put("uid", uid);
			params.put("ebookIDs", ebookIds);
			String downloadPathUrlStr = AppConfig.getMemberApi()
					+ AppConstants.DOWNLOAD_PATH_URL;
			String downloadPathUrl = StringUtil.buildUrl(downloadPathUrlStr, params);
			Logger.info("DownLoadPathRequest", downloadPathUrl);
			DownloadPathRequest downloadPathRequest = new DownloadPathRequest(
					downloadPathUrl,
					orderListener, orderErrorListener);
			BaseApplication.getInstance().getRequestQueue()
					.add(downloadPathRequest);
		} else {
			// The offline branch only shows a toast; the loading dialog and the screen are left as
			// they are.
			AppUtils.showToast(activity, R.drawable.tips_warning,
					R.string.please_online_fault);
		}
	}

	/**
	 * Also used by the order-info retry dialog. Its outcome arrives at onSuccess or onError, and
	 * the inline spinner stays until updateView or onError hides it.
	 */
	private void requestOrder(String bookIds) {
		showLoadingAnimation();
		OrderApi api = new OrderApi();

		BackgroundRequest request = new BackgroundRequest(
				this.getApplicationContext(), api);
		request.setListener(this);

		request.startRequest(PageExtra.getUserId(), bookIds);
	}

	private void dismissLoading() {
		// Nulling the field makes repeated calls harmless; calling this with no dialog open does
		// nothing.
		if (context != null && loadingDialog7 != null) {
			loadingDialog7.cancel();
			loadingDialog7 = null;
		}
	}

	private void showLoading(String tip) {
		if (context != null) {
			// Cancels any dialog still open so that a new call never stacks a second one.
			if (loadingDialog7 != null) {
				loadingDialog7.cancel();
				loadingDialog7 = null;
			}
			loadingDialog7 = DialogFactory.createLoadingDialog(this, tip);
			loadingDialog7.setCancelable(false);
			loadingDialog7.show();
		}
	}

	/**
	 * Retry re-runs the path recorded in payType without showing the loading dialog again; "取消"
	 * finishes the activity.
	 */
	private void showPayFailDialog(String content) {
		if (!isFinishing()) {
			ConfirmDialogFragment dialog = new ConfirmDialogFragment();
			dialog.setTitle("温馨提示", 0);
			dialog.setContent(content, 0);
			dialog.setLeftButton("重试", 0);
			dialog.setRightButton("取消", 0);
			dialog.setListener(new ConfirmDialogFragment.ConfirmListener() {
				@Override
				public void onLeftClick() {

					if ("wangxiaoPay".equals(payType)) {
						payWangxiao();
					} else if ("zhifubaoPay".equals(payType)) {
						payAlipay();
					} else if ("yinlianPay".equals(payType)) {
						payUnionPay();
					}

				}

				@Override
				public void onCancel() {

				}

				@Override
				public void onRightClick() {
					activity.finish();
				}
			});
			dialog.show(getSupportFragmentManager(), "showFaultDialog");
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void showOrderInfoErrorDialog(String content) {
		if (!isFinishing()) {
			ConfirmDialogFragment dialog = new ConfirmDialogFragment();
			dialog.setTitle("温馨提示", 0);
			dialog.setContent(content, 0);
			dialog.setLeftButton("重试", 0);
			dialog.setRightButton("取消", 0);
			dialog.setListener(new ConfirmDialogFragment.ConfirmListener() {
				@Override
				public void onLeftClick() {
					// Reloads the order with the same ID list; a second failure reopens this
					// dialog.
					requestOrder(selectBooks);
				}

				@Override
				public void onCancel() {

				}

				@Override
				public void onRightClick() {
					activity.finish();
				}
			});
			dialog.show(getSupportFragmentManager(), "showOrderInfoDialog");
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// Closes the modal dialog before the default back handling finishes the activity.
			case KeyEvent.KEYCODE_BACK:
				dismissLoading();
				break;
			default:
				break;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Finishes this screen and opens MainActivity. It differs from goToShelfAfterBuy only in the
	 * value of the "1" extra: 0 here, 1 there.
	 */
	private void goToShelfTab() {
		finish();
		Intent intent = new Intent(activity, MainActivity.class);
		intent.putExtra("target_name", 1);
		intent.putExtra("1", 0);
		startActivity(intent);
	}

	private void goToShelfAfterBuy() {
		finish();
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("target_name", 1);
		intent.putExtra("1", 1);
		startActivity(intent);
	}

	private void goToBookVerify(){
		Intent intent = new Intent(activity, BookVerifyActivity.class);
		startActivity(intent);
		activity.overridePendingTransition(R.anim.activity_left_out,
				R.anim.activity_anim);
	}

	/**
	 * 订单信息获取成功回调
	 */
	@Override
	public void onSuccess(ResultData rd) {
		// The map arrives through an unchecked cast. The keys "usercard" and "orderid" are
		// lowercase, unlike the other three, and any missing key leaves its field null.
		dismissLoading();//hide dialog

		Map<String, String> map = (Map<String, String>) (rd.get("map"));
		cardMoney = map.get("cardMoney");
		payMoney = map.get("payMoney");
		countMoney = map.get("countMoney");
		userCard = map.get("usercard");
		orderId = map.get("orderid");

		updateView();
	}

	/**
	 * 订单信息获取失败回调
	 */
	@Override
	public void onError() {
		// Hides both loaders before offering to reload the order.
		dismissLoading();
		hideLoading();
		showOrderInfoErrorDialog("数据加载错误");
	}

	// 显示加载动画
	private void showLoadingAnimation() {
		progressLayout.setVisibility(View.VISIBLE);
		contentScroll.setVisibility(View.GONE);
		loadingText.setText("正在获取订单,请稍候...");
		// Rotates around the icon's centre once per second with Integer.MAX_VALUE repeats, which
		// keeps it spinning until hideLoading clears the animation.
		RotateAnimation mLoadingAnimation = new RotateAnimation(0, 360,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mLoadingAnimation.setDuration(1000);
		mLoadingAnimation.setInterpolator(new LinearInterpolator());
		mLoadingAnimation.setRepeatCount(Integer.MAX_VALUE);
		loadingIcon.startAnimation(mLoadingAnimation);
	}

	private void hideLoading() {
		progressLayout.setVisibility(View.GONE);
		contentScroll.setVisibility(View.VISIBLE);
		loadingIcon.clearAnimation();
	}

	/**
	 * 网销支付成功回调
	 */
	@Override
	public void onWangxiaoPaySuccess() {
		// Every success callback in this class follows the same sequence: toast, remove the books
		// from the cart, then sync the shelf.
		AppUtils.showToast(activity, R.drawable.tips_smile,
				R.string.order_success_ok);
		saveBooksToShelf();
		syncShelf();
	}

	/**
	 * 从购物车中移除已购买的书籍
	 */
	public void saveBooksToShelf(){
		// With "5,7", the loop removes "5" and then "7". With a single ID such as "5", the else
		// branch passes the whole string.
		String[] bookList = selectBooks.split(",");
		if (bookList.length > 1) {
			for (int i = 0; i < bookList.length; i++) {
				String id = bookList[i];
				bookStore.removeFromCart(id);
			}
		} else {
			bookStore.removeFromCart(selectBooks);
		}
	}

	/**
	 * 订单获取失败回调
	 */
	@Override
	public void onOrderQueryFailed() {
		// Offers to reload the order, not to retry the payment.
		dismissLoading();
		showOrderInfoErrorDialog("数据加载错误");
	}

	/**
	 * 支付宝支付成功回调
	 */
	@Override
	public void onZhifubaoPaySuccess() {
		AppUtils.showToast(activity, R.drawable.tips_smile,
				R.string.order_success_ok);

		saveBooksToShelf();
		syncShelf();
	}

	/**
	 * 支付宝支付失败回调
	 */
	@Override
	public void onZhifubaoPayFailed() {
		dismissLoading();
		showPayFailDialog("支付宝支付失败");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reads "pay_result" case-insensitively. "success" asks the server through payManager, so
		// it needs payUnionPay to have set that field. "fail" reuses onUnionPayFailed, and
		// "cancel" opens the retry dialog.
		if (data != null) {
			Bundle bundle = data.getExtras();
			String result = bundle.getString("pay_result");
			if (result != null) {
				if (result.equalsIgnoreCase("success")) {
					payManager.queryPayResult(PageExtra.getSessionId());
				} else if (result.equalsIgnoreCase("fail")) {
					onUnionPayFailed();
				} else if (result.equalsIgnoreCase("cancel")) {
					showPayFailDialog("您取消了支付");
				}
			}
		}
	}

	/**
	 * 银联支付成功回调
	 */
	@Override
	public void onUnionPaySuccess() {
		AppUtils.showToast(activity, R.drawable.tips_success,
				R.string.order_success_yinlian);
		saveBooksToShelf();
		syncShelf();
	}

	@Override
	public void onPayDone() {
		dismissLoading();
	}

	/**
	 * 银联支付失败回调
	 */
	@Override
	public void onUnionPayFailed() {
		dismissLoading();
		showPayFailDialog("银联支付失败");
	}

	@Override
	protected void onDestroy() {
		// Drops pending messages so none reach this activity after it is destroyed.
		handler.removeCallbacksAndMessages(null);
		if(wxPayReceiver != null){
			LocalBroadcastManager.getInstance(getApplicationContext())
					.unregisterReceiver(wxPayReceiver);
		}
		super.onDestroy();
	}

	@Override
	public void onLoaded(List<Book> downloadBooks, List<Book> downloadedBooks) {
		// Download paths are requested for selectBooks, the IDs just paid for, not for the
		// returned list. The list only decides whether to go on; when it is null or empty, the
		// user is sent to the shelf with a toast.
		shelfBooks = downloadBooks;
		if (shelfBooks != null && shelfBooks.size() > 0) {
			requestDownloadPath(selectBooks);
			syncBookFiles(selectBooks);
		} else {
			dismissLoading();
			AppUtils.showToast(activity, R.drawable.tips_error,
					R.string.user_no_shopingbook);
			goToShelfTab();
		}
	}
	@Override
	public void onFailed(String tip) {
		// 隐藏订单请求中
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// 隐藏书籍同步中
		dismissLoading();
		AppUtils.showToast(activity, R.drawable.tips_error,
				R.string.user_no_shopingbook);
		goToShelfTab();
	}


	/**
	 * 同步书本信息到服务器
	 */
	private void syncBookFiles(final String shoppingBooks) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (!StringUtil.isEmpty(shoppingBooks)) {
						String[] bookList = shoppingBooks.split(",");
						for (String id : bookList) {
							UserStatistics.syncBook(AppPreferences.getInstance().getUid(), id);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}


	/**
	 * 微信支付结果接收器类
	 */
	class WxPayReceiver extends BroadcastReceiver {
		OrderActivity owner;

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null
					&& intent.getAction().equals(
					owner.getPackageName() + ".action.WXPayResult")) {
				boolean isPaySuccess = intent.getBooleanExtra("WXPayResult",
						false);
				if (isPaySuccess) {
					AppUtils.showToast(context, R.drawable.tips_smile,
							R.string.order_success_ok);
					owner.saveBooksToShelf();
					owner.syncShelf();
				} else {
					owner.showPayFailDialog("微信支付失败");
				}
				if(owner.wxPayReceiver != null){
					LocalBroadcastManager.getInstance(owner.getApplicationContext())
							.unregisterReceiver(owner.wxPayReceiver);
				}
			}
		}
	}
}
