/*
 * Lists books for the user to pick one: each row shows a cover and name and has a select button.
 * The adapter itself handles every button's clicks, reading the row position from the button's
 * tag. A book already bought gets a toast and is not accepted. Otherwise the hosting
 * SelectBookActivity receives the chosen book, with result code 1 and the book's id, and is
 * finished. Covers fade in the first time each URI finishes loading.
 */
package com.obdera.chinaacc.ebook.shopping.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.shelf.model.Book;
import com.obdera.chinaacc.ebook.shopping.ui.SelectBookActivity;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class SelectBookAdapter extends BaseAdapter implements View.OnClickListener {

	private Context context;
	private List<Book> books;
	private com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;
	private com.nostra13.universalimageloader.core.assist.ImageLoadingListener imageLoadingListener;

	public SelectBookAdapter(Context context, List<Book> books) {
		this.context = context;
		this.books = books;

		displayOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
				.showStubImage(R.drawable.img_book)
				.showImageOnFail(R.drawable.img_book)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory()
				.cacheOnDisc().build();
		imageLoadingListener = new SelectBookFadeInListener();
	}

	@Override
	public int getCount() {
		// There is no null check here, so the list passed to the constructor must be non-null.
		return books.size();
	}

	@Override
	public Object getItem(int position) {
		return books.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_select_book, null);
			viewHolder = new ViewHolder();
			viewHolder.cover = (ImageView) convertView
					.findViewById(R.id.iv_book_img);
			viewHolder.title = (TextView) convertView
					.findViewById(R.id.tv_book_name);
			viewHolder.selectButton = (Button) convertView
					.findViewById(R.id.btn_select);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// 填充数据
		Book book = books.get(position);
		ImageLoader.getInstance().displayImage(book.getUrl(), viewHolder.cover,
				displayOptions, imageLoadingListener);
		viewHolder.title.setText(book.getName());
		// The tag is rewritten on every bind, so a recycled button always carries its current row
		// position for onClick.
		viewHolder.selectButton.setTag(Integer.valueOf(position));
		viewHolder.selectButton.setOnClickListener(this);

		return convertView;
	}

	static class ViewHolder {
		ImageView cover;
		TextView title;
		Button selectButton;
	}

	@Override
	public void onClick(View v) {
		// The clicked button's tag holds the row position that getView set.
		int position = (Integer) v.getTag();
		Book book = books.get(position);
		
		// 判断是否已经购买这本书
		if (book.getIsBuy() == 1) {
			// 已经购买过这本书,提示换一本
			Toast.makeText(context, "您已经购买了这本书,请换一本!", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The context must be a SelectBookActivity, or this cast throws at click time.
		SelectBookActivity activity = (SelectBookActivity) context;
		Intent intent = new Intent();
		intent.putExtra("productID", book.getBookId());
		intent.putExtra("book", book);
		// The caller receives result code 1 with the book id as "productID" and the book itself as
		// "book".
		activity.setResult(1, intent);
		activity.finish();
	}

	private static class SelectBookFadeInListener extends SimpleImageLoadingListener {

		/**
		 * This list is separate from the one in BookListAdapter's listener, so a cover that
		 * already faded in there fades in again here the first time it loads.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// Only the first completed load of each URI fades in over 1000 ms; later loads of
				// the same URI appear without the effect.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(imageView, 1000);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
