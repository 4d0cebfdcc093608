// Stands in for the maker's in-house framework (not shipped with the app): the base of the app's
// database upgrade, run by the start screen (BaseSplashActivity.setUpgrader).
package com.obdera.frame.db;

import android.content.Context;

/** A subclass changes the tables in upgrade(); execute() runs it. */
public abstract class DatabaseUpgrade {

	protected Context context;

	public DatabaseUpgrade(Context context) {
		this.context = context;
	}

	protected abstract void upgrade() throws Exception;

	/** Runs the upgrade on the calling thread. */
	public void execute() throws Exception {
		upgrade();
	}
}
