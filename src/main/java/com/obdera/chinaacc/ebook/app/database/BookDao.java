/*
 * Inserts, updates and looks up rows of the local book table from Book objects, using the database
 * handle from DatabaseManager. Each method fetches the handle again when the held one is closed
 * and binds values as SQL arguments. Each method also catches every exception and prints it, so a
 * failed write returns normally and only shows in the log. BookSyncTask uses hasBook to choose
 * between updateBook and insertBook.
 */
package com.obdera.chinaacc.ebook.app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.chinaacc.ebook.shelf.model.Book;
import com.obdera.frame.db.DatabaseManager;

public class BookDao {
	private SQLiteDatabase database;

	public BookDao(Context context) {
		database = DatabaseManager.getInstance().getDatabase();
	}

	public void insertBook(Book book) {
		try {
			// Argument order must match the insert's column list one for one. Note that
			// getGoodRepPer fills good_rep_per and getPriceText fills good_rep_value.
			Object[] args = { book.getBookId(), book.getMajorId(), book.getTopicId(), book.getMajorName(),
					book.getName(), book.getUrl(), book.getAuthor(), book.getIntroAuthor(), book.getPublisher(),
					book.getPublishDate(), book.getPage(), book.getContent(), book.getInitPrice(), book.getPrice(),
					book.getRecommend(), book.getCanUseCard(), book.getOos(), book.getIsbn(), book.getGoodRepPer(),
					book.getPriceText() };
			// Fetches the handle again if it was closed after construction, so a long-lived DAO
			// keeps working after the database is closed and reopened.
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			database.execSQL("insert into book(bookid,bookmajorid,booktopicid,bookmajorname,bookname,bookurl,bookauthor,bookintroauthor,"
					+ "bookpublisher,bookpublishdate,bookpage,bookcontent,bookinitprice,bookprice,bookrecommend,bookcanusecard,bookoos,bookisbn, "
					+ "good_rep_per, good_rep_value) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", args);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * True when at least one row has this bookid. A null cursor or any query error gives false,
	 * which leads BookSyncTask to insert rather than update.
	 */
	public boolean hasBook(String bookId) {
		String[] ids = { bookId };
		Cursor cursor;
		try {
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			cursor = database.rawQuery("select * from book where bookid=?", ids);
			if (cursor == null) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// Only the row count is needed, and the cursor is closed before returning.
		boolean result = cursor.getCount() > 0;
		cursor.close();
		return result;
	}

	public void updateBook(Book book) {
		try {
			// Same values as insertBook, but bookId moves to the end, where it binds the where
			// clause, so the row's key itself is never changed.
			Object[] args = { book.getMajorId(), book.getTopicId(), book.getMajorName(), book.getName(),
					book.getUrl(), book.getAuthor(), book.getIntroAuthor(), book.getPublisher(), book.getPublishDate(),
					book.getPage(), book.getContent(), book.getInitPrice(), book.getPrice(), book.getRecommend(),
					book.getCanUseCard(), book.getOos(), book.getIsbn(), book.getGoodRepPer(), book.getPriceText(),
					book.getBookId() };
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			// Updates zero rows, without any error, when no row has this bookid, which is why
			// callers check hasBook first.
			database.execSQL(
					"update book set bookmajorid=?,booktopicid=?,bookmajorname=?,bookname=?,bookurl=?,bookauthor=?,bookintroauthor=?,"
							+ "bookpublisher=?,bookpublishdate=?,bookpage=?,bookcontent=?,bookinitprice=?,bookprice=?,bookrecommend=?,bookcanusecard=?,bookoos=?,bookisbn=?,"
							+ "good_rep_per=?, good_rep_value=? where bookid=?", args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
