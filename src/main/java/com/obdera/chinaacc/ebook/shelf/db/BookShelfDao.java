/*
 * Keeps the app's local record of a user's bookshelf in the SQLite database handed out by
 * DatabaseManager, working mainly on the book_shelf table and reading book, book_download and
 * book_erratum alongside it. Shelf lists come from joining book with book_shelf, and getShelfBooks
 * runs getDownloadInfo once per row to attach download details. Adding a book goes through
 * addOrUpdateShelfBook or saveShelfBook, which call isBookOnShelf and isBookVisible to choose
 * between an insert and one of two updates. getClosedBookReminders calls deleteBookData to remove
 * expired books while it builds its reminder list. Most methods reopen the shared handle first if
 * it has been closed.
 */
package com.obdera.chinaacc.ebook.shelf.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.shelf.model.Book;
import com.obdera.chinaacc.ebook.shelf.model.BookCategory;
import com.obdera.chinaacc.ebook.shelf.model.BookItem;
import com.obdera.chinaacc.ebook.shopping.model.DownLoadBook;
import com.obdera.frame.db.DatabaseManager;
import com.obdera.frame.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 书架Dao
 */

public class BookShelfDao {
	/**
	 * Shared database handle; methods replace it with a fresh one from DatabaseManager whenever
	 * they find it closed, so it must not be cached elsewhere and assumed open.
	 */
	private SQLiteDatabase db;

	/**
	 * The handle comes from the DatabaseManager singleton, not from the given context.
	 */
	public BookShelfDao(Context context) {
		db = DatabaseManager.getInstance().getDatabase();
	}

	/** Opens the database again if it was closed since this DAO was made. */
	public void init() {
		if (!db.isOpen()) {
			db = DatabaseManager.getInstance().getDatabase();
		}
	}

	/**
	 * 获取所有书籍
	 * 
	 * @param uid
	 * @return
	 */
	public List<Book> getShelfBooks(String uid) {

		// Stays null when the query fails or finds no rows, so callers get null rather than an
		// empty list in both cases.
		List<Book> books = null;
		Book book;
		Cursor cursor = null;
		try {
			// Rows with an empty or null uid match for every user, alongside the given user's own
			// rows; only rows with isshow '1' are listed, newest updatetime first.
			String sql = "select * from book as a  inner join  book_shelf as b on b.bookid = a.bookid "
					+ "where (b.uid =? or b.uid='' or b.uid is null)  and  b.isshow= '1' order by b.updatetime desc";
			String[] args = { uid };
			// Logs the handle before and, if it had to be reopened, after, so the two log lines
			// show whether a new handle was taken.
			Log.d("DBTEST", "old = " + db.toString());
			if (!db.isOpen()) {
				db = DatabaseManager.getInstance().getDatabase();
				Log.d("DBTEST", "new = " + db.toString());
			}
			cursor = db.rawQuery(sql, args);
		} catch (Exception e) {
			e.printStackTrace();
			return books;
		}

		// getCount is checked before moveToFirst so an empty result skips the loop and leaves
		// books null.
		if (cursor.getCount() > 0 && cursor.moveToFirst()) {
			books = new ArrayList<Book>();

			do {

				book = new Book();
				String bookid = cursor.getString(cursor.getColumnIndex("bookid"));
				book.setBookId(bookid);
				book.setMajorId(cursor.getString(cursor.getColumnIndex("bookmajorid")));
				book.setTopicId(cursor.getString(cursor.getColumnIndex("booktopicid")));
				book.setMajorName(cursor.getString(cursor.getColumnIndex("bookmajorname")));
				book.setName(cursor.getString(cursor.getColumnIndex("bookname")));
				book.setUrl(cursor.getString(cursor.getColumnIndex("bookurl")));
				book.setAuthor(cursor.getString(cursor.getColumnIndex("bookauthor")));
				book.setIntroAuthor(cursor.getString(cursor.getColumnIndex("bookintroauthor")));
				book.setPublisher(cursor.getString(cursor.getColumnIndex("bookpublisher")));
				book.setPublishDate(cursor.getString(cursor.getColumnIndex("bookpublishdate")));
				book.setPage(cursor.getString(cursor.getColumnIndex("bookpage")));
				book.setContent(cursor.getString(cursor.getColumnIndex("bookcontent")));
				book.setInitPrice(cursor.getString(cursor.getColumnIndex("bookinitprice")));
				book.setPrice(cursor.getString(cursor.getColumnIndex("bookprice")));
				book.setRecommend(cursor.getString(cursor.getColumnIndex("bookrecommend")));
				book.setCanUseCard(cursor.getInt(cursor.getColumnIndex("bookcanusecard")));
				book.setOos(cursor.getInt(cursor.getColumnIndex("bookoos")));
				book.setIsbn(cursor.getString(cursor.getColumnIndex("bookisbn")));
				book.setIsShow(cursor.getInt(cursor.getColumnIndex("isshow")));
				book.setIsBuy(cursor.getInt(cursor.getColumnIndex("isbuy")));
				// The iserratum text becomes the read count: empty or null gives 0, otherwise it
				// is parsed as an int, so a non-numeric value here throws NumberFormatException
				// out of this method.
				String iserratum = cursor.getString(cursor.getColumnIndex("iserratum"));
				if (StringUtil.isEmpty(iserratum)) {
					book.setReadCount(0);
				} else {
					book.setReadCount(Integer.parseInt(iserratum));
				}
				book.setCoverUrl(cursor.getString(cursor.getColumnIndex("erratumtime")));
				// One extra query per shelf row, using the same uid; a shelf of 20 books costs 21
				// queries.
				DownLoadBook downLoadBook = getDownloadInfo(bookid, uid);
				book.setDownloadBook(downLoadBook);
				books.add(book);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return books;
	}

	/**
	 * 获取未购买的书
	 * 
	 */
	public List<Book> getUnboughtShelfBooks() {

		// Unlike getShelfBooks this has no uid filter and fills neither the read count nor the
		// download info.
		List<Book> books = null;
		Book book;
		Cursor cursor = null;
		try {
			String sql = "select * from book as a  inner join  book_shelf as b on b.bookid = a.bookid "
					+ "where b.isbuy='0' and  b.isshow= '1' order by b.updatetime desc";
			if (!db.isOpen()) {
				db = DatabaseManager.getInstance().getDatabase();
			}
			cursor = db.rawQuery(sql, null);
		} catch (Exception e) {
			e.printStackTrace();
			return books;
		}

		if (cursor.getCount() > 0 && cursor.moveToFirst()) {
			books = new ArrayList<Book>();

			do {

				book = new Book();
				book.setBookId(cursor.getString(cursor.getColumnIndex("bookid")));
				book.setMajorId(cursor.getString(cursor.getColumnIndex("bookmajorid")));
				book.setTopicId(cursor.getString(cursor.getColumnIndex("booktopicid")));
				book.setMajorName(cursor.getString(cursor.getColumnIndex("bookmajorname")));
				book.setName(cursor.getString(cursor.getColumnIndex("bookname")));
				book.setUrl(cursor.getString(cursor.getColumnIndex("bookurl")));
				book.setAuthor(cursor.getString(cursor.getColumnIndex("bookauthor")));
				book.setIntroAuthor(cursor.getString(cursor.getColumnIndex("bookintroauthor")));
				book.setPublisher(cursor.getString(cursor.getColumnIndex("bookpublisher")));
				book.setPublishDate(cursor.getString(cursor.getColumnIndex("bookpublishdate")));
				book.setPage(cursor.getString(cursor.getColumnIndex("bookpage")));
				book.setContent(cursor.getString(cursor.getColumnIndex("bookcontent")));
				book.setInitPrice(cursor.getString(cursor.getColumnIndex("bookinitprice")));
				book.setPrice(cursor.getString(cursor.getColumnIndex("bookprice")));
				book.setRecommend(cursor.getString(cursor.getColumnIndex("bookrecommend")));
				book.setCanUseCard(cursor.getInt(cursor.getColumnIndex("bookcanusecard")));
				book.setOos(cursor.getInt(cursor.getColumnIndex("bookoos")));
				book.setIsbn(cursor.getString(cursor.getColumnIndex("bookisbn")));
				book.setIsShow(cursor.getInt(cursor.getColumnIndex("isshow")));
				book.setIsBuy(cursor.getInt(cursor.getColumnIndex("isbuy")));
				books.add(book);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return books;
	}

	/**
	 * 判断书籍是否在书架上
	 * 
	 * @param bookId
	 * @return
	 */
	public boolean isBookOnShelf(String bookId) {
		String sql = "select * from book_shelf where bookid=? ";
		String[] args = { bookId };
		Cursor cursor = null;
		// Starts true and turns false only for a null cursor or zero rows; rows of any uid count,
		// and a failed query returns false.
		boolean isInShelf = true;
		try {
			if (!db.isOpen()) {
				db = DatabaseManager.getInstance().getDatabase();
			}
			cursor = db.rawQuery(sql, args);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		if (cursor == null || cursor.getCount() <= 0) {
			isInShelf = false;
		}
		cursor.close();
		return isInShelf;
	}

	// 更新时点击开始阅读的状态
	public void updateReadState(String sql) {
		// The argument is run as a whole SQL statement; the progress of the last row read wins,
		// and "0.00" stores 0 while any other non-empty value stores 1.
		String query = "" + sql;
		if (!db.isOpen()) {
			db = DatabaseManager.getInstance().getDatabase();
		}
		Cursor cursor = db.rawQuery(query, null);
		String progress = "";
		while (cursor.moveToNext()) {
			progress = cursor.getString(cursor.getColumnIndex("progress"));
		}
		// An empty or missing progress leaves the read state as it was.
		if (StringUtil.isNotEmpty(progress)) {
			if (progress.equals("0.00")) {
				setReadTimes(sql, 0);
			} else {
				setReadTimes(sql, 1);
			}
		}

		cursor.close();

	}

	// 查看这本书是否打开阅读页面进入过
	public boolean hasReadOnce(String uid) {
		boolean flag = false;
		String sql = "";
		sql = sql + uid + "";
		if (!db.isOpen()) {
			db = DatabaseManager.getInstance().getDatabase();
		}
		Cursor cursor = db.rawQuery(sql, null);
		// The result becomes true as soon as any row's readtimes text is exactly "1"; later rows
		// cannot turn it back to false.
		while (cursor.moveToNext()) {
			String times = cursor.getString(cursor.getColumnIndex("readtimes"));
			if (StringUtil.isNotEmpty(times) && times.equals("1")) {

				flag = true;

			}

		}

		cursor.close();
		return flag;
	}

	// 这本书的阅读页是否进入过(readtimes为1)
	public boolean isIntroShown(String bookid) {
		String[] args = { bookid };
		if (!db.isOpen()) {
			db = DatabaseManager.getInstance().getDatabase();
		}
		// Only one column is selected, so index 0 is readtimes; rows of every uid with this bookid
		// are checked.
		Cursor cursor = db.rawQuery("select readtimes from book_shelf where bookid=?", args);
		boolean shown = false;
		while (cursor.moveToNext()) {
			// True if any matching row holds "1"; no rows, null or "0" all give false.
			shown = shown || "1".equals(cursor.getString(0));
		}
		cursor.close();
		return shown;
	}

	// 这本书的阅读页状态未设置时置为0(未进入过)
	public void initBookState(String bookid) {
		String[] args = { bookid };
		if (!db.isOpen()) {
			db = DatabaseManager.getInstance().getDatabase();
		}
		// The readtimes is null condition leaves an existing "0" or "1" untouched, so calling this
		// again after a value is set changes nothing.
		db.execSQL("update book_shelf set readtimes='0' where bookid=? and readtimes is null", args);
	}

	// 点击开始阅读，为0或1
	public void setReadTimes(String bookid, int times) {
		String sql = "update  book_shelf set readtimes=? where bookid=?";
		// The int is turned into text, so 0 and 1 are stored as "0" and "1", which is what
		// isIntroShown compares against; every row with this bookid is updated whatever its uid.
		String[] args = { "" + times, bookid };
		try {
			if (!db.isOpen()) {
				db = DatabaseManager.getInstance().getDatabase();
			}
			db.execSQL(sql, args);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 获取下载的书籍的信息
	 * 
	 * @param bookId
	 * @param uid
	 * @return
	 */
	public DownLoadBook getDownloadInfo(String bookId, String uid) {

		DownLoadBook downLoadBook = null, subBook = null;

		Cursor cursor = null;
		try {
			String sql = "select * from book_download where bookid =? and uid=?";
			String[] args = { bookId, uid };
			if (!db.isOpen()) {
				db = DatabaseManager.getInstance().getDatabase();
			}
			cursor = db.rawQuery(sql, args);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		// With exactly one download row, that row is returned whatever its type value.
		if (cursor.getCount() == 1 && cursor.moveToFirst()) {
			downLoadBook = new DownLoadBook();
			downLoadBook.setBookId(cursor.getString(cursor.getColumnIndex("bookid")));
			downLoadBook.setBookName(cursor.getString(cursor.getColumnIndex("bookname")));
			downLoadBook.setDownLoadPath(cursor.getString(cursor.getColumnIndex("downloadurl")));
			downLoadBook.setIsDownLoad(cursor.getInt(cursor.getColumnIndex("isdownload")));
			downLoadBook.setDownLoadSize(cursor.getInt(cursor.getColumnIndex("downloadsize")));
			downLoadBook.setLoadState(cursor.getInt(cursor.getColumnIndex("loadState")));
			downLoadBook.setFileSize(cursor.getInt(cursor.getColumnIndex("fileSize")));
			downLoadBook.setState(cursor.getString(cursor.getColumnIndex("type")));
		} else if (cursor.getCount() > 1 && cursor.moveToFirst()) {
			do {
				String state = cursor.getString(cursor.getColumnIndex("type"));
				if (StringUtil.isNotEmpty(state) && DownLoadBook.STATE_SCREEN_FILE.equals(state)) {
					downLoadBook = new DownLoadBook();
					downLoadBook.setBookId(cursor.getString(cursor.getColumnIndex("bookid")));
					downLoadBook.setBookName(cursor.getString(cursor.getColumnIndex("bookname")));
					downLoadBook.setDownLoadPath(cursor.getString(cursor.getColumnIndex("downloadurl")));
					downLoadBook.setIsDownLoad(cursor.getInt(cursor.getColumnIndex("isdownload")));
					downLoadBook.setDownLoadSize(cursor.getInt(cursor.getColumnIndex("downloadsize")));
					downLoadBook.setLoadState(cursor.getInt(cursor.getColumnIndex("loadState")));
					downLoadBook.setFileSize(cursor.getInt(cursor.getColumnIndex("fileSize")));
					downLoadBook.setState(cursor.getString(cursor.getColumnIndex("type")));
				} else if (StringUtil.isNotEmpty(state) && DownLoadBook.STATE_SCREEN_CHILD.equals(state)) {
					subBook = new DownLoadBook();
					subBook.setBookId(cursor.getString(cursor.getColumnIndex("bookid")));
					subBook.setBookName(cursor.getString(cursor.getColumnIndex("bookname")));
					subBook.setDownLoadPath(cursor.getString(cursor.getColumnIndex("downloadurl")));
					subBook.setIsDownLoad(cursor.getInt(cursor.getColumnIndex("isdownload")));
					subBook.setDownLoadSize(cursor.getInt(cursor.getColumnIndex("downloadsize")));
					subBook.setLoadState(cursor.getInt(cursor.getColumnIndex("loadState")));
					subBook.setFileSize(cursor.getInt(cursor.getColumnIndex("fileSize")));
					subBook.setState(cursor.getString(cursor.getColumnIndex("type")));
				}

			} while (cursor.moveToNext());
			// When both parts exist the main file size becomes their sum, e.g. 300 and 120 give
			// 420; if only a child row was found the method returns null.
			if (downLoadBook != null && subBook != null) {
				downLoadBook.setFileSize(downLoadBook.getFileSize() + subBook.getFileSize());
				downLoadBook.setSubBook(subBook);

			}
		}
		// Zero rows, or a failed query, also give null.
		cursor.close();
		return downLoadBook;
	}

	/**
	 * 添加书籍到书架
	 * 
	 * @param isShow
	 * @param uid
	 * @param bookId
	 * @param isBuy
	 */
	public void addOrUpdateShelfBook(int isShow, String uid, String bookId, String isBuy, String closeBookTime) {

		// An existing row that counts as visible (isshow 1 or -1) goes through
		// updateShelfBookState, which also rewrites isshow; an existing hidden row goes through
		// updateShelfBuyState, which leaves isshow alone; a missing row is inserted. Any
		// exception, including one from the insert, is printed and swallowed.
		try {
			// 是否存在在书架表中
			boolean isonShelf = isBookOnShelf(bookId);
			if (isonShelf) {
				// 是否可见
				boolean isVisible = isBookVisible(bookId);
				if (isVisible) {
					// 更新数据
					updateShelfBookState("1", isShow, uid, bookId, closeBookTime);
				} else {
					updateShelfBuyState(isShow, uid, bookId, closeBookTime);
				}
			} else {
				// 添加数据
				insertShelfBook(isShow, uid, bookId, isBuy, closeBookTime);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 添加书籍到书架
	 * 
	 * @param isShow
	 * @param uid
	 * @param bookId
	 * @param isBuy
	 */
	public void saveShelfBook(int isShow, String uid, String bookId, String isBuy, String closeBookTime) {

		// Same decision path as addOrUpdateShelfBook, so a change to one of them has to be made in
		// the other as well.
		try {
			// 是否存在在书架表中
			boolean isonShelf = isBookOnShelf(bookId);
			if (isonShelf) {
				// 是否可见
				boolean isVisible = isBookVisible(bookId);
				if (isVisible) {
					// 更新数据
					updateShelfBookState("1", isShow, uid, bookId, closeBookTime);
				} else {
					updateShelfBuyState(isShow, uid, bookId, closeBookTime);
				}
			} else {
				// 添加数据
				insertShelfBook(isShow, uid, bookId, isBuy, closeBookTime);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 添加一条书籍记录
	 * 
	 * @param isShow
	 * @param uid
	 * @param bookId
	 * @param isBuy
	 */
	private void insertShelfBook(int isShow, String uid, String bookId, String isBuy, String closeBookTime) {

		// There is no try/catch here, so a failing insert throws to the caller; both shelf-save
		// methods catch it.
		String sql = "insert into book_shelf(isshow,isbuy,uid,bookid,updatetime,closebookTime) values (?,?,?,?,?,?)";
		Object[] args = { "1", isShow, uid, bookId, isBuy, closeBookTime };
		if (!db.isOpen()) {
			db = DatabaseManager.getInstance().getDatabase();
		}
		db.execSQL(sql, args);
	}

	/**
	 * 更新书籍到书架，如果已购买，并且未设为不可见
	 * 
	 * @param isShow
	 * @param isBuy
	 * @param uid
	 * @param bookId
	 * @param closeBookTime
	 */
	public void updateShelfBookState(String isShow, int isBuy, String uid, String bookId, String closeBookTime) {

		try {
			// Every row with this bookid is updated and its uid overwritten, so a row saved under
			// an empty uid is taken over by the given user; only SQLException is caught.
			String sql = "update book_shelf set closebookTime= ?,isshow=?,isbuy=? ,uid=? where bookid=?";
			Object[] args = { closeBookTime, isShow, isBuy, uid, bookId };
			if (!db.isOpen()) {
				db = DatabaseManager.getInstance().getDatabase();
			}
			db.execSQL(sql, args);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新书籍购买状态
	 * 
	 * @param uid
	 * @param bookId
	 * @param isBuy
	 */
	public void updateShelfBuyState(int isBuy, String uid, String bookId, String closeBookTime) {

		try {
			// Like updateShelfBookState but leaves isshow as it is, which keeps a hidden book
			// hidden.
			String sql = "update book_shelf set closebookTime=?,isbuy=? ,uid=? where bookid=?";
			Object[] args = { closeBookTime, isBuy, uid, bookId };
			if (!db.isOpen()) {
				db = DatabaseManager.getInstance().getDatabase();
			}
			db.execSQL(sql, args);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置已购买书籍的可见性
	 * 
	 * @param bookId
	 * @return
	 */
	public boolean setShelfVisible(String uid, String bookId, int isShow) {
		// True only when the book is on the shelf and the update did not throw; the update applies
		// to every row with this bookid.
		boolean isSuccess = false;
		// 是否存在在书架表中
		boolean isonShelf = isBookOnShelf(bookId);
		if (isonShelf) {
			try {
				if (!db.isOpen()) {
					db = DatabaseManager.getInstance().getDatabase();
				}
				String sql = "update book_shelf set isshow=?  where  bookid=?";
				Object[] args = { isShow, bookId };
				db.execSQL(sql, args);
				isSuccess = true;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return isSuccess;
	}

	/**
	 * 获取已购买的图书的ID
	 * 
	 * @param uid
	 * @return
	 */
	public String getPurchasedBookIds(String uid) {
		String sql = "select bookid from book_shelf where uid =? and isbuy='1'";
		String[] args = { uid };
		Cursor cursor = null;
		// Empty string, not null, when the query fails or finds no purchases.
		String bookId = "";
		try {
			if (!db.isOpen()) {
				db = DatabaseManager.getInstance().getDatabase();
			}
			cursor = db.rawQuery(sql, args);
		} catch (Exception e) {
			e.printStackTrace();
			return bookId;
		}
		if (cursor.getCount() > 0 && cursor.moveToFirst()) {
			do {
				// Ids are joined with commas: rows "12" and "34" build "12,34," and the trailing
				// comma is then cut to give "12,34".
				bookId += cursor.getString(cursor.getColumnIndex("bookid")) + ",";
			} while (cursor.moveToNext());
			if (bookId.length() > 0) {
				if (bookId.endsWith(",")) {
					bookId = bookId.substring(0, bookId.length() - 1);
				}
			}

		}
		cursor.close();
		return bookId;
	}

	/**
	 * 获取已购买图书的列表
	 * 
	 * @param uid
	 * @return
	 */
	public List<Book> getPurchasedShelfBooks(String uid) {

		List<Book> books = null;
		Book book;
		Cursor cursor = null;
		try {
			String sql = "select * from book as a  inner join  book_shelf as b on b.bookid = a.bookid "
					+ "where b.uid =? and b.isbuy='1'  order by b.updatetime desc";
			String[] args = { uid };
			if (!db.isOpen()) {
				db = DatabaseManager.getInstance().getDatabase();
			}
			cursor = db.rawQuery(sql, args);
		} catch (Exception e) {
			e.printStackTrace();
			return books;
		}

		if (cursor.getCount() > 0 && cursor.moveToFirst()) {
			books = new ArrayList<Book>();

			do {
				book = new Book();
				book.setBookId(cursor.getString(cursor.getColumnIndex("bookid")));
				book.setMajorId(cursor.getString(cursor.getColumnIndex("bookmajorid")));
				book.setTopicId(cursor.getString(cursor.getColumnIndex("booktopicid")));
				book.setMajorName(cursor.getString(cursor.getColumnIndex("bookmajorname")));
				book.setName(cursor.getString(cursor.getColumnIndex("bookname")));
				book.setUrl(cursor.getString(cursor.getColumnIndex("bookurl")));
				book.setAuthor(cursor.getString(cursor.getColumnIndex("bookauthor")));
				book.setIntroAuthor(cursor.getString(cursor.getColumnIndex("bookintroauthor")));
				book.setPublisher(cursor.getString(cursor.getColumnIndex("bookpublisher")));
				book.setPublishDate(cursor.getString(cursor.getColumnIndex("bookpublishdate")));
				book.setPage(cursor.getString(cursor.getColumnIndex("bookpage")));
				book.setContent(cursor.getString(cursor.getColumnIndex("bookcontent")));
				book.setInitPrice(cursor.getString(cursor.getColumnIndex("bookinitprice")));
				book.setPrice(cursor.getString(cursor.getColumnIndex("bookprice")));
				book.setRecommend(cursor.getString(cursor.getColumnIndex("bookrecommend")));
				book.setCanUseCard(cursor.getInt(cursor.getColumnIndex("bookcanusecard")));
				book.setOos(cursor.getInt(cursor.getColumnIndex("bookoos")));
				book.setIsbn(cursor.getString(cursor.getColumnIndex("bookisbn")));
				book.setIsBuy(cursor.getInt(cursor.getColumnIndex("isbuy")));
				book.setIsShow(cursor.getInt(cursor.getColumnIndex("isshow")));
				books.add(book);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return books;
	}

	/**
	 * 检查书架是否有可见的书籍
	 * 
	 * @param uid
	 * @return
	 */
	public boolean hasVisibleShelfBooks(String uid) {
		String sql = "select * from book as a  inner join  book_shelf as b on b.bookid = a.bookid "
				+ "where (b.uid =? or b.uid=' ' or b.uid is null)  and  b.isshow= '1' ";
		String[] args = { uid };
		Cursor cursor = null;
		// Starts true and becomes false when the cursor has no rows; a failed query also gives
		// false.
		boolean hasVisible = true;
		try {
			if (!db.isOpen()) {
				db = DatabaseManager.getInstance().getDatabase();
			}
			cursor = db.rawQuery(sql, args);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		if (cursor.getCount() <= 0 || !cursor.moveToFirst()) {
			hasVisible = false;
		}
		cursor.close();
		return hasVisible;
	}

	/**
	 * 判断书籍是否可见
	 * 
	 * @param bookId
	 * @return
	 */
	public boolean isBookVisible(String bookId) {
		// Both isshow '1' and '-1' count as visible here; rows of any uid match.
		String sql = "select * from book_shelf  where bookid=? and (isshow= '1' or isshow='-1') ";
		String[] args = { bookId };
		Cursor cursor = null;
		boolean isVisible = true;
		try {
			if (!db.isOpen()) {
				db = DatabaseManager.getInstance().getDatabase();
			}
			cursor = db.rawQuery(sql, args);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		if (cursor.getCount() <= 0 || !cursor.moveToFirst()) {
			isVisible = false;
		}
		cursor.close();
		return isVisible;
	}

	/**
	 * 刷新书籍添加到书架上的时间
	 * 
	 * @param bookId
	 */
	public void refreshShelfTime(String bookId) {
		try {
			boolean isonShelf = isBookOnShelf(bookId);
			if (isonShelf) {
				// Sets updatetime to now and isshow to '1', which unhides the book and moves it to
				// the top of lists ordered by updatetime desc; nothing happens if the book is not
				// on the shelf.
				String sql = "update book_shelf set updatetime=?,isshow=?  where bookid=?";
				String time = DateUtils.formatDateTime(new Date());
				Object[] args = { time, "1", bookId };
				if (!db.isOpen()) {
					db = DatabaseManager.getInstance().getDatabase();
				}
				db.execSQL(sql, args);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Walks purchased, visible, untagged books and sorts each by the days AppUtils.daysBetween
	 * reports between today and its closebookTime: 1 to 9 gives a reminder, 0 or less deletes the
	 * book's data, 10 or more does nothing. Returns null when no rows match, and an empty list
	 * when rows match but none needs a reminder.
	 */
	public List<BookCategory> getClosedBookReminders(String uid) {

		List<BookCategory> closeBooks = null;
		BookCategory closeBook;
		Cursor cursor = null;
		try {
			String sql = "select * from book as a  inner join  book_shelf as b on b.bookid = a.bookid where b.uid =? and "
					+ " b.isbuy= '1' and  b.isshow= '1' and (b.closebookTag=' ' or b.closebookTag is null) order by b.updatetime desc";
			String[] args = { uid };
			if (!db.isOpen()) {
				db = DatabaseManager.getInstance().getDatabase();
			}
			cursor = db.rawQuery(sql, args);

		} catch (Exception e) {
			e.printStackTrace();
			return closeBooks;
		}

		if (cursor.getCount() > 0 && cursor.moveToFirst()) {
			closeBooks = new ArrayList<BookCategory>();

			do {
				String closeBookTime = cursor.getString(cursor.getColumnIndex("closebookTime"));
				String nowTime = DateUtils.formatDate(new Date());
				// Rows with no close time, or with the literal text "null", are skipped; continue
				// in a do-while goes on to moveToNext, so the loop carries on.
				if (StringUtil.isEmpty(closeBookTime) || "null".equals(closeBookTime)) {
					continue;
				}
				// 过期
				long diffDays = AppUtils.daysBetween(nowTime, closeBookTime);

				// If daysBetween reports 3, a reminder is added with the book id, the book name
				// and the code "3".
				if (diffDays < 10 && diffDays > 0) {
					closeBook = new BookCategory();
					closeBook.setCategoryId(cursor.getString(cursor.getColumnIndex("bookid")));
					closeBook.setCategoryName(cursor.getString(cursor.getColumnIndex("bookname")));
					closeBook.setCategoryCode(String.valueOf(diffDays));
					closeBooks.add(closeBook);
				}

				// Removes the book from every table deleteBookData covers, including its book row,
				// while this cursor is still being read.
				if (diffDays <= 0) {
					deleteBookData(uid, cursor.getString(cursor.getColumnIndex("bookid")));
				}

			} while (cursor.moveToNext());
		}
		cursor.close();
		return closeBooks;
	}

	// 设置不再提示过期的书籍
	public void setCloseBookTag(String uid, String bookid) {
		try {
			// A tag of '1' takes the book out of getClosedBookReminders, which only reads rows
			// whose tag is a single space or null.
			String sql = "update book_shelf set closebookTag='1' where uid=? and bookid=?";
			Object[] args = { uid, bookid };
			if (!db.isOpen()) {
				db = DatabaseManager.getInstance().getDatabase();
			}
			db.execSQL(sql, args);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	// 根据bookid获取购买的过期时间
	public String getCloseBookTime(String bookid, String uid) {
		String closeBookTime = null;
		Cursor cursor = null;
		try {
			String sql = "select closebookTime from book_shelf  where bookid=? and uid=? ";
			String[] args = { bookid, uid };
			if (!db.isOpen()) {
				db = DatabaseManager.getInstance().getDatabase();
			}
			cursor = db.rawQuery(sql, args);
		} catch (Exception e) {
			e.printStackTrace();
			return closeBookTime;
		}
		// Only the first matching row is read; null when nothing matches or the query fails.
		if (cursor.getCount() > 0 && cursor.moveToFirst()) {
			closeBookTime = cursor.getString(cursor.getColumnIndex("closebookTime"));
		}
		cursor.close();
		return closeBookTime;
	}

	/**
	 * 删除书架表的所有数据
	 */
	public void clearShelf() {
		// Deletes shelf rows for every user; rows in book and book_download remain.
		String sql = "delete from book_shelf";
		try {
			if (!db.isOpen()) {
				db = DatabaseManager.getInstance().getDatabase();
			}
			db.execSQL(sql);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据id查找book对象
	 * 
	 * @param bookId
	 * @return 找到的book对象
	 */
	public Book getBookById(String bookId) {
		Book book = null;
		String table = "book";
		String sql = "select bookid,bookname,bookurl,bookcontent,bookinitprice,bookprice, good_rep_per, good_rep_value from " + table + " where bookid=?";
		String[] args = { bookId };
		Cursor cursor = null;
		try {
			if (!db.isOpen()) {
				db = DatabaseManager.getInstance().getDatabase();
			}
			cursor = db.rawQuery(sql, args);
		} catch (Exception e) {
			e.printStackTrace();
			return book;
		}
		// Every matching row is mapped but each replaces the previous one, so the last row read is
		// returned; good_rep_value is stored as the price text.
		if (cursor.getCount() > 0 && cursor.moveToFirst()) {
			do {
				book = new Book();
				book.setBookId(cursor.getString(cursor.getColumnIndex("bookid")));
				book.setName(cursor.getString(cursor.getColumnIndex("bookname")));
				book.setUrl(cursor.getString(cursor.getColumnIndex("bookurl")));
				book.setContent(cursor.getString(cursor.getColumnIndex("bookcontent")));
				book.setInitPrice(cursor.getString(cursor.getColumnIndex("bookinitprice")));
				book.setPrice(cursor.getString(cursor.getColumnIndex("bookprice")));
				book.setGoodRepPer(cursor.getString(cursor.getColumnIndex("good_rep_per")));
				book.setPriceText(cursor.getString(cursor.getColumnIndex("good_rep_value")));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return book;
	}

	/**
	 * 重置下载状态
	 */
	public void resetDownloadingState() {
		try {
			if (!db.isOpen()) {
				db = DatabaseManager.getInstance().getDatabase();
			}
			// Every download row, for every user and book, with loadState 2 is switched to 4; rows
			// in any other state are untouched.
			db.execSQL("update book_download set loadState = ? where loadState = ?", new Object[] { 4, 2 });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 重置下载信息
	 */
	public void resetDownload(String bookId) {
		try {
			if (!db.isOpen()) {
				db = DatabaseManager.getInstance().getDatabase();
			}
			// Zeroes the sizes and load state for this book for every user, leaving the download
			// URL and isdownload as they were.
			db.execSQL("update book_download set fileSize = '0', downloadsize = '0', loadState = '0' where bookid = ?", new Object[] { bookId });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 判断bookid书是否已经购买
	 * 
	 * @param uid
	 * @param bookId
	 * @return
	 */
	public boolean isBookPurchased(String uid, String bookId) {
		Cursor cursor = null;
		boolean hasPurchased = false;
		try {
			String sql = "select isbuy from book_shelf where uid =? and bookid=?";
			String[] args = { uid, bookId };
			// Unlike most methods this does not reopen a closed handle first; the finally block
			// closes the cursor on every path.
			cursor = db.rawQuery(sql, args);
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				do {
					int buyState = cursor.getInt(cursor.getColumnIndex("isbuy"));
					// Any row with isbuy 1 makes the result true; no rows or a failure gives
					// false.
					if (1 == buyState) {
						hasPurchased = true;
					}

				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return hasPurchased;
	}

	/**
	 * 删除一本书籍相关的所有信息
	 * 
	 * @param uid
	 * @param bookId
	 */
	public void deleteBookData(String uid, String bookId) {
		try {
			// Returns early only when both values are empty; if just one is empty the deletes
			// still run with it.
			if (StringUtil.isEmpty(uid) && StringUtil.isEmpty(bookId)) {
				return;
			}
			if (!db.isOpen()) {
				db = DatabaseManager.getInstance().getDatabase();
			}
			// The same two values bind into tables that name their columns uid/bookid or
			// user_id/book_id, always user first.
			String[] agrs = { uid, bookId };
			db.execSQL("delete from book_shelf where uid =? and bookid =?", agrs);
			db.execSQL("delete from book_download where uid =? and bookid =?", agrs);
			db.execSQL("delete from bookmark where uid = ? and book_id = ?", agrs); // 书签
			db.execSQL("delete from read_position_record where user_id = ? and book_id = ?", agrs);  // 阅读位置
			// Two action record types, 2 and 3, are removed; rows of other types for this book
			// stay.
			db.execSQL("delete from user_action_record where user_id = ? and  book_id = ? and type= 2", agrs);
			db.execSQL("delete from user_action_record where user_id = ? and book_id = ?  and type= 3", agrs);
			
			// Unlike the deletes above, the book row is removed by bookid alone, whatever user it
			// belongs to.
			String sql = "delete from book where bookid = ?";
			db.execSQL(sql, new Object[] { bookId });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取下载的勘误时间
	 * 
	 * @param uid
	 * @return
	 */
	public Map<String, String> getDownloadedErratumTimes(String uid) {
		Map<String, String> errMaps = new HashMap<String, String>();
		// Does not reopen a closed handle. The join on bookid means either table's bookid column
		// gives the same value.
		String sql = "select * from book_download as a  inner join  book_shelf as b on a.bookid = b.bookid where a.uid = ? and  a.loadState='1' and b.isbuy = '1' and b.isshow= '1' ";
		String[] args = { uid };
		Cursor cursor = db.rawQuery(sql, args);

		if (cursor.getCount() > 0 && cursor.moveToFirst()) {
			do {
				String id = cursor.getString(cursor.getColumnIndex("bookid"));
				String erratumTime = cursor.getString(cursor.getColumnIndex("erratumtime"));
				// Missing erratum times are stored as "", so every map key has a non-null value; a
				// bookid that appears on several rows keeps the last value read.
				erratumTime = StringUtil.isEmpty(erratumTime) ? "" : erratumTime;
				errMaps.put(id, erratumTime);
			} while (cursor.moveToNext());

		}
		cursor.close();
		return errMaps;

	}

	/**
	 * 设置勘误
	 * 
	 * @param bookId
	 * @param erratum
	 */
	public void setErratum(String bookId, String erratum) {
		// 是否存在在书架表中
		boolean isonShelf = isBookOnShelf(bookId);
		// Nothing is written for a book not on the shelf; every row with this bookid is updated.
		// getShelfBooks parses this value as an int, so it needs to be a number or empty.
		if (isonShelf) {
			try {
				String sql = "update book_shelf set iserratum = ? where bookid=?";
				Object[] args = { erratum, bookId };
				if (!db.isOpen()) {
					db = DatabaseManager.getInstance().getDatabase();
				}
				db.execSQL(sql, args);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 设置勘误的时间
	 * 
	 * @param bookId
	 * @param erratumTime
	 */
	public void setErratumTime(String bookId, String erratumTime) {
		// 是否存在在书架表中
		boolean isonShelf = isBookOnShelf(bookId);
		// Written only when the book is on the shelf; getShelfBooks and getDownloadedErratumTimes
		// read this column back.
		if (isonShelf) {
			try {
				String sql = "update book_shelf set erratumtime = ? where bookid=?";
				Object[] args = { erratumTime, bookId };
				if (!db.isOpen()) {
					db = DatabaseManager.getInstance().getDatabase();
				}
				db.execSQL(sql, args);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 删除所有勘误数据
	 * 
	 * @param uid
	 * @param bookId
	 */
	public void deleteErratum(String uid, String bookId) {
		Object[] args = { uid, bookId };
		if (!db.isOpen()) {
			db = DatabaseManager.getInstance().getDatabase();
		}
		// There is no try/catch, so failures reach the caller.
		db.execSQL("delete from book_erratum where uid =? and bookid =?", args);
	}



	/**
	 * 添加一条勘误记录
	 * 
	 * @param uid
	 * @param bookContent
	 */
	public void insertErratum(String uid, BookItem bookContent) {

		try {
			String sql = "insert into book_erratum(uid,bookid,pieceid,piecename,chapterid,chaptername,sectionid,sectionname,beforecontent,aftercontent,erratumtime,htmlurl) values (?,?,?,?,?,?,?,?,?,?,?,?)";
			// The twelve values follow the column list in order, and getErratums reads each column
			// back into the matching setter, so a BookItem saved here comes back with the same
			// fields filled.
			Object[] args = { uid, bookContent.getBookId(), bookContent.getBookName(), bookContent.getCoverUrl(), bookContent.getAuthor(),
					bookContent.getPublisher(), bookContent.getPublishDate(), bookContent.getPageCount(), bookContent.getPrice(), bookContent.getDescription(),
					bookContent.getStatus(), bookContent.getUpdateTime() 
			};
			if (!db.isOpen()) {
				db = DatabaseManager.getInstance().getDatabase();
			}
			db.execSQL(sql, args);

		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 获取书籍的所有勘误内容
	 * 
	 * @param uid
	 * @param bookId
	 * @return
	 */
	public List<BookItem> getErratums(String uid, String bookId) {
		List<BookItem> models = null;
		BookItem model;
		Cursor cursor = null;
		try {
			// Grouping by sectionid gives one row per section; when a section has several records,
			// the query does not fix which record's other columns SQLite returns.
			String sql = "select * from book_erratum where uid=? and  bookid= ? group by sectionid";
			String[] args = { uid, bookId };
			if (!db.isOpen()) {
				db = DatabaseManager.getInstance().getDatabase();
			}
			cursor = db.rawQuery(sql, args);

		} catch (Exception e) {
			e.printStackTrace();
			return models;
		}

		// Null when nothing is stored; otherwise one item per section.
		if (cursor.getCount() > 0 && cursor.moveToFirst()) {
			models = new ArrayList<BookItem>();

			do {
				model = new BookItem();

				model.setBookId(cursor.getString(cursor.getColumnIndex("bookid")));
				model.setBookName(cursor.getString(cursor.getColumnIndex("pieceid")));
				model.setCoverUrl(cursor.getString(cursor.getColumnIndex("piecename")));
				model.setAuthor(cursor.getString(cursor.getColumnIndex("chapterid")));
				model.setPublisher(cursor.getString(cursor.getColumnIndex("chaptername")));
				model.setPublishDate(cursor.getString(cursor.getColumnIndex("sectionid")));
				model.setPageCount(cursor.getString(cursor.getColumnIndex("sectionname")));
				model.setPrice(cursor.getString(cursor.getColumnIndex("beforecontent")));
				model.setDescription(cursor.getString(cursor.getColumnIndex("aftercontent")));
				model.setStatus(cursor.getString(cursor.getColumnIndex("erratumtime")));
				model.setUpdateTime(cursor.getString(cursor.getColumnIndex("htmlurl")));

				models.add(model);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return models;

	}

	/**
	 * 更新书籍的购买状态信息
	 * 
	 * @param setBuyState
	 * @param uid
	 * @param bookId
	 */
	public void setBuyState(int setBuyState, String uid, String bookId) {
		// Only skips when both values are empty; there is no try/catch, so a failing update
		// reaches the caller.
		if (StringUtil.isEmpty(uid) && StringUtil.isEmpty(bookId)) {
			return;
		}
		if (!db.isOpen()) {
			db = DatabaseManager.getInstance().getDatabase();
		}
		String sql = "update book_shelf set isbuy=? where uid=? and  bookid= ?";
		Object[] sqlArgs = { setBuyState, uid, bookId };
		db.execSQL(sql, sqlArgs);
	}

}
