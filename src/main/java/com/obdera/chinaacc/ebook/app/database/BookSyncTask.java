/*
 * Writes a list of books into the local book table and onto the shelf inside one transaction, then
 * reports to a Handler. For each non-null book it updates or inserts the book row depending on
 * hasBook. It then records the book on the shelf for majorId, with the current time and the book's
 * close time. When deleteStale is set, it also removes the user's purchased shelf books that are
 * no longer in the list. Message 6 follows a saved list, and message 7 follows a null or empty
 * one.
 */
package com.obdera.chinaacc.ebook.app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.shelf.db.BookShelfDao;
import com.obdera.chinaacc.ebook.shelf.model.Book;
import com.obdera.frame.db.DatabaseManager;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.DateUtil;

import java.util.Date;
import java.util.List;

public class BookSyncTask implements Runnable {

	private Context context;
	private Handler handler;
	private List<Book> books;
	private List<Book> loadedBooks;
	private String majorId;
	private String source;
	private SQLiteDatabase database;

	private BookDao bookDao;
	private BookShelfDao shelfDao;
	private boolean deleteStale = false;

	public BookSyncTask(Context context, Handler handler, List<Book> books, String majorId, String source,
			boolean deleteStale) {
		this.context = context;
		this.handler = handler;
		this.books = books;
		this.majorId = majorId;
		this.source = source;
		this.deleteStale = deleteStale;
		database = DatabaseManager.getInstance().getDatabase();
		bookDao = new BookDao(this.context);
		shelfDao = new BookShelfDao(this.context);
	}

	@Override
	public void run() {
		if ((books != null) && (books.size() > 0)) {
			database.beginTransaction();
			Book book;
			for (int i = 0; i < books.size(); i++) {
				book = books.get(i);
				if (book == null) {
					continue;
				}
				if (bookDao.hasBook(book.getBookId())) {
					bookDao.updateBook(book);
				} else {
					bookDao.insertBook(book);
				}
				// Books from LeadMajorActivity go through saveShelfBook; every other source, null
				// included, goes through addOrUpdateShelfBook.
				if ((source != null) && ("LeadMajorActivity".equals(source))) {
					shelfDao.saveShelfBook(book.getIsBuy(), majorId, book.getBookId(),
							DateUtil.format(new Date()), book.getCloseTime());
				} else {
					shelfDao.addOrUpdateShelfBook(book.getIsBuy(), majorId, book.getBookId(),
							DateUtil.format(new Date()), book.getCloseTime());
				}
			}
			if (deleteStale) {
				loadedBooks = shelfDao.getPurchasedShelfBooks(PageExtra.getUserId());
				if (loadedBooks != null) {
					for (Book bookTmp : loadedBooks) {
						// List.contains compares with Book.equals, so which shelf books count as
						// stale depends on how Book defines equality.
						if (!books.contains(bookTmp)) {
							Logger.log("BookThread", "delete book id = " + bookTmp.getBookId());
							shelfDao.deleteBookData(PageExtra.getUserId(), bookTmp.getBookId());
						}
					}
				}
			}
			// The DAO methods catch their own errors, so this point is reached and the transaction
			// commits even when one book's statement failed.
			database.setTransactionSuccessful();
			database.endTransaction();
			// books saved
			handler.sendEmptyMessage(6);
		} else {
			// nothing to save
			handler.sendEmptyMessage(7);
		}
	}
}
