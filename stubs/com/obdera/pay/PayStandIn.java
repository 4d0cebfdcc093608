// Stands in for the maker's in-house payment library (not served by any registry): only the members the app calls.
package com.obdera.pay;

/**
 * Billing is a service that is not rebuilt here: no payment SDK runs, so every payment ends
 * unpaid/failed through the caller's listener. Only a test's own call to setNextPaymentSucceeds(true)
 * makes the next payment (one) report success.
 */
public final class PayStandIn {

	private static boolean nextPaymentSucceeds;

	private PayStandIn() {
	}

	/** For tests only: the next payment started reports success. */
	public static synchronized void setNextPaymentSucceeds(boolean succeeds) {
		nextPaymentSucceeds = succeeds;
	}

	/** Used by the pay managers: whether the payment now finishing succeeds; uses up a success set by a test. */
	public static synchronized boolean takePaymentResult() {
		boolean result = nextPaymentSucceeds;
		nextPaymentSucceeds = false;
		return result;
	}
}
