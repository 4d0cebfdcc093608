/*
 * Stores and reads push messages in the msg_push table of the database handed out by DBHelper.
 * saveMessage inserts a row with the current formatted time and message "0". queryMessages reads
 * rows newest first, and markAllRead reads them all and then sets message to 1 on each. Every
 * method reopens the handle if it was closed, and prints and swallows database errors.
 */
package com.obdera.chinaacc.ebook.push.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.push.model.PushMessage;
import com.obdera.frame.db.DBHelper;

import java.util.ArrayList;
import java.util.Date;

public class PushMessageDao {
	/**
	 * Taken from the DBHelper singleton and replaced with a fresh handle whenever it is found
	 * closed.
	 */
	private SQLiteDatabase db;

	public PushMessageDao(Context context) {
		db = DBHelper.getInstance().getDatabase();
	}

	public void saveMessage(String title) {
		ContentValues values = new ContentValues();
		values.put("updateTime", DateUtils.formatDateTime(new Date()));
		values.put("title", title);
		values.put("message", "0");
		try {
			if (!db.isOpen()) {
				db = DBHelper.getInstance().getDatabase();
			}
			db.insert("msg_push", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void markAllRead() throws Exception {
		ArrayList<PushMessage> pms = queryMessages();
		try {
			if (!db.isOpen()) {
				db = DBHelper.getInstance().getDatabase();
			}
			// Rows are matched by title plus updateTime, so rows sharing both values are updated
			// together by one statement.
			for (int i = 0; i < pms.size(); i++) {
				db.execSQL(
						"update msg_push set message = 1 where title=? and updateTime=?",
						new Object[] { pms.get(i).getTitle(),
								pms.get(i).getUpdateTime() });
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ArrayList<PushMessage> queryMessages() {
		// Stays null when the query throws and when the table has no rows, so callers get null
		// rather than an empty list.
		ArrayList<PushMessage> list = null;
		Cursor c;
		try {
			if (!db.isOpen()) {
				db = DBHelper.getInstance().getDatabase();
			}
			String sql = "select title,message,updateTime from msg_push order by updateTime desc";
			c = db.rawQuery(sql, null);
		} catch (Exception e) {
			e.printStackTrace();
			return list;
		}
		if (c.getCount() > 0 && c.moveToFirst()) {
			list = new ArrayList<PushMessage>();
			do {
				PushMessage pm = new PushMessage();
				pm.setTitle(c.getString(0));
				pm.setMessage(c.getString(1));
				pm.setUpdateTime(c.getString(2));
				list.add(pm);
			} while (c.moveToNext());

		}
		c.close();

		return list;
	}

}
