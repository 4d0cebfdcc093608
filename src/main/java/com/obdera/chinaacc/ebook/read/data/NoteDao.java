/*
 * Reads and writes user_note rows as Note objects, fetching a handle from DatabaseManager again
 * whenever the one it holds is closed.
 */
package com.obdera.chinaacc.ebook.read.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.frame.db.DatabaseManager;

import java.util.ArrayList;

public class NoteDao {
	private SQLiteDatabase database;

	public NoteDao() {
		database = DatabaseManager.getInstance().getDatabase();
	}

	public NoteDao(SQLiteDatabase db) {
		database = db;
	}

	/**
	 * Skips rows whose execflag equals ReadAction.EXEC_FLAG_DELETED and orders the rest by
	 * submit_date ascending. A query that throws returns null.
	 */
	public ArrayList<Note> findByOid(String oid) {
		ArrayList<Note> myList = null;
		Cursor cursor = null;
		String sql = "select * from user_note  where oid=? and execflag <> "
				+ ReadAction.EXEC_FLAG_DELETED + " order by submit_date";
		String[] args = new String[] { oid };
		try {
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			cursor = database.rawQuery(sql, args);
		} catch (Exception e) {
			e.printStackTrace();
			if (cursor != null) {
				cursor.close();
			}
			return myList;
		}
		myList = toNoteList(cursor);
		return myList;
	}

	private ArrayList<Note> toNoteList(Cursor cursor) {
		ArrayList<Note> myList = null;
		// Returns null rather than an empty list when no rows match; the cursor is closed in both
		// cases.
		if (cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				myList = new ArrayList<Note>();
				while (!cursor.isAfterLast()) {
					Note note = new Note(cursor);
					myList.add(note);
					cursor.moveToNext();
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return myList;
	}

	public boolean insertNote(Note note) {
		boolean result = true;
		try {
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			long id = database.insert("user_note", null, note.toContentValues());
			// insert reports a failed write by returning -1, which becomes false here.
			if (id == -1) {
				result = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
