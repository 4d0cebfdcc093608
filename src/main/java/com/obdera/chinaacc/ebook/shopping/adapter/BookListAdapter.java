/*
 * Binds store books to list rows that show the cover, name, current price, a struck-through
 * original price, sales count, a purchase-limit label and a pay-state button. The button has three
 * states: already bought, already in the cart according to ShopCartDao, or add-to-cart. Only the
 * add-to-cart state sends its click to the OnBuyListener given through setBuyListener, calling
 * onBuyClick first and then onCartAnimation with a snapshot of the cover and the cover's window
 * position. Covers load through the ImageLoader singleton, and a static record of shown URIs makes
 * each cover fade in only the first time it appears. setBooks swaps the data and refreshes the
 * list.
 */
package com.obdera.chinaacc.ebook.shopping.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obdera.lib.util.StringUtils;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.shelf.model.Book;
import com.obdera.chinaacc.ebook.shopping.db.ShopCartDao;
import com.obdera.frame.log.Logger;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 商城图书列表适配器类
 * 
 */

public class BookListAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<Book> books;
	/**
	 * One option set is shared by every row: the placeholder image shows while loading and again
	 * on failure, RGB_565 decoding is used, and results are cached in memory and on disk.
	 */
	private com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;
	private com.nostra13.universalimageloader.core.assist.ImageLoadingListener imageLoadingListener;

	public BookListAdapter(Context context, List<Book> books) {
		this.context = context;
		this.books = books;
		inflater = LayoutInflater.from(this.context);
		displayOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
				.showStubImage(R.drawable.img_book).showImageOnFail(R.drawable.img_book)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory()
				.cacheOnDisc().build();
		imageLoadingListener = new BookFadeInListener();
		// Resources and the label strings are resolved once here, so each getView call reuses them
		// instead of looking them up per row.
		resources = context.getResources();
		tryReadText = resources.getString(R.string.shopping_item_tryread);
		readText = resources.getString(R.string.shopping_item_read);
		putInCartText = resources.getString(R.string.shopping_item_put_cart);
		inCartText = resources.getString(R.string.shopping_item_in_cart);
		hasBoughtText = resources.getString(R.string.shopping_item_has_buy);
	}

	@Override
	public int getCount() {
		// A null list reports zero rows. getItem and getView index books directly, so they depend
		// on the list only asking for positions below this count.
		return books != null ? books.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return books.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift whenever setBooks changes the list order.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Book book = this.books.get(position);
		BookViewHolder holder = null;
		// A new row view is inflated only when there is no recycled one. Its child views are
		// looked up once and stored in the tag, and every later bind reuses them.
		if (convertView == null) {
			convertView = inflater
					.inflate(R.layout.shopping_book_list_item, null);
			holder = new BookViewHolder();
			holder.root = (RelativeLayout) convertView.findViewById(R.id.root_view);

			holder.cover = (ImageView) convertView.findViewById(R.id.iv_bookIcn);
			holder.name = (TextView) convertView.findViewById(R.id.tv_bookName);
			holder.price = (TextView) convertView.findViewById(R.id.tv_price);
			holder.originalPrice = (TextView) convertView.findViewById(R.id.original_price);
			holder.payState = (Button) convertView
					.findViewById(R.id.shopping_item_pay_state);
			holder.saleNum = (TextView)convertView.findViewById(R.id.tv_sale_num);
			holder.buyLimit = (TextView) convertView.findViewById(R.id.tv_buy_limit);
			convertView.setTag(holder);
		} else {
			holder = (BookViewHolder) convertView.getTag();
		}
		holder.name.setText(book.getName());
		// 实际售价
		holder.price.setText(String
				.format(resources.getString(R.string.rate_price),
						book.getPrice()));

		// This is a plain string comparison, so "10" and "10.00" count as different prices and the
		// original price is shown.
		if(!book.getPrice().equals(book.getInitPrice())){
			holder.originalPrice.setVisibility(View.VISIBLE);
			holder.originalPrice.setText(String
					.format(resources.getString(R.string.origi_price),
							book.getInitPrice()));
			// setFlags replaces the paint's whole flag set, so anti-aliasing is passed together
			// with the strikethrough flag.
			holder.originalPrice.getPaint().setFlags(
					Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
			String bookPrice = book.getPrice();
			String bookInitPrice = book.getInitPrice();
			Logger.log("dev", "bookPrice="+bookPrice+"----bookInitPrice="+bookInitPrice);
			if (StringUtils.isNotEmpty(bookPrice) && !"0".equals(bookPrice)&&
					StringUtils.isNotEmpty(bookInitPrice) && !"0".equals(bookInitPrice)) {
			}
		} else {
			// INVISIBLE keeps the original-price slot's space, so the row layout does not shift
			// between discounted and full-price books.
			holder.originalPrice.setVisibility(View.INVISIBLE);
		}

		// 封面
		String imageUrl = book.getUrl();
		ImageLoader.getInstance().displayImage(imageUrl, holder.cover,
				displayOptions, imageLoadingListener);
		// 是否已购买
		int isBuy = book.getIsBuy();
		//书销售量
		String remainNum = book.getRemark();
		// The remark is hidden when it is empty or is the literal text "null" in any case.
		// Otherwise it is shown with a fixed sold-count suffix, for example "35" is shown as
		// "35本已售".
		if(StringUtils.isNotEmpty(remainNum) && !"null".equalsIgnoreCase(remainNum)){
			holder.saleNum.setVisibility(View.VISIBLE);
			holder.saleNum.setText(remainNum+"本已售");
		} else {
			holder.saleNum.setVisibility(View.INVISIBLE);
		}
		// 购买限制
		book.getOos();
		String deadLine = book.getUpdateTime();
		// The update-time text acts as the limit label. When that label equals the fixed
		// reservation text, it gets the reservation icon; any other non-empty text gets the
		// buy-limit icon.
		if (StringUtils.isNotEmpty(deadLine)) {
			holder.buyLimit.setVisibility(View.VISIBLE);
			holder.buyLimit.setText(deadLine);
			if(deadLine.equals("优惠预定")){
				holder.buyLimit.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.reservation), null, null, null);
			}else{
				holder.buyLimit.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.shopping_book_list_item_buy_limit), null, null, null);
			}
		} else {
			// GONE, unlike the INVISIBLE used for the price and sales views, removes the limit
			// label's space entirely.
			holder.buyLimit.setVisibility(View.GONE);
		}

		// Only the value 1 counts as bought; every other value falls through to the cart check.
		if (1 == isBuy) { // 已购买
			holder.payState.setText(hasBoughtText);
			holder.payState.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.already_buy), null, null, null);
			holder.payState.setEnabled(false);
		} else { // 未购买
			// The cart state is read from the database on every bind, so a book added elsewhere
			// shows as in the cart the next time its row is bound.
			boolean isAdded = new ShopCartDao(context)
					.isInCart(book.getBookId());
			holder.payState.setEnabled(true);
			if (isAdded) { // 在购物车
				holder.payState.setText(inCartText);
				holder.payState.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.shop_cart), null, null, null);
				// A disabled button does not deliver clicks, so a listener left over from an
				// earlier binding of this recycled view cannot fire for this book.
				holder.payState.setEnabled(false);
			} else { // 未在购物车
				holder.payState.setText(putInCartText);
				holder.payState.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.immediately_buy), null, null, null);
				holder.payState.setEnabled(true);
				final BookViewHolder viewHolder = holder;
				// The listener captures this bind's position and holder, and it is replaced each
				// time a row is bound in the add-to-cart state.
				holder.payState.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Without a registered listener the click does nothing, and the button
						// stays enabled.
						if (null != buyListener) {
							buyListener.onBuyClick(view, position);
							// The button is disabled at once so a second tap cannot add the same
							// book again before the row is rebound as in the cart.
							viewHolder.payState.setEnabled(false);
							// 创建一个动画
							int[] startLocation = new int[2];
							// The start point is in window coordinates, which the listener
							// receives to run the fly-to-cart animation.
							viewHolder.cover
									.getLocationInWindow(startLocation);
							// The drawing cache is turned on only long enough to build a bitmap of
							// the cover as currently displayed, and then turned off again.
							viewHolder.cover.setDrawingCacheEnabled(true);
							Bitmap bitmap = Bitmap
									.createBitmap(viewHolder.cover
											.getDrawingCache());
							viewHolder.cover.setDrawingCacheEnabled(false);
							buyListener.onCartAnimation(BookListAdapter.toDrawable(bitmap), startLocation);
						}
					}
				});
			}
		}
		return convertView;
	}

	/**
	 * Wraps a bitmap as a Drawable so it can be handed to onCartAnimation.
	 */
	public static Drawable toDrawable(Bitmap bitmap) {
		Drawable drawable = new BitmapDrawable(bitmap);
		return drawable;
	}

	/**
	 * Caches one row's child views, stored in the row's tag.
	 */
	static class BookViewHolder {
		RelativeLayout root;
		ImageView cover;
		TextView name;
		TextView price;
		TextView originalPrice;
		Button payState;
		TextView saleNum;
		TextView buyLimit;
	}

	private String tryReadText;

	private String readText;

	private String putInCartText;

	private String inCartText;

	private String hasBoughtText;

	private Resources resources;
	/**
	 * Stays null until setBuyListener is called; the add-to-cart click checks for null before
	 * using it.
	 */
	private OnBuyListener buyListener;

	private static class BookFadeInListener extends SimpleImageLoadingListener {

		/**
		 * This list is static, so it is shared by every BookListAdapter instance and grows by one
		 * entry for each distinct cover URI that finishes loading.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// The fade is skipped for URIs already in the list, so a cover reloaded while
				// scrolling appears at once instead of fading in again.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(imageView, 1000);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	/**
	 * 购物车监听回调接口
	 */
	public interface OnBuyListener {
		/**
		 * Called before onCartAnimation on each add-to-cart tap, with the clicked button and the
		 * row position.
		 */
		public void onBuyClick(View view, final int position);
		/**
		 * 创建一个动画
		 * 
		 * @param drawable
		 * @param startLocation
		 */
		public void onCartAnimation(Drawable drawable, int[] startLocation);
	}

	/**
	 * 购物车监听器
	 * 
	 * @param listener
	 *            监听器
	 */
	public void setBuyListener(OnBuyListener listener) {
		// Replaces any previous listener. Rows bound earlier read this field at click time, so
		// they use the new listener as well.
		this.buyListener = listener;
	}
	
	
	/**
	 * Replaces the backing list and tells the attached view to rebind all rows.
	 */
	public void setBooks(List<Book> books){
		this.books = books;
		super.notifyDataSetChanged();
	}

}
