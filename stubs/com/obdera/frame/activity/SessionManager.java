// Stands in for the maker's in-house framework (not shipped with the app): the login session the
// framework keeps for the app (its periodic session task and cached server replies).
package com.obdera.frame.activity;

import com.android.volley.RequestQueue;

/** Ends the framework's part of a login session. */
public class SessionManager {

	private final BaseApplication application;

	SessionManager(BaseApplication application) {
		this.application = application;
	}

	/** Stops the periodic session task and drops the cached server replies of the session. */
	public void clear() {
		application.getSessionTimer().stop();
		RequestQueue queue = application.getRequestQueue();
		if (queue != null && queue.getCache() != null) {
			queue.getCache().clear();
		}
	}
}
