// Stands in for the maker's in-house payment library (not served by any registry): only the members the app calls.
package com.obdera.pay.sign;

/** Getting a payment order signed by the server. */
public final class SignContract {

	private SignContract() {
	}

	public interface Signer {
		/** Ends in exactly one of callback.onSigned or callback.onFailed. */
		void sign(SignCallback callback);
	}

	public interface SignCallback {
		void onSigned(String signBack);

		void onFailed();
	}
}
