// Stands in for the maker's in-house payment library (not served by any registry): only the members the app calls.
package com.obdera.pay;

import android.content.Context;
import android.os.Handler;

/** The order requests a payment needs from the app's server side. */
public final class PayApi {

	private PayApi() {
	}

	public interface OrderRequests {
		/** Replies what=21 with the raw answer, what=20 on error. */
		void getExternalPay(Context context, Handler handler, String uid, String externalId);

		/** Replies what=11 with the answer, what=10 on failure. */
		void getAlipayInfo(Context context, Handler handler, String uid, String title, String totalFee);
	}
}
