/*
 * Binds rows of a book cursor to a reused list item showing the book name, question count, icon
 * and an optional delete label. The book id and question count are stored as tags on the name and
 * count views during binding. When the row is tapped they are read back and passed to the
 * registered OnBookClickListener. Delete mode only changes visibility at bind time, so the list
 * must be redrawn after setDeleteMode.
 */
package com.obdera.chinaacc.ebook.exam.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.CursorAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obdera.chinaacc.ebook.R;

public class ExamBookAdapter extends CursorAdapter {

	private boolean deleteMode = false;
	private OnBookClickListener itemClickListener;

	/**
	 * Shared by every instance. RGB_565 uses half the memory per pixel of ARGB_8888.
	 * resetViewBeforeLoading clears a recycled ImageView so it does not show the previous book's
	 * icon while loading.
	 */
	public static DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
			.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory().cacheOnDisc()
			.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY).resetViewBeforeLoading().build();



	public ExamBookAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return View.inflate(context, R.layout.item_exam_book, null);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final TextView nameTV = ViewFinder.findView(view,
				R.id.exam_book_name_tv);
		// These column names must be in the cursor's projection; getColumnIndex returns -1 for a
		// missing one.
		nameTV.setText(cursor.getString(cursor.getColumnIndex("ebookName")));
		final TextView quesCntTV = ViewFinder.findView(view,
				R.id.exam_book_quescnt_tv);
		TextView deleteTV = ViewFinder.findView(view, R.id.exam_book_delete);
		if (deleteMode) {
			deleteTV.setVisibility(View.VISIBLE);
		} else {
			deleteTV.setVisibility(View.GONE);
		}
		String quesCnt = cursor.getString(cursor.getColumnIndex("quesCnt"));
		quesCntTV.setText(String.format("习题：%s道", quesCnt));
		// The raw string is kept so the click handler passes back, for example, "120" rather than
		// the formatted "习题：120道".
		quesCntTV.setTag(quesCnt);
		ImageView ebookICon = ViewFinder.findView(view, R.id.exam_book_iv);

		ImageLoader.getInstance()
				.displayImage(cursor.getString(cursor.getColumnIndex("ebookIcon")), ebookICon,
						imageOptions, null);
		nameTV.setTag(cursor.getString(cursor.getColumnIndex("ebookID")));
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (itemClickListener != null) {
					itemClickListener.onBookClick((String) nameTV.getTag(),
							(String) quesCntTV.getTag());
				}
			}
		});
		view.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning false leaves the long press unconsumed here.
				return false;
			}
		});
	}

	public void setItemClickListener(OnBookClickListener listener) {
		this.itemClickListener = listener;
	}

	public void setDeleteMode(boolean deleteMode) {
		this.deleteMode = deleteMode;
	}

	public boolean isDeleteMode() {
		return this.deleteMode;
	}

	@SuppressWarnings("unchecked")
	public static class ViewFinder {
		public static <T extends View> T findView(View parent, int id) {
			SparseArray<View> viewCache = (SparseArray<View>) parent.getTag();
			if (viewCache == null) {
				viewCache = new SparseArray<View>();
				parent.setTag(viewCache);
			}
			View child = viewCache.get(id);
			if (null == child) {
				child = parent.findViewById(id);
				viewCache.put(id, child);
			}
			return (T) child;
		}
	}

	public interface OnBookClickListener {
		void onBookClick(String ebookID, String quesCnt);
	}
}
