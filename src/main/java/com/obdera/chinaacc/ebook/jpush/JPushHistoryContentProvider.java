/*
 * Serves a single SQLite table, "jpush_history", through one content URI, using the schema that
 * JPushHistoryDbHelper opens at version 2. Every operation acts only when the given URI equals
 * historyUri exactly. For any other URI, delete and update return 0 and query and insert return
 * null. Inserts fill in missing date, package and state values. Every successful write calls
 * notifyChange, so observers registered on historyUri (such as MsgActivity's) can refresh.
 */
package com.obdera.chinaacc.ebook.jpush;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.obdera.frame.jpush.ui.JPushHistoryDbHelper;

public class JPushHistoryContentProvider extends ContentProvider {

	/**
	 * Matching is by exact equality, so the per-row URIs that insert returns are ignored by
	 * delete, query and update.
	 */
	public static final Uri historyUri = Uri
			.parse("content://com.obdera.zikao.ebook.jpush.history");

	private JPushHistoryDbHelper dbHelper;
	private int dbVersion = 2;

	private static JPushHistoryContentProvider instance;

	@Override
	public boolean onCreate() {
		// Only the first provider created in this process is kept here. Later instances never
		// replace it.
		if (instance == null) {
			instance = this;
		}
		dbHelper = new JPushHistoryDbHelper(getContext(), dbVersion);
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		if (historyUri.equals(uri)) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			count = db.delete("jpush_history", selection,
					selectionArgs);
			// Observers are notified only when at least one row was removed, so a delete that
			// matches nothing wakes no one.
			if (count > 0) {
				getContext().getContentResolver().notifyChange(historyUri, null);
			}
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// The same MIME type is returned for every URI, including ones the other methods ignore.
		return "vnd.android.cursor.dir/jpush";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri dataUri = null;
		if (historyUri.equals(uri)) {
			// Defaults: the current epoch milliseconds for date, this app's package name for
			// package, and false for state.
			if (!values.containsKey("date")) {
				values.put("date",
						System.currentTimeMillis());
			}
			if (!values.containsKey("package")) {
				values.put("package", getContext()
						.getPackageName());
			}
			if (!values.containsKey("state")) {
				values.put("state", false);
			}
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// "query" is the null-column hack, which lets an empty values set still produce a row.
			long rowId = db.insert("jpush_history",
					"query", values);
			if (rowId > 0) {
				dataUri = Uri.withAppendedPath(historyUri, String.valueOf(rowId));
			}

			// SQLiteDatabase.insert returns -1 on failure, which surfaces here as an exception
			// instead of a null URI.
			if (rowId < 0) {
				throw new IllegalArgumentException("Unknown Uri");
			} 

			// The row URI is a descendant of historyUri, so only observers registered with
			// descendants enabled receive this change.
			getContext().getContentResolver().notifyChange(dataUri, null);
		}
		return dataUri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
		Cursor c = null;
		if (historyUri.equals(uri)) {
			// The helper is rebuilt here if it is missing, so a query never runs on a null helper.
			if (dbHelper == null) {
				dbHelper = new JPushHistoryDbHelper(getContext(), dbVersion);
			}
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Without a selection only this app's own records are returned
			if (selection == null) {
				// Any caller-supplied selection replaces this default, and then rows from every
				// package are visible.
				selection = "package=?";
				selectionArgs = new String[] { getContext().getPackageName() };
			}
			c = db.query("jpush_history", projection, selection, selectionArgs, null, null,
					sortOrder);
		}
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
		int count = 0;
		if (historyUri.equals(uri)) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			count = db.update("jpush_history", values, selection,
					selectionArgs);
			if (count > 0) {
				getContext().getContentResolver().notifyChange(historyUri, null);
			}
		}
		return count;
	}

}
