// Stands in for the maker's in-house framework (not served by any registry): only the members the app calls.
package com.obdera.frame.jpush.ui;

import android.os.Handler;

/** Another name of JPushHistoryObserver. */
public class MessageObserver extends JPushHistoryObserver {

	public MessageObserver(Handler handler) {
		super(handler);
	}
}
