// Stands in for the maker's in-house framework (not shipped with the app): row writes on the app's
// database (DatabaseManager).
package com.obdera.frame.db;

import android.content.ContentValues;

/** insert and update on the one app database. */
public class DatabaseOperator {

	private static final DatabaseOperator INSTANCE = new DatabaseOperator();

	private DatabaseOperator() {
	}

	public static DatabaseOperator getInstance() {
		return INSTANCE;
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return DatabaseManager.getInstance().getDatabase().update(table, values, whereClause, whereArgs);
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return DatabaseManager.getInstance().getDatabase().insert(table, nullColumnHack, values);
	}
}
