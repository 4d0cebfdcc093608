// Stands in for the maker's in-house payment library (not served by any registry): only the members the app calls.
package com.obdera.pay;

import android.content.Context;
import android.os.Handler;

/** The server check of an order's payment. */
public final class PayTask {

	private PayTask() {
	}

	public interface TaskRequester {
		/** Replies what=11 when the order is paid, what=10 when not. */
		void orderResultCheck(Context context, Handler handler, String orderId);
	}
}
