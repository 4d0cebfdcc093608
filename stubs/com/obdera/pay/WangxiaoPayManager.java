// Stands in for the maker's in-house payment library (not served by any registry): only the members the app calls.
package com.obdera.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Payment of an order the user's balance already covers: the server is asked whether the order is
 * paid (what=11) and the listener hears success, or onOrderQueryFailed otherwise. A test's
 * PayStandIn.setNextPaymentSucceeds(true) makes it succeed without asking.
 */
public class WangxiaoPayManager {

	public interface WangxiaoPayListener {
		void onWangxiaoPaySuccess();

		void onOrderQueryFailed();
	}

	private final Activity activity;
	private final PayTask.TaskRequester api;
	private WangxiaoPayListener listener;

	public <T extends PayApi.OrderRequests & PayTask.TaskRequester> WangxiaoPayManager(Activity activity, T api) {
		this.activity = activity;
		this.api = api;
	}

	public void setListener(WangxiaoPayListener listener) {
		this.listener = listener;
	}

	public void startPay(String orderId) {
		if (PayStandIn.takePaymentResult()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onWangxiaoPaySuccess();
					}
				}
			});
			return;
		}
		api.orderResultCheck(activity, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (listener == null) {
					return;
				}
				if (msg.what == 11) {
					listener.onWangxiaoPaySuccess();
				} else {
					listener.onOrderQueryFailed();
				}
			}
		}, orderId);
	}
}
