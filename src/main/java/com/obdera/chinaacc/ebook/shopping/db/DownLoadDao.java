/*
 * Writes a user's download records into the book_download table as one upsert per book: it updates
 * any matching rows and inserts a new row only when none changed. A book and its screen-recording
 * child share bookid and uid and are told apart by the type column, where '2' marks the child. The
 * DBManager handle is fetched again whenever it is found closed.
 */
package com.obdera.chinaacc.ebook.shopping.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.chinaacc.ebook.shopping.model.DownLoadBook;
import com.obdera.frame.db.DBManager;

import java.util.List;

/**
 * 下载记录DAO
 * 
 */
public class DownLoadDao {
	private SQLiteDatabase database = null;


	public DownLoadDao(Context context) {
		super();
		database = DBManager.getInstance().getDatabase();

	}


	public void saveDownloadBooks(String uid, List<DownLoadBook> downLoadBooks) {
		if (!database.isOpen()) {
			database = DBManager.getInstance().getDatabase();
		}
		for (DownLoadBook book : downLoadBooks) {
			// Matches only rows whose type is not '2' or is null, so a state change such as "0" to
			// "1" still updates the same row and leaves the child row alone.
			String whereClause = "bookid=? and uid=? and (type<>'2' or type is null)";
			String args[] = {book.getBookId(), uid};
			ContentValues values = new ContentValues();
			values.put("bookname", book.getBookName());
			values.put("downloadurl", book.getDownLoadPath());
			values.put("type", book.getState());
			// 如果更新的行数等于0则插入
			int result = database.update("book_download", values, whereClause, args);
			// No row matched, so the key columns uid and bookid are added to the same values and a
			// fresh row is inserted.
			if (result <= 0) {
				values.put("uid", uid);
				values.put("bookid", book.getBookId());
				values.put("type", book.getState());
				database.insert("book_download", null, values);

			}

			if (book.getSubBook() != null) {
				DownLoadBook subBook = book.getSubBook();
				// The child is matched only on type '2', which keeps it a separate row from its
				// parent even though both have the same bookid.
				String whereClause1 = "bookid=? and uid=? and type= '2'";
				String args1[] = {subBook.getBookId(), uid};
				values = new ContentValues();
				values.put("bookname", subBook.getBookName());
				values.put("downloadurl", subBook.getDownLoadPath());
				values.put("type", subBook.getState());
				// 如果更新的行数等于0则插入
				result = database.update("book_download", values, whereClause1, args1);
				if (result <= 0) {
					values.put("uid", uid);
					values.put("bookid", subBook.getBookId());
					values.put("type", subBook.getState());
					database.insert("book_download", null, values);

				}
			}
		}
	}
}
