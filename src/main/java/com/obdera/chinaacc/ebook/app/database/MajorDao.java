/*
 * Keeps the local list of majors in the major table, using BookInfo as the row carrier. In that
 * carrier, bookId holds majorid, bookName holds majorname, pageCount holds majorseqence, coverUrl
 * holds majorpic and filePath holds majimgpath. getAllMajors reads the rows in majorseqence order
 * and packs them two to a ReadingState. Each method fetches the handle again when it is closed and
 * prints exceptions instead of throwing.
 */
package com.obdera.chinaacc.ebook.app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.chinaacc.ebook.app.entity.BookInfo;
import com.obdera.chinaacc.ebook.app.entity.ReadingState;
import com.obdera.frame.db.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

public class MajorDao {
	private SQLiteDatabase database;

	public MajorDao(Context context) {
		database = DatabaseManager.getInstance().getDatabase();
	}

	/**
	 * Returns null, not an empty list, when the table is empty or the query throws.
	 */
	public List<ReadingState> getAllMajors() {
		List<ReadingState> result = null;
		Cursor cursor;
		try {
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			cursor = database.rawQuery("select * from major ORDER BY majorseqence ASC", null);
		} catch (Exception e) {
			e.printStackTrace();
			return result;
		}
		if ((cursor.getCount() > 0) && (cursor.moveToFirst())) {
			List<BookInfo> bookList = new ArrayList<BookInfo>();
			BookInfo bookInfo;
			do {
				bookInfo = new BookInfo();
				bookInfo.setBookId(cursor.getString(cursor.getColumnIndex("majorid")));
				bookInfo.setBookName(cursor.getString(cursor.getColumnIndex("majorname")));
				bookInfo.setPageCount(cursor.getInt(cursor.getColumnIndex("majorseqence")));
				bookInfo.setCoverUrl(cursor.getString(cursor.getColumnIndex("majorpic")));
				bookInfo.setFilePath(cursor.getString(cursor.getColumnIndex("majimgpath")));
				bookList.add(bookInfo);
			} while (cursor.moveToNext());
			result = groupMajors(bookList);
		}
		cursor.close();
		return result;
	}

	/**
	 * An even position starts a new ReadingState holding the item as its current book, and an odd
	 * position fills the previous book of the state just made. For 5 majors this yields 3 states,
	 * and the last one has no previous book.
	 */
	private List<ReadingState> groupMajors(List<BookInfo> bookList) {
		List<ReadingState> result = null;
		int count = bookList.size();
		if (count > 0) {
			result = new ArrayList<ReadingState>();
			ReadingState rs = null;
			for (int i = 0; i < count; i++) {
				BookInfo bookInfo = bookList.get(i);
				switch (i % 2) {
				case 0:
					rs = new ReadingState();
					result.add(rs);
					rs.setCurrentBook(bookInfo);
					break;
				case 1:
					rs.setPreviousBook(bookInfo);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Empties the table unconditionally. MajorSyncTask calls this just before reinserting the full
	 * list.
	 */
	public void deleteAllMajors() {
		try {
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			database.execSQL("delete from major");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void insertMajor(BookInfo bookInfo) {
		try {
			// Values follow the insert's column list, so coverUrl goes to majorpic and pageCount
			// goes to majorseqence, the column getAllMajors sorts by.
			Object[] args = { bookInfo.getBookId(), bookInfo.getBookName(), bookInfo.getCoverUrl(),
					bookInfo.getPageCount(), bookInfo.getFilePath() };
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			database.execSQL("insert into major(majorid,majorname,majorpic,majorseqence,majimgpath) values (?,?,?,?,?)",
					args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True when the table has any row, and a query error gives false. This method also fetches the
	 * handle again when it is null.
	 */
	public boolean hasMajors() {
		Cursor cursor;
		try {
			if ((database == null) || !database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			cursor = database.rawQuery("select * from major", null);
			if (cursor == null) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		boolean result = cursor.getCount() > 0;
		cursor.close();
		return result;
	}
}
