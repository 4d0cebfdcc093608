/*
 * Stores the shopping cart in the shopp_cart table, one row per bookid with name, current price,
 * old price and image. addToCart checks isInCart first, so a bookid is inserted once.
 * removeFromCart and clearCart delete by bookid or delete everything. removeExcept prunes a
 * comma-separated id list, the form getAllBookIds produces, against a kept list using
 * bookIdContains and removeFromCart. Each database method reuses one DBManager handle and reopens
 * it when closed. Exceptions inside the try blocks are printed and swallowed, so callers get an
 * empty or default result instead.
 */
package com.obdera.chinaacc.ebook.shopping.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.chinaacc.ebook.shopping.model.CartItem;
import com.obdera.frame.db.DBManager;
import com.obdera.frame.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 购物车Dao
 * 
 */
public class ShopCartDao {

	private SQLiteDatabase database = null;


	public ShopCartDao(Context context) {
		super();
		database = DBManager.getInstance().getDatabase();
	}


	/**
	 * 查询添加到购物车中的cartItems
	 * 
	 * @return
	 */
	public List<CartItem> getCartItems() {
		// Returns an empty list when the query fails or the cart has no rows.
		List<CartItem> items = new ArrayList<CartItem>();
		Cursor cursor;
		try {

			if (!database.isOpen()) {
				database = DBManager.getInstance().getDatabase();
			}
			String sql = "select * from shopp_cart";
			cursor = database.rawQuery(sql, null);
		} catch (Exception e) {
			e.printStackTrace();
			return items;
		}
		// getCount is checked before moveToFirst, so an empty table yields the empty list. Each
		// row becomes one CartItem, with columns looked up by name.
		if (cursor.getCount() > 0 && cursor.moveToFirst()) {
			do {
				CartItem item = new CartItem();
				item.setBookId(cursor.getString(cursor.getColumnIndex("bookid")));
				item.setBookName(cursor.getString(cursor.getColumnIndex("bookname")));
				item.setBookPrice(cursor.getString(cursor.getColumnIndex("bookprice")));
				item.setBookOldPrice(cursor.getString(cursor.getColumnIndex("bookoldprice")));
				item.setBookImage(cursor.getString(cursor.getColumnIndex("bookimage")));
				items.add(item);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return items;
	}


	/**
	 * 添加商品加入购物车
	 * 
	 * @param bookId
	 * @param bookName
	 * @param bookPrice
	 */
	public void addToCart(String bookId, String bookName, String bookPrice, String bookOldPrice, String bookImage) {
		// An existing bookid is skipped entirely, so a new name or price passed for a book already
		// in the cart is not applied.
		if (!isInCart(bookId)) {
			try {
				Object[] args = {bookId, bookName, bookPrice, bookOldPrice, bookImage};
				if (!database.isOpen()) {
					database = DBManager.getInstance().getDatabase();
				}
				database.execSQL("insert into shopp_cart(bookid,bookname,bookprice,bookoldprice,bookimage) values (?,?,?,?,?)", args);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * 判断此商品是否已添加到购物车中
	 * 
	 * @param bookId
	 */
	public boolean isInCart(String bookId) {
		String whereClause = "bookid=?";
		String args[] = {bookId};
		Cursor cursor;
		try {
			if (!database.isOpen()) {
				database = DBManager.getInstance().getDatabase();
			}
			cursor = database.rawQuery("select * from shopp_cart where " + whereClause, args);
			// A null cursor counts as not in the cart, as does any exception from the query.
			if (cursor == null) return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		boolean isExist = true;
		if (cursor.getCount() <= 0) {
			isExist = false;
		}
		cursor.close();
		return isExist;
	}


	/**
	 * 移除购物车中的一条记录
	 * 
	 * @param bookId
	 * @return
	 */
	public boolean removeFromCart(String bookId) {
		// The result only reports whether bookId was non-empty. It stays true when no row matched
		// or when the delete threw.
		boolean bVal = true;
		if (StringUtil.isNotEmpty(bookId)) {
			String whereClause = "bookid = ?";
			String[] whereArgs = {bookId};
			try {
				if (!database.isOpen()) {
					database = DBManager.getInstance().getDatabase();
				}
				database.execSQL("delete from shopp_cart where " + whereClause, whereArgs);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			bVal = false;
		}
		return bVal;
	}


	/**
	 * 清除购物车
	 */
	public void clearCart() {
		try {
			// An empty where clause and no arguments make the statement delete every row in the
			// cart.
			String whereClause = "";
			String[] whereArgs = new String[] {};
			if (!database.isOpen()) {
				database = DBManager.getInstance().getDatabase();
			}
			database.execSQL("delete from shopp_cart " + whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * 返回购物车中所有商品id
	 * 
	 * @return String格式如:"id1,id2,id3"
	 */
	public String getAllBookIds() {
		String counts = "";
		Cursor cursor;
		try {

			if (!database.isOpen()) {
				database = DBManager.getInstance().getDatabase();
			}
			String sql = "select bookid from shopp_cart";
			cursor = database.rawQuery(sql, null);
		} catch (Exception e) {
			e.printStackTrace();
			return counts;
		}
		if (cursor.getCount() > 0 && cursor.moveToFirst()) {
			do {
				String bookid = cursor.getString(cursor.getColumnIndex("bookid"));
				// Each id is followed by a comma and the last comma is stripped below, so ids 3, 7
				// and 9 give "3,7,9". An empty cart gives "".
				counts = counts + bookid + ",";
			} while (cursor.moveToNext());
		}
		if (!counts.isEmpty() && counts.endsWith(",")) {
			counts = counts.substring(0, counts.length() - 1);
		}
		cursor.close();
		return counts;
	}


	/**
	 * 删除notDeleteIds（逗号分隔）中未被bookIds包含的购物车项
	 * 
	 * @param bookIds
	 * @param notDeleteIds
	 */
	public void removeExcept(List<String> bookIds, String notDeleteIds) {
		// A null kept list returns early and leaves the cart unchanged rather than removing
		// everything.
		if (bookIds == null) {
			return;
		}
		if (StringUtil.isNotEmpty(notDeleteIds)) {
			try {
				// Example: bookIds ["1","3"] with notDeleteIds "1,2,3" removes only book 2. The
				// pieces are not trimmed, so they must match the kept ids exactly.
				String[] lastIds = notDeleteIds.split(",");
				for (int i = 0; i < lastIds.length; i++) {
					if (!bookIdContains(bookIds, lastIds[i])) {
						removeFromCart(lastIds[i]);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * 列表是否包含id标识的东西
	 * 
	 * @param bookIds
	 * @param id
	 * @return
	 */
	public static boolean bookIdContains(List<String> bookIds, String id) {
		boolean bContains = false;
		for (int i = 0; i < bookIds.size(); i++) {
			String s = bookIds.get(i);
			// Linear scan with String.equals that stops at the first equal element.
			if (s.equals(id)) {
				bContains = true;
				break;
			}
		}
		return bContains;
	}
}
