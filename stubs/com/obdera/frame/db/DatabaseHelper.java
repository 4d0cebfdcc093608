// Stands in for the maker's in-house framework (not shipped with the app): another name of the
// app's database handle (DatabaseManager), with a statement runner.
package com.obdera.frame.db;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.frame.log.Logger;

/** The same database as DatabaseManager. */
public class DatabaseHelper {

	private static final DatabaseHelper INSTANCE = new DatabaseHelper();

	private DatabaseHelper() {
	}

	public static DatabaseHelper getInstance() {
		return INSTANCE;
	}

	public SQLiteDatabase getDatabase() {
		return DatabaseManager.getInstance().getDatabase();
	}

	/** Runs one statement with its bound values; false when it fails. */
	public boolean execSql(String sql, String[] args) {
		try {
			getDatabase().execSQL(sql, args);
			return true;
		} catch (SQLException e) {
			Logger.error("DatabaseHelper", e.getMessage());
			return false;
		}
	}
}
