/*
 * Holds one cart row as strings, filled by ShopCartDao.getCartItems, and computes how much the
 * current price saves against the old price.
 */
package com.obdera.chinaacc.ebook.shopping.model;

import com.obdera.chinaacc.ebook.app.util.ScreenUtil;

/**
 * 购物车中的图书对象
 * 
 */
public class CartItem {
	private String bookOldPrice;

	/**
	 * @return the bookImage
	 */
	public String getBookImage() {
		return bookImage;
	}


	/**
	 * @param bookImage
	 *            the bookImage to set
	 */
	public void setBookImage(String bookImage) {
		this.bookImage = bookImage;
	}


	private String bookImage;

	private String bookId;
	private String bookName;
	private String bookPrice;

	private boolean selected = false;
	private boolean checked = false;





	public String getBookOldPrice() {
		// A value that ScreenUtil.isNumeric rejects is overwritten with "0" in the field itself,
		// so later reads and getSavedAmount see "0".
		if (!ScreenUtil.isNumeric(bookOldPrice)) {
			bookOldPrice = "0";
		}
		return bookOldPrice;
	}


	public void setBookOldPrice(String bookOldPrice) {
		this.bookOldPrice = bookOldPrice;
	}


	public String getBookId() {
		return bookId;
	}


	public void setBookId(String bookId) {
		this.bookId = bookId;
	}


	public String getBookName() {
		return bookName;
	}


	public void setBookName(String bookName) {
		this.bookName = bookName;
	}


	public String getBookPrice() {
		if (!ScreenUtil.isNumeric(bookPrice)) {
			bookPrice = "0";
		}
		return bookPrice;
	}


	public void setBookPrice(String bookPrice) {
		this.bookPrice = bookPrice;
	}


	/**
	 * 此商品项所省下的价格
	 * 
	 * @return
	 */
	public double getSavedAmount() {

		// Both getters sanitize first. When both values pass the check, old "30" and price "25"
		// give 5.0, while a price of "40" gives -10, which is clamped to 0.
		double money = Double.parseDouble(getBookOldPrice()) - Double.parseDouble(getBookPrice());
		return money < 0 ? 0 : money;
	}


}
