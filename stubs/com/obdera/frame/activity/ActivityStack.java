// Stands in for the maker's in-house framework (not shipped with the app): the list of open
// screens behind BaseApplication.getActivityStack() and getActivityManager().
package com.obdera.frame.activity;

import android.app.Activity;

import java.util.ArrayList;

/**
 * One list of the open screens. Callers use it either as a List (add/remove) or through
 * addActivity/removeActivity; both reach the same entries.
 */
public class ActivityStack extends ArrayList<Activity> {

	private static final long serialVersionUID = 1L;

	public synchronized void addActivity(Activity activity) {
		if (activity != null && !contains(activity)) {
			add(activity);
		}
	}

	public synchronized void removeActivity(Activity activity) {
		remove(activity);
	}

	/** Finishes every screen in the list and empties it. */
	public synchronized void finishAll() {
		for (Activity activity : new ArrayList<Activity>(this)) {
			if (activity != null && !activity.isFinishing()) {
				activity.finish();
			}
		}
		clear();
	}
}
