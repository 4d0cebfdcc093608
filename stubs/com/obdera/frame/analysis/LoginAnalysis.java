// Stands in for the maker's in-house framework (not served by any registry): only the members the app calls.
package com.obdera.frame.analysis;

import android.content.Context;

import com.obdera.statistics.UserStatistics;

/** Records a login (see com.obdera.statistics.UserStatistics). */
public class LoginAnalysis {

	public LoginAnalysis(Context context) {
	}

	public void save(String uid, String userName) {
		UserStatistics.recordLogin(uid, userName);
	}
}
