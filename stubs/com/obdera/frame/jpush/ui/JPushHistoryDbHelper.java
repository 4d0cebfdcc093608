// Stands in for the maker's in-house framework (not served by any registry): only the members the app calls.
package com.obdera.frame.jpush.ui;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The push message history database (file DB_NAME), table jpush_history:
 * _id, title, content (message text), url (page to open, may be empty), date (millis),
 * package (owning app), state (0 unread / 1 read), query (extras as text).
 */
public class JPushHistoryDbHelper extends SQLiteOpenHelper {

	public static final String DB_NAME = "jpush_history.db";
	public static final String TABLE = "jpush_history";

	public JPushHistoryDbHelper(Context context, int version) {
		super(context, DB_NAME, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "title TEXT, content TEXT, url TEXT, date INTEGER, package TEXT, "
				+ "state INTEGER DEFAULT 0, query TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}
}
