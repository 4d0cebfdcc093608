// Stands in for the maker's in-house framework (not served by any registry): only the members the app calls.
package com.obdera.frame.jpush.ui;

import android.os.Handler;

/** Another name of JPushHistoryObserver. */
public class PushContentObserver extends JPushHistoryObserver {

	public PushContentObserver(Handler handler) {
		super(handler);
	}
}
