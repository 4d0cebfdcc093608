// Stands in for the maker's in-house payment library (not served by any registry): only the members the app calls.
package com.obdera.pay.alipay;

import android.app.Activity;

import com.obdera.pay.PayStandIn;
import com.obdera.pay.sign.SignContract;

/**
 * Alipay. The order is first signed through the caller's Signer; no Alipay client runs here, so a
 * signed order still ends in onZhifubaoPayFailed (success only after a test's
 * PayStandIn.setNextPaymentSucceeds(true)). A failed signing ends in onZhifubaoPayFailed.
 */
public class AlipayManager {

	public interface AlipayListener {
		void onZhifubaoPaySuccess();

		void onZhifubaoPayFailed();
	}

	private final Activity activity;
	private final SignContract.Signer signer;
	private AlipayListener listener;

	public AlipayManager(Activity activity, SignContract.Signer signer) {
		this.activity = activity;
		this.signer = signer;
	}

	public void setListener(AlipayListener listener) {
		this.listener = listener;
	}

	public void startPay() {
		signer.sign(new SignContract.SignCallback() {
			@Override
			public void onSigned(String signBack) {
				if (listener == null || activity.isFinishing()) {
					return;
				}
				if (PayStandIn.takePaymentResult()) {
					listener.onZhifubaoPaySuccess();
				} else {
					listener.onZhifubaoPayFailed();
				}
			}

			@Override
			public void onFailed() {
				if (listener != null && !activity.isFinishing()) {
					listener.onZhifubaoPayFailed();
				}
			}
		});
	}
}
