// Stands in for the maker's in-house framework (not shipped with the app): the app's one SQLite
// database, created from the schema that ships in the app's assets.
package com.obdera.frame.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.util.XmlUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The database file lives in the app's private database folder. On the first open the statements
 * of the asset schema.sql (separated by ';', lines starting with "--" are comments) create the
 * tables. getDatabase() opens it again when a caller has closed it, or when the application (and so
 * its database folder) is a new one.
 */
public class DatabaseManager {

	public static final String DATABASE_NAME = "ebook.db";
	public static final String SCHEMA_ASSET = "schema.sql";
	/** user_version of a database whose schema has been created. */
	private static final int SCHEMA_CREATED = 1;

	private static DatabaseManager instance;
	private SQLiteDatabase database;

	protected DatabaseManager() {
	}

	public static synchronized DatabaseManager getInstance() {
		if (instance == null) {
			instance = new DatabaseManager();
		}
		return instance;
	}

	/** The open database; opened (and on the first time created) when needed. */
	public synchronized SQLiteDatabase getDatabase() {
		Context context = BaseApplication.appContext;
		if (database == null || !database.isOpen()
				|| !database.getPath().equals(context.getDatabasePath(DATABASE_NAME).getPath())) {
			database = open(context);
		}
		return database;
	}

	private SQLiteDatabase open(Context context) {
		File file = context.getDatabasePath(DATABASE_NAME);
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		if (db.getVersion() < SCHEMA_CREATED) {
			createSchema(context, db);
		}
		return db;
	}

	private void createSchema(Context context, SQLiteDatabase db) {
		String schema = readAsset(context, SCHEMA_ASSET);
		db.beginTransaction();
		try {
			for (String piece : schema.split(";")) {
				String statement = stripComments(piece);
				if (statement.length() > 0) {
					db.execSQL(statement);
				}
			}
			db.setVersion(SCHEMA_CREATED);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private static String stripComments(String piece) {
		StringBuilder sb = new StringBuilder();
		for (String line : piece.split("\n")) {
			if (!line.trim().startsWith("--")) {
				sb.append(line).append('\n');
			}
		}
		return sb.toString().trim();
	}

	private static String readAsset(Context context, String name) {
		InputStream in = null;
		try {
			in = context.getAssets().open(name);
			return XmlUtil.readStream(in);
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + name, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
	}
}
