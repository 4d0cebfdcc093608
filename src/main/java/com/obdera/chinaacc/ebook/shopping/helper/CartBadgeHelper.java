/*
 * Static helpers that open a fresh ShopCartDao on each call: one stores a book in the cart, the
 * other shows the cart's current size on a count label.
 */
package com.obdera.chinaacc.ebook.shopping.helper;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.shopping.db.ShopCartDao;
import com.obdera.chinaacc.ebook.shopping.model.CartItem;

import java.util.List;

/**
 * 购物车：加入图书与书城购物车图标上的数量
 */
public class CartBadgeHelper {

	/**
	 * 加入购物车（已在购物车中的书不重复加入）
	 */
	public static void saveOrder(Context context, String bookId, String bookName, String bookPrice,
			String bookOldPrice, String bookImage) {
		new ShopCartDao(context).addToCart(bookId, bookName, bookPrice, bookOldPrice, bookImage);
	}

	/**
	 * 显示购物车中图书的数量；购物车为空时隐藏数量（badgeLayout 含购物车按钮，保持显示）
	 */
	public static void updateCount(Context context, TextView countText, RelativeLayout badgeLayout) {
		List<CartItem> items = new ShopCartDao(context).getCartItems();
		// The count is the number of stored items, read anew on each call; at zero the label is
		// hidden rather than showing 0.
		int count = items.size();
		countText.setText(String.valueOf(count));
		countText.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}
}
