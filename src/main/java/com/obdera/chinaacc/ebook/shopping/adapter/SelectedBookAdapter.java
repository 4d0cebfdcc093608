/*
 * Shows cart items as rows with a cover image, name, price, saved amount and selection checkbox,
 * plus a slide-out panel holding service and delete buttons. Checkbox state lives in
 * checkedStates, keyed by list position rather than by the recycled views, and every change posts
 * message 200 to the supplied handler. Delete posts message 300 with the position in arg1, and the
 * handler's owner can pass a new list to setBooks. Cover images load through the universal image
 * loader and fade in only the first time each URI finishes loading.
 */
package com.obdera.chinaacc.ebook.shopping.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.shopping.model.CartItem;
import com.obdera.chinaacc.ebook.shopping.ui.FollowingBookServiceAct;
import com.obdera.frame.util.AppContextHolder;
import com.obdera.frame.util.StringUtil;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class SelectedBookAdapter extends BaseAdapter {

	private List<CartItem> books;
	private LayoutInflater inflater;
	private Context context;
	private Handler handler;
	private DisplayImageOptions imageOptions;
	private com.nostra13.universalimageloader.core.assist.ImageLoadingListener imageListener;
	/**
	 * Position-keyed checkbox states, where a missing key reads as unchecked; it is public, so
	 * code outside the adapter can read or clear it.
	 */
	public HashMap<Integer, Boolean> checkedStates = new HashMap<Integer, Boolean>();

	public SelectedBookAdapter(List<CartItem> books, Context context,
			Handler handler) {
		this.context = context;
		this.books = books;
		this.handler = handler;
		inflater = LayoutInflater.from(this.context);
		// Shows the book drawable while loading and on failure, decodes as RGB_565, and caches
		// both in memory and on disk.
		imageOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.img_book)
				.showImageOnFail(R.drawable.img_book).bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory().cacheOnDisc().build();
		imageListener = new FadeInImageListener();

	}

	@Override
	public int getCount() {
		return books == null ? 0 : books.size();
	}

	@Override
	public Object getItem(int position) {
		return books.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	};

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final BookViewHolder holder;
		final CartItem item = books.get(position);
		if (convertView == null) {
			holder = new BookViewHolder();
			convertView = inflater.inflate(
					R.layout.activity_shop_hasselect_item, null);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.tv_bookName);
			holder.priceView = (TextView) convertView
					.findViewById(R.id.pr_price);
			holder.saveView = (TextView) convertView
					.findViewById(R.id.price_save);
			holder.coverView = (ImageView) convertView
					.findViewById(R.id.has_bookIcn);
			holder.moreBtn = (ImageView) convertView
					.findViewById(R.id.more_btn);
			holder.serviceBtn = (ImageView) convertView
					.findViewById(R.id.service_img);
			holder.deleteBtn = (ImageView) convertView
					.findViewById(R.id.delete_img);
			holder.closeBtn = (ImageView) convertView
					.findViewById(R.id.close_img);
			holder.selectBox = (CheckBox) convertView
					.findViewById(R.id.select_btn);
			holder.moreLayout = (LinearLayout) convertView
					.findViewById(R.id.more_layout);
			holder.rootView = (LinearLayout) convertView
					.findViewById(R.id.root_view);
			convertView.setTag(holder);
		} else {
			holder = (BookViewHolder) convertView.getTag();
		}
		// Called on every bind, so a recycled view is re-pointed at this item's URI and the stub
		// shows until the image arrives.
		ImageLoader.getInstance().displayImage(item.getBookImage(), holder.coverView, imageOptions,
				imageListener);
		if (StringUtil.isNotEmpty(item.getBookName())) {
			holder.nameView.setVisibility(View.VISIBLE);
			holder.nameView.setText(item.getBookName());
		} else {
			holder.nameView.setVisibility(View.GONE);
		}
		if (StringUtil.isNotEmpty(item.getBookPrice())) {
			holder.priceView.setVisibility(View.VISIBLE);
			holder.priceView.getPaint().setFakeBoldText(true);
			holder.priceView.setText("¥ " + item.getBookPrice());
		} else {
			holder.priceView.setVisibility(View.GONE);
		}

		// The saving shows only when an old price exists and the saved amount is nonzero. The
		// pattern drops decimals using DecimalFormat's half-even rounding, so 12.6 prints as 13
		// and 12.5 as 12.
		if (StringUtil.isNotEmpty(item.getBookOldPrice())) {
			Double save = item.getSavedAmount();
			DecimalFormat df = new DecimalFormat("########0");
			if (save != 0) {

				String saveMore = df.format(save);
				holder.saveView.setVisibility(View.VISIBLE);
				holder.saveView.setText("已省¥" + saveMore);
			} else {
				holder.saveView.setVisibility(View.GONE);
			}
		} else {
			holder.saveView.setVisibility(View.GONE);
		}

		// A fresh listener is attached on each bind so that it captures this row's position; the
		// listener left on a recycled view would write under the old position.
		holder.selectBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							checkedStates.put(position, true);
						} else if (!isChecked) {
							checkedStates.put(position, false);
						}
						if (handler != null) {
							handler.sendEmptyMessage(200);
						}
					}
				});
		// Because the listener is already attached, restoring the state can fire it, which writes
		// the same value back for this position and posts 200 again.
		if (checkedStates.get(position) != null) {
			holder.selectBox.setChecked(checkedStates.get(position));
		} else {
			holder.selectBox.setChecked(false);
		}
		// 扩大图片可点区域
		AppContextHolder.expandTouchArea(holder.moreBtn, 50, 50, 50, 50);
		AppContextHolder.expandTouchArea(holder.closeBtn, 50, 50, 50, 50);
		AppContextHolder.expandTouchArea(holder.serviceBtn, 50, 50, 50, 50);
		AppContextHolder.expandTouchArea(holder.deleteBtn, 50, 50, 50, 50);
		// Copied into finals so the click listeners below act on this row's button and panel.
		final ImageView moreBtn = holder.moreBtn;
		final LinearLayout moreLayout = holder.moreLayout;
		holder.moreBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (moreBtn.getVisibility() == View.VISIBLE) {
					moreBtn.setVisibility(View.GONE);
					int[] location = new int[2];
					moreBtn.getLocationOnScreen(location);
					int x = location[0];
					// The panel's x delta runs from just right of the more button's screen x to a
					// point one panel width further. With the button at x 600, 40 wide, and a
					// 200-wide panel, the deltas run from 640 to 840.
					int fromXDelta = x + 0 + moreBtn.getWidth();
					int[] ll = new int[2];
					moreLayout.getLocationOnScreen(ll);
					int wm = moreLayout.getWidth();
					int xm = ll[0];
					TranslateAnimation mAnimation = new TranslateAnimation(
							fromXDelta, fromXDelta + wm, 0, 0);
					mAnimation.setDuration(500);
					moreLayout.startAnimation(mAnimation);
					moreLayout.setVisibility(View.VISIBLE);
				}
			}
		});

		holder.closeBtn.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				// Reverses the open step: shows the more button again, animates the panel with x
				// deltas from its own screen x to the button's, then hides it.
				moreBtn.setVisibility(View.VISIBLE);
				int[] location = new int[2];
				moreBtn.getLocationOnScreen(location);
				int x = location[0];
				int[] ll = new int[2];
				moreLayout.getLocationOnScreen(ll);
				int xm = ll[0];
				TranslateAnimation mAnimation = new TranslateAnimation(xm, x,
						0, 0);
				mAnimation.setDuration(500);
				moreLayout.startAnimation(mAnimation);
				moreLayout.setVisibility(View.GONE);
			}
		});
		final String bookId = item.getBookId();
		holder.serviceBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the service screen for this row's book, passing its id under the extra key
				// bookID.
				Intent intent = new Intent(context,
						FollowingBookServiceAct.class);
				intent.putExtra("bookID", bookId);
				context.startActivity(intent);
			}
		});
		holder.deleteBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Drops this position's stored checkbox state before the handler is told which row
				// was deleted.
				checkedStates.remove((Integer) position);
				if (handler != null) {
					Message msg = new Message();
					msg.what = 300;
					msg.arg1 = position;
					handler.sendMessage(msg);
				}
				// Collapses the panel without animation, putting the row back in its closed state.
				moreBtn.setVisibility(View.VISIBLE);
				moreLayout.setVisibility(View.GONE);
			}
		});
		return convertView;

	}

	/**
	 * Replaces the backing list and redraws; checkedStates is left as it is, so its keys apply to
	 * the positions of the new list.
	 */
	public void setBooks(List<CartItem> books) {
		this.books = books;
		super.notifyDataSetChanged();
	}

	class BookViewHolder {
		public TextView nameView;
		public TextView priceView;
		public TextView saveView;
		public ImageView coverView;
		public ImageView moreBtn;
		public ImageView closeBtn;
		public ImageView deleteBtn;
		public ImageView serviceBtn;
		public CheckBox selectBox;
		public LinearLayout moreLayout;
		public LinearLayout rootView;

	}

	/**
	 * The URI list is static and shared by every adapter instance, and entries are only ever
	 * added. As a result, each URI fades in only on its first completed load in the process.
	 */
	private static class FadeInImageListener extends SimpleImageLoadingListener {
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 1000);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
