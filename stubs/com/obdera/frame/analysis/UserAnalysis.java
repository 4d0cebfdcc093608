// Stands in for the maker's in-house framework (not served by any registry): only the members the app calls.
package com.obdera.frame.analysis;

import android.content.Context;

import com.obdera.statistics.UserStatistics;

/** Records a registration (see com.obdera.statistics.UserStatistics). */
public class UserAnalysis {

	public UserAnalysis(Context context) {
	}

	public void recordRegister(String uid, String userName) {
		UserStatistics.record("register", uid, "", userName);
	}
}
