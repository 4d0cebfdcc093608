// Stands in for the maker's in-house framework (not served by any registry): only the members the app calls.
package com.obdera.frame.jpush.ui;

import android.database.ContentObserver;
import android.os.Handler;

/** Watches the push history; on every change it sends MSG_CHANGED to the given handler. */
public class JPushHistoryObserver extends ContentObserver {

	public static final int MSG_CHANGED = 12357001;

	private final Handler handler;

	public JPushHistoryObserver(Handler handler) {
		super(handler);
		this.handler = handler;
	}

	@Override
	public void onChange(boolean selfChange) {
		if (handler != null) {
			handler.sendEmptyMessage(MSG_CHANGED);
		}
	}
}
