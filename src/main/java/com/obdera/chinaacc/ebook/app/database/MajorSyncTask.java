/*
 * Replaces the whole major table with a new list inside one transaction: it deletes every row,
 * inserts each non-null BookInfo through MajorDao, and commits. A null or empty list leaves the
 * table as it was. The finally block sends message 3 to the handler in every case: after success,
 * after a skipped empty list and after an exception.
 */
package com.obdera.chinaacc.ebook.app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.obdera.chinaacc.ebook.app.entity.BookInfo;
import com.obdera.frame.db.DatabaseManager;
import com.obdera.frame.log.Logger;

import java.util.List;

public class MajorSyncTask implements Runnable {

	private List<BookInfo> majors;
	private SQLiteDatabase database;
	private MajorDao majorDao;

	private Context context;

	private Handler handler;

	public MajorSyncTask(Context context, Handler handler, List<BookInfo> majors) {
		super();
		this.context = context;
		this.handler = handler;
		this.majors = majors;
		database = DatabaseManager.getInstance().getDatabase();
		majorDao = new MajorDao(this.context);
	}

	@Override
	public void run() {
		try {
			if ((majors != null) && (majors.size() > 0)) {
				if ((database == null) || !database.isOpen()) {
					database = DatabaseManager.getInstance().getDatabase();
				}
				database.beginTransaction();
				BookInfo bookInfo;
				// Deleting inside the same transaction as the inserts means the commit replaces
				// the old rows and the new rows together.
				majorDao.deleteAllMajors();
				for (int i = 0; i < majors.size(); i++) {
					bookInfo = majors.get(i);
					if (bookInfo == null) {
						continue;
					}
					majorDao.insertMajor(bookInfo);
				}
				database.setTransactionSuccessful();
				database.endTransaction();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.log("MajorThread", e.getMessage());
		} finally {
			// major data handled
			handler.sendEmptyMessage(3);
		}
	}

}
