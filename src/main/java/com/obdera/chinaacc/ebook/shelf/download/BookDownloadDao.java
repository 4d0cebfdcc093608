/*
 * Keeps rows of the SQLite table book_download in step with downloads, always for the user from
 * PageExtra.getUserId() and the given book id. Each writer fetches the shared database from
 * DatabaseHelper and returns when it is null or read-only. It then runs a single UPDATE only if
 * hasRecord finds a row, so no method here inserts one. Errors are printed and swallowed, leaving
 * callers without a result. getDownloadingBook reads a flagged row back into a DownLoadBook.
 */
package com.obdera.chinaacc.ebook.shelf.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.shopping.model.DownLoadBook;
import com.obdera.frame.db.DatabaseHelper;

/**
 * 电子书下载操作表
 */

public class BookDownloadDao extends BookDao {

	public BookDownloadDao(Context context) {
		super(context);
	}

	/**
	 * 更新下载状态和文件大小
	 * 
	 * @param bookId
	 *            电子书ID
	 **/
	@Override
	public void markDownloading(String bookId, int fileSize, String downloadUrl) {
		// loadState values set in the shown code: 0 on delete, 1 by markDownloaded, 2 by
		// markDownloading and on start/resume, 4 on pause or cancel. Every write here is skipped
		// when the database is null or read-only.
		SQLiteDatabase database = DatabaseHelper.getInstance().getDatabase();
		if (database == null || database.isReadOnly()) {
			return;
		}
		try {
			// hasRecord matches only uid and book id, but the update also requires downloadurl to
			// equal downloadUrl, so a row stored with another url passes the check yet stays
			// unchanged.
			if (hasRecord(bookId, PageExtra.getUserId())) {
				database.execSQL("update book_download set loadState=?,fileSize=?  "
						+ "where uid= ? and bookid=? and downloadurl =?", new Object[] { 2, fileSize,
						PageExtra.getUserId(), bookId, downloadUrl });
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 电子书下载完成
	 * 
	 * @param bookId
	 *            电子书ID
	 **/
	@Override
	public void markDownloaded(String bookId) {
		SQLiteDatabase database = DatabaseHelper.getInstance().getDatabase();
		if (database == null || database.isReadOnly()) {
			return;
		}
		try {
			if (hasRecord(bookId, PageExtra.getUserId())) {
				// State 1 goes to every row of this user and book, whatever its url or type.
				database.execSQL("update book_download set loadState=? "
						+ "where uid= ? and bookid=?", new Object[] { 1, PageExtra.getUserId(), bookId });
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 标记已下载
	 * 
	 * @param bookId
	 *            电子书ID
	 * @param type
	 *            类型
	 * */
	@Override
	public void markDownloadFlag(String bookId, String type) {
		SQLiteDatabase database = DatabaseHelper.getInstance().getDatabase();
		if (database == null || database.isReadOnly()) {
			return;
		}
		try {
			// hasRecord ignores type, so for a row of another type the check passes and nothing
			// changes; isdownload=1 is what getDownloadingBook requires.
			if (hasRecord(bookId, PageExtra.getUserId())) {
				database.execSQL("update book_download set isdownload=? " + "where uid= ? and bookid=? and type=?",
						new Object[] { 1, PageExtra.getUserId(), bookId, type });
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新已经下载的文件大小
	 * 
	 * @param bookId
	 * @param downloadSize
	 *            已下载的文件大小
	 * */
	@Override
	public void updateDownloadSize(String bookId, int downloadSize) {
		SQLiteDatabase database = DatabaseHelper.getInstance().getDatabase();
		if (database == null || database.isReadOnly()) {
			return;
		}
		try {
			if (hasRecord(bookId, PageExtra.getUserId())) {
				// Only downloadsize changes; updateLoadStateAndSize writes size and state
				// together.
				database.execSQL("update book_download set downloadsize=? " + " where uid= ? and bookid=?",
						new Object[] { downloadSize, PageExtra.getUserId(), bookId });
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Answers true when at least one row has this book id and uid. It answers false when the query
	 * throws, and also when the database is null or read-only even though it only reads, which in
	 * turn makes every writer skip. Params follow the placeholder order: book id, then uid.
	 */
	public boolean hasRecord(String bookId, String uid) {
		boolean success = false;
		String[] params = new String[] { bookId, uid };
		Cursor cursor = null;
		try {
			SQLiteDatabase database = DatabaseHelper.getInstance().getDatabase();
			if (database == null || database.isReadOnly()) {
				return success;
			}
			String sql = "select * from book_download where bookid=? and uid=?";
			cursor = database.rawQuery(sql, params);
		} catch (Exception e) {
			e.printStackTrace();
			return success;
		}
		if (cursor != null) {
			success = (cursor.getCount() > 0);
			cursor.close();
		}
		return success;
	}

	/**
	 * 获取下载中的电子书信息
	 * 
	 * @param bookId
	 *            电子书Id
	 **/
	@Override
	public DownLoadBook getDownloadingBook(String bookId) {
		DownLoadBook downLoadBook = null;
		// Bound in placeholder order, the "1" limits results to rows flagged by markDownloadFlag;
		// once updateLoadState(id, 0) blanks the flag, the method returns null.
		String[] params = new String[] { bookId, PageExtra.getUserId(), String.valueOf(1) };
		Cursor cursor = null;
		try {
			SQLiteDatabase database = DatabaseHelper.getInstance().getDatabase();
			if (database == null || database.isReadOnly()) {
				return downLoadBook;
			}
			String sql = "select * from book_download where bookid=? and uid=? and isdownload is not null and isdownload=?";
			cursor = database.rawQuery(sql, params);
			if (cursor == null) {
				return downLoadBook;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return downLoadBook;
		}

		// A new object is built for each matching row and replaces the previous one, so with two
		// rows the second is returned; with none the result stays null.
		if (cursor.getCount() > 0 && cursor.moveToFirst()) {
			do {
				downLoadBook = new DownLoadBook();
				downLoadBook.setBookId(cursor.getString(cursor.getColumnIndex("bookid")));
				downLoadBook.setBookName(cursor.getString(cursor.getColumnIndex("bookname")));
				downLoadBook.setDownLoadPath(cursor.getString(cursor.getColumnIndex("downloadurl")));
				downLoadBook.setIsDownLoad(cursor.getInt(cursor.getColumnIndex("isdownload")));
				downLoadBook.setDownLoadSize(cursor.getInt(cursor.getColumnIndex("downloadsize")));
				downLoadBook.setLoadState(cursor.getInt(cursor.getColumnIndex("loadState")));
				downLoadBook.setFileSize(cursor.getInt(cursor.getColumnIndex("fileSize")));
				// The stored type becomes the state field, the value markDownloadFlag matches on.
				downLoadBook.setState(cursor.getString(cursor.getColumnIndex("type")));
			} while (cursor.moveToNext());
		}
		cursor.close();

		return downLoadBook;

	}

	/**
	 * 更新数据库里记录的下载状态，状态为0时同时清除已下载标记
	 * 
	 * @param bookId
	 *            电子书Id
	 * @param loadState
	 *            下载状态
	 * */
	@Override
	public void updateLoadState(String bookId, int loadState) {
		SQLiteDatabase database = DatabaseHelper.getInstance().getDatabase();
		if (database == null || database.isReadOnly()) {
			return;
		}
		try {
			if (hasRecord(bookId, PageExtra.getUserId())) {
				String sql = "";
				// State 0 also blanks isdownload, so a book deleted through
				// BookDownloadManager.deleteBook is no longer found by getDownloadingBook.
				if(loadState == 0){
					sql = "update book_download set loadState=?,isdownload='' "
							+ "where uid= ? and bookid=?";
				}else{					
					sql = "update book_download set loadState=?  "
							+ "where uid= ? and bookid=?";
				}
				database.execSQL(sql, new Object[] { loadState, PageExtra.getUserId(), bookId });
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * cancelDownload stores state 4 and the bytes already fetched through this, both columns
	 * changing in one statement.
	 */
	@Override
	public void updateLoadStateAndSize(String bookId, int loadState, int downloadSize) {
		SQLiteDatabase database = DatabaseHelper.getInstance().getDatabase();
		if (database == null || database.isReadOnly()) {
			return;
		}
		try {
			if (hasRecord(bookId, PageExtra.getUserId())) {
				String sql = "update book_download set loadState=?,downloadsize=? "
						+ " where uid= ? and bookid=?";
				database.execSQL(sql, new Object[] { loadState, downloadSize, PageExtra.getUserId(), bookId });
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
