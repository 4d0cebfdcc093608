/*
 * Replaces the moreapp table with a new list inside one transaction, and sends no message when
 * done. Once deleteAllApps has emptied the table, hasApp is true only for a name repeated earlier
 * in the same list. For names A, B, A, the table ends with two rows, and A holds the last entry's
 * values. A null or empty list leaves the table untouched.
 */
package com.obdera.chinaacc.ebook.app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.chinaacc.ebook.app.entity.AppInfo;
import com.obdera.frame.db.DatabaseManager;

import java.util.List;

public class MoreAppSyncTask implements Runnable {

	private Context context;
	private List<AppInfo> apps;
	private SQLiteDatabase database;
	private MoreAppDao moreAppDao;

	public MoreAppSyncTask(Context context, List<AppInfo> apps) {
		super();
		this.context = context;
		this.apps = apps;
		database = DatabaseManager.getInstance().getDatabase();
		moreAppDao = new MoreAppDao(this.context);
	}

	@Override
	public void run() {
		if ((apps != null) && (apps.size() > 0)) {
			database.beginTransaction();
			AppInfo app;
			moreAppDao.deleteAllApps();
			for (int i = 0; i < apps.size(); i++) {
				app = apps.get(i);
				if (app == null) {
					continue;
				}
				if (moreAppDao.hasApp(app.getAppName())) {
					moreAppDao.updateApp(app);
				} else {
					moreAppDao.insertApp(app);
				}
			}
			database.setTransactionSuccessful();
			database.endTransaction();
		}
	}

}
