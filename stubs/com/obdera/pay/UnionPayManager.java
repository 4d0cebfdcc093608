// Stands in for the maker's in-house payment library (not served by any registry): only the members the app calls.
package com.obdera.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Union pay. No union pay client runs here, so startPay reports failure (success only after a
 * test's PayStandIn.setNextPaymentSucceeds(true)). queryPayResult asks the server whether the
 * current order is paid and reports the answer, after onPayDone.
 */
public class UnionPayManager {

	public interface UnionPayListener {
		void onUnionPaySuccess();

		void onUnionPayFailed();

		void onPayDone();
	}

	private final Activity activity;
	private final PayTask.TaskRequester api;
	private final Handler main = new Handler(Looper.getMainLooper());
	private UnionPayListener listener;
	private String orderId;

	public <T extends PayApi.OrderRequests & PayTask.TaskRequester> UnionPayManager(Activity activity, T api) {
		this.activity = activity;
		this.api = api;
	}

	public void setListener(UnionPayListener listener) {
		this.listener = listener;
	}

	public void startPay(String uid, String orderId, String money) {
		this.orderId = orderId;
		main.post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				if (PayStandIn.takePaymentResult()) {
					listener.onUnionPaySuccess();
				} else {
					listener.onUnionPayFailed();
				}
			}
		});
	}

	/** Asks the server whether the order of the last startPay is paid. */
	public void queryPayResult(String uid) {
		api.orderResultCheck(activity, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (listener == null) {
					return;
				}
				listener.onPayDone();
				if (msg.what == 11) {
					listener.onUnionPaySuccess();
				} else {
					listener.onUnionPayFailed();
				}
			}
		}, orderId);
	}
}
