/*
 * Shows the user's books two per list row, each with a cover loaded through ImageLoader, a
 * read-percent label from ReadRecordDao, and buy, erratum and download widgets chosen from the
 * book's fields and its download record. getView fills both columns of a row and registers each
 * book's download progress bar and percent text under its book id. updateProgress later finds
 * those views through the same maps to show live download progress. Cover and error-icon views
 * carry the row index as their tag, which onClick and onLongClick turn back into a list index
 * before calling BookshelfActivity. setBooks swaps the list, clears the registrations and reloads
 * read progress before the list redraws.
 */
package com.obdera.chinaacc.ebook.shelf.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.util.ViewUtils;
import com.obdera.chinaacc.ebook.app.util.FadeInDisplayListener;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.ModelApplication;
import com.obdera.chinaacc.ebook.read.data.ReadRecordDao;
import com.obdera.chinaacc.ebook.shelf.model.Book;
import com.obdera.chinaacc.ebook.shelf.ui.BookshelfActivity;
import com.obdera.chinaacc.ebook.shopping.model.DownLoadBook;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtil;

import java.util.HashMap;
import java.util.List;

/**
 * 书架列表的适配器，每行显示两本书
 * 
 */
public class BookshelfAdapter extends BaseAdapter implements OnClickListener,
		OnLongClickListener {

	/**
	 * Books per row. getCount, getView and both click handlers map a row to list indexes as row *
	 * columnCount + column.
	 */
	private static final int columnCount = 2;
	private List<Book> books;
	private Context context;
	private BookshelfActivity activity;
	private LayoutInflater inflater;
	/**
	 * The same placeholder is used as the stub and the failure image. Bitmaps are RGB_565 and
	 * cached in memory and on disc. resetViewBeforeLoading clears a recycled image view so it does
	 * not keep the previous book's cover while the new one loads.
	 */
	DisplayImageOptions displayOptions;
	private ImageLoadingListener imageListener;
	/**
	 * Book id mapped to the progress bar now showing that book. Each registered bar's tag holds
	 * the id it is filed under, so the entry can be found and removed when the bar is rebound to
	 * another book. Only books with a non-empty id are registered.
	 */
	private HashMap<String, ProgressBar> progressBars = new HashMap<String, ProgressBar>();
	/**
	 * Book id mapped to the percent text now showing that book, kept in step with progressBars by
	 * the same tag scheme.
	 */
	private HashMap<String, TextView> progressTexts = new HashMap<String, TextView>();
	/**
	 * Book id mapped to the read-percent text for the current user. It is loaded in the
	 * constructor and again in setBooks, and never in between.
	 */
	private HashMap<String, String> readProgresses;

	public BookshelfAdapter(Context c, List<Book> books,
			BookshelfActivity acitivity) {
		// A null context falls back to the application context, so the inflater and image loading
		// still have one.
		if (c == null) {
			context = ModelApplication.getAppContext();
		} else {
			context = c;
		}
		this.books = books;
		this.activity = acitivity;

		// 获取布局填充器
		inflater = LayoutInflater.from(context);
		displayOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.img_book)
				.showImageOnFail(R.drawable.img_book)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory()
				.cacheOnDisc().imageScaleType(ImageScaleType.EXACTLY)
				.resetViewBeforeLoading().build();
		imageListener = new FadeInDisplayListener();
		ReadRecordDao dao = new ReadRecordDao();
		readProgresses = dao.getProgressByBook(PageExtra.getUserId());
	}

	@Override
	public int getCount() {
		// Row count is the book count divided by two, rounded up: 4 books give 2 rows and 5 give
		// 3, the last row holding one book. A null list gives 0.
		if (books != null && (books.size() % columnCount == 0)) {
			return books != null ? books.size() / columnCount : 0;
		} else {
			return books != null ? books.size() / columnCount + 1 : 0;
		}
	}

	@Override
	public Object getItem(int position) {
		return books.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// A recycled row still has the visibilities, texts and tags of the books it last showed.
		// The code below overwrites the ones each branch uses.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_bookshelf_item,
					null);
		}

		FrameLayout layout0 = (FrameLayout) ViewUtils.findView(convertView,
				R.id.layout0);
		FrameLayout layout1 = (FrameLayout) ViewUtils.findView(convertView,
				R.id.layout1);

		ImageView img0 = (ImageView) ViewUtils.findView(convertView,
				R.id.book_0);
		ImageView img1 = (ImageView) ViewUtils.findView(convertView,
				R.id.book_1);

		TextView imgTry0 = (TextView) ViewUtils.findView(convertView,
				R.id.book_try0);
		TextView imgTry1 = (TextView) ViewUtils.findView(convertView,
				R.id.book_try1);
		ImageView img0_dbg = (ImageView) ViewUtils.findView(convertView,
				R.id.book_download_bg_0);
		ImageView img1_dbg = (ImageView) ViewUtils.findView(convertView,
				R.id.book_download_bg_1);
		RelativeLayout dRelayout_0 = (RelativeLayout) ViewUtils.findView(
				convertView, R.id.download_relayout_0);
		RelativeLayout dRelayout_1 = (RelativeLayout) ViewUtils.findView(
				convertView, R.id.download_relayout_1);
		ProgressBar pro_0 = (ProgressBar) ViewUtils.findView(convertView,
				R.id.book_pro_0);
		ProgressBar pro_1 = (ProgressBar) ViewUtils.findView(convertView,
				R.id.book_pro_1);
		TextView pro_txt_0 = (TextView) ViewUtils.findView(convertView,
				R.id.download_textpro_0);

		TextView def_txt_0 = (TextView) ViewUtils.findView(convertView,
				R.id.download_textdef_0);

		TextView lin_lay_0 = (TextView) ViewUtils.findView(convertView,
				R.id.download_linlay_0);

		TextView pro_txt_1 = (TextView) ViewUtils.findView(convertView,
				R.id.download_textpro_1);

		TextView def_txt_1 = (TextView) ViewUtils.findView(convertView,
				R.id.download_textdef_1);

		TextView lin_lay_1 = (TextView) ViewUtils.findView(convertView,
				R.id.download_linlay_1);

		ImageView img_error_0 = (ImageView) ViewUtils.findView(convertView,
				R.id.sheet_error_0);
		ImageView img_error_1 = (ImageView) ViewUtils.findView(convertView,
				R.id.sheet_error_1);
		/** 获取显示书籍的阅读进度的TextView */
		TextView readProgress0 = (TextView) ViewUtils.findView(convertView,
				R.id.book_read_progress_0);
		TextView readProgress1 = (TextView) ViewUtils.findView(convertView,
				R.id.book_read_progress_1);

		Book book0 = null;
		Book book1 = null;

		// Row 2 covers books 4 and 5. In the last row of an odd-length list pos1 is past the end,
		// so book1 stays null.
		int pos0 = position * columnCount + 0;
		int pos1 = position * columnCount + 1;

		if (pos0 < books.size()) {
			book0 = books.get(pos0);
		}
		if (pos1 < books.size()) {
			book1 = books.get(pos1);
		}

		if (book0 != null) {
			String goodId0 = book0.getBookId();
			if (StringUtil.isNotEmpty(goodId0)) {
				// Three steps keep each id tied to a single bar. First, drop the entry filed under
				// this bar's old tag, the book it showed before. Next, if another bar was
				// registered for this id, clear its tag so that its own later rebinding cannot
				// remove the new entry. Then tag and register this bar, so updateProgress reaches
				// the bar now on screen.
				ProgressBar oldPro = progressBars.get(goodId0);
				progressBars.remove(pro_0.getTag());
				if (oldPro != null) {
					oldPro.setTag("");
					progressBars.remove(goodId0);
				}
				pro_0.setTag(goodId0);
				progressBars.put(goodId0, pro_0);

				// Same registration steps for the percent text.
				TextView oldPText = progressTexts.get(goodId0);
				progressTexts.remove(pro_txt_0.getTag());
				if (oldPText != null) {
					oldPText.setTag("");
					progressTexts.remove(goodId0);
				}
				pro_txt_0.setTag(goodId0);
				progressTexts.put(goodId0, pro_txt_0);
			}
			// A book with an empty cover url gets no image, listeners or tags, and its
			// image is hidden.
			if (StringUtil.isNotEmpty(book0.getUrl())) {
				ImageLoader.getInstance().displayImage(
						book0.getUrl(), img0, displayOptions,
						imageListener);
				img0.setVisibility(View.VISIBLE);
				layout0.setVisibility(View.VISIBLE);
				img_error_0.setVisibility(View.INVISIBLE);
				// Shows "已读 N%" when a stored read percent exists for this id and "未读" otherwise.
				// Some download branches below overwrite it with "未读".
				if (readProgresses.containsKey(goodId0)) {
					Logger.info("has position", "book0Id = " + goodId0);
					readProgress0.setText("已读 " + readProgresses.get(goodId0)
							+ "%");
					readProgress0.setVisibility(View.VISIBLE);
				} else {
					readProgress0.setText("未读");
					readProgress0.setVisibility(View.VISIBLE);
				}
				// When getIsBuy is 0 the try label shows and the download overlay is hidden.
				// Otherwise the download widgets follow the download record.
				if (book0.getIsBuy() == 0) {

					imgTry0.setVisibility(View.VISIBLE);
					img0_dbg.setVisibility(View.INVISIBLE);
					dRelayout_0.setVisibility(View.GONE);

				} else {
					imgTry0.setVisibility(View.INVISIBLE);
					// A non-zero read count shows the error icon. Clicking it leads to
					// checkErratum in onClick.
					if (book0.getReadCount() == 0) {
						img_error_0.setVisibility(View.INVISIBLE);
					} else {
						img_error_0.setVisibility(View.VISIBLE);
					}
					if (book0.getDownloadBook() != null) {

						// 根据下载状态切换下载相关控件
						switch (book0.getDownloadBook().getLoadState()) {
						// State 0 shows the background and default text with no bar. It resets the
						// read label to "未读", the same as the branch with no download record.
						case 0:
							pro_0.setVisibility(View.GONE);
							img0_dbg.setVisibility(View.VISIBLE);
							dRelayout_0.setVisibility(View.VISIBLE);
							def_txt_0.setVisibility(View.VISIBLE);
							lin_lay_0.setVisibility(View.GONE);
							pro_txt_0.setVisibility(View.GONE);
							readProgress0.setText("未读");
							break;
						// State 1 hides the whole download overlay, leaving only the cover.
						case 1:
							img0_dbg.setVisibility(View.GONE);
							pro_0.setVisibility(View.GONE);
							dRelayout_0.setVisibility(View.GONE);
							def_txt_0.setVisibility(View.GONE);
							lin_lay_0.setVisibility(View.GONE);
							pro_txt_0.setVisibility(View.GONE);
							break;
						// State 2 shows the bar and the percent text, both from calculateProgress,
						// which scales to 90%.
						case 2:
							dRelayout_0.setVisibility(View.VISIBLE);
							pro_0.setVisibility(View.VISIBLE);
							def_txt_0.setVisibility(View.GONE);
							lin_lay_0.setVisibility(View.GONE);
							img0_dbg.setVisibility(View.VISIBLE);
							pro_txt_0.setVisibility(View.VISIBLE);
							pro_0.setProgress(calculateProgress(book0
									.getDownloadBook()));
							pro_txt_0.setText(calculateProgress(book0
									.getDownloadBook()) + "%");
							break;
						// State 4 shows the bar and linlay text without the percent. Its value is
						// unscaled: 300 of 400 bytes gives 75, equal sizes give 90, and a zero
						// file size or a downloaded size above the total gives 0.
						case 4:
							pro_0.setVisibility(View.VISIBLE);
							pro_txt_0.setVisibility(View.GONE);
							dRelayout_0.setVisibility(View.VISIBLE);
							def_txt_0.setVisibility(View.GONE);
							lin_lay_0.setVisibility(View.VISIBLE);
							img0_dbg.setVisibility(View.VISIBLE);
							int calPro = 0;
							if (book0.getDownloadBook().getFileSize() != 0) {
								float dProgress = book0.getDownloadBook()
										.getDownLoadSize();
								float dTotal = book0.getDownloadBook()
										.getFileSize();
								if (dProgress < dTotal) {
									calPro = (int) ((dProgress / dTotal) * 100);
								}
								if (dProgress == dTotal) {
									calPro = 90;
								}
							}
							pro_0.setProgress(calPro);
							break;

						default:
							break;
						}
					} else {

						// With no download record the cell looks like state 0: background and
						// default text, no bar, and the read label set to "未读".
						pro_0.setVisibility(View.GONE);
						img0_dbg.setVisibility(View.VISIBLE);
						dRelayout_0.setVisibility(View.VISIBLE);
						def_txt_0.setVisibility(View.VISIBLE);
						lin_lay_0.setVisibility(View.GONE);

						pro_txt_0.setVisibility(View.GONE);
						readProgress0.setText("未读");
					}

				}
				// The tag is the row index, not the list index. The handlers add the column, which
				// they take from the view id.
				img0.setOnClickListener(BookshelfAdapter.this);
				img0.setOnLongClickListener(BookshelfAdapter.this);
				img0.setTag(position);
				img_error_0.setTag(position);
				// The error icon gets the same row tag, so onClick can find its book.
				img_error_0.setOnClickListener(this);
			} else {
				img0.setVisibility(View.INVISIBLE);
			}
		} else {
			img0.setVisibility(View.INVISIBLE);

		}

		// The second column repeats the first with book1 and the *_1 views.
		if (book1 != null) {
			String goodId1 = book1.getBookId();
			if (StringUtil.isNotEmpty(goodId1)) {
				ProgressBar oldPro = progressBars.get(goodId1);
				progressBars.remove(pro_1.getTag());
				if (oldPro != null) {
					oldPro.setTag("");
					progressBars.remove(goodId1);
				}
				pro_1.setTag(goodId1);
				progressBars.put(goodId1, pro_1);
				TextView oldPText = progressTexts.get(goodId1);
				progressTexts.remove(pro_txt_1.getTag());
				if (oldPText != null) {
					oldPText.setTag("");
					progressTexts.remove(goodId1);
				}
				pro_txt_1.setTag(goodId1);
				progressTexts.put(goodId1, pro_txt_1);
			}
			if (StringUtil.isNotEmpty(book1.getUrl())) {
				ImageLoader.getInstance().displayImage(
						book1.getUrl(), img1, displayOptions,
						imageListener);
				layout1.setVisibility(View.VISIBLE);
				img1.setVisibility(View.VISIBLE);
				img_error_1.setVisibility(View.INVISIBLE);
				if (readProgresses.containsKey(goodId1)) {
					Logger.info("has position", "book1Id = " + goodId1);
					readProgress1.setText("已读 " + readProgresses.get(goodId1)
							+ "%");
					readProgress1.setVisibility(View.VISIBLE);
				} else {
					readProgress1.setText("未读");
					readProgress1.setVisibility(View.VISIBLE);
				}
				if (book1.getIsBuy() == 0) {
					imgTry1.setVisibility(View.VISIBLE);
					img1_dbg.setVisibility(View.INVISIBLE);
					dRelayout_1.setVisibility(View.GONE);

				} else {
					imgTry1.setVisibility(View.INVISIBLE);
					if (book1.getReadCount() == 0) {
						img_error_1.setVisibility(View.INVISIBLE);
					} else {
						img_error_1.setVisibility(View.VISIBLE);
					}

					if (book1.getDownloadBook() != null) {
						// 根据下载状态切换下载相关控件
						switch (book1.getDownloadBook().getLoadState()) {
						case 0:
							pro_1.setVisibility(View.GONE);
							img1_dbg.setVisibility(View.VISIBLE);
							dRelayout_1.setVisibility(View.VISIBLE);
							def_txt_1.setVisibility(View.VISIBLE);
							lin_lay_1.setVisibility(View.GONE);
							pro_txt_1.setVisibility(View.GONE);
							readProgress1.setText("未读");
							break;
						case 1:
							img1_dbg.setVisibility(View.GONE);
							pro_1.setVisibility(View.GONE);
							dRelayout_1.setVisibility(View.GONE);
							def_txt_1.setVisibility(View.GONE);
							lin_lay_1.setVisibility(View.GONE);
							pro_txt_1.setVisibility(View.GONE);
							break;
						case 2:
							img1_dbg.setVisibility(View.VISIBLE);
							pro_1.setVisibility(View.VISIBLE);
							dRelayout_1.setVisibility(View.VISIBLE);
							def_txt_1.setVisibility(View.GONE);
							lin_lay_1.setVisibility(View.GONE);
							pro_txt_1.setVisibility(View.VISIBLE);
							pro_1.setProgress(calculateProgress(book1
									.getDownloadBook()));
							pro_txt_1.setText(calculateProgress(book1
									.getDownloadBook()) + "%");
							break;
						case 4:
							pro_1.setVisibility(View.VISIBLE);
							pro_txt_1.setVisibility(View.GONE);
							dRelayout_1.setVisibility(View.VISIBLE);
							def_txt_1.setVisibility(View.GONE);
							lin_lay_1.setVisibility(View.VISIBLE);
							img1_dbg.setVisibility(View.VISIBLE);
							int calPro = 0;
							if (book1.getDownloadBook().getFileSize() != 0) {
								float dProgress = book1.getDownloadBook()
										.getDownLoadSize();
								float dTotal = book1.getDownloadBook()
										.getFileSize();
								if (dProgress < dTotal) {
									calPro = (int) ((dProgress / dTotal) * 100);
								}
								if (dProgress == dTotal) {
									calPro = 90;
								}
							}
							pro_1.setProgress(calPro);
							break;

						default:
							break;
						}
					} else {
						pro_1.setVisibility(View.GONE);
						img1_dbg.setVisibility(View.VISIBLE);
						dRelayout_1.setVisibility(View.VISIBLE);
						def_txt_1.setVisibility(View.VISIBLE);
						lin_lay_1.setVisibility(View.GONE);
						pro_txt_1.setVisibility(View.GONE);
						readProgress1.setText("未读");
					}
				}
				img1.setOnClickListener(BookshelfAdapter.this);
				img1.setOnLongClickListener(BookshelfAdapter.this);
				img1.setTag(position);
				img_error_1.setTag(position);
				img_error_1.setOnClickListener(this);
			} else {
				img1.setVisibility(View.INVISIBLE);
			}
		} else {
			// A missing second book, in the last row of an odd-length list, clears the read label
			// and collapses layout1, leaving that cell empty.
			readProgress1.setText("");
			img1.setVisibility(View.INVISIBLE);
			layout1.setVisibility(View.GONE);

		}

		return convertView;
	}

	/**
	 * 设置书籍集合并刷新界面
	 * 
	 * @param books
	 */
	public void setBooks(List<Book> books) {
		// Views registered for the old list are dropped, and their tags cleared so that getView
		// does not drop a new entry by a recycled view's old tag. getView registers them again for
		// the new books.
		this.books = books;
		for (ProgressBar pro : progressBars.values()) {
			pro.setTag("");
		}
		for (TextView text : progressTexts.values()) {
			text.setTag("");
		}
		this.progressBars.clear();
		this.progressTexts.clear();
		// Reloading read progress makes the labels reflect reading done since the adapter was
		// built.
		ReadRecordDao dao = new ReadRecordDao();
		readProgresses = dao.getProgressByBook(PageExtra.getUserId());
		// 通知更新界面
		this.notifyDataSetChanged();
	}

	/**
	 * 更新进度的方法，即动态显示书籍下载的进度
	 */
	public void updateProgress(String goodId, final int progress) {

		// The value is applied as given, with no 90% scaling. A book with no registered bar or
		// text, such as one not currently bound, is ignored.
		ProgressBar pro = progressBars.get(goodId);
		if (pro != null) {
			pro.setProgress(progress);
		}

		final TextView textView = progressTexts.get(goodId);
		if (textView != null) {

			// The text is set inside a Runnable posted to the view, so it runs on the UI thread.
			// The bar is updated directly.
			textView.post(new Runnable() {
				public void run() {
					textView.setText(progress + "%");
				}
			});
		}

	}

	/**
	 * 图书点击的回调方法
	 */
	@Override
	public void onClick(View v) {
		// The row index from the tag plus the column from the view id gives the list index, for
		// example row 1, view book_1 gives index 3. book_* views open the book; sheet_error_*
		// views start an erratum check with the book's id, name, url and cover url.
		if (books != null) {
			int position = (Integer) v.getTag();
			switch (v.getId()) {
			case R.id.book_0:
				Book book0 = books.get(position * columnCount + 0);
				activity.onBookClicked(book0);
				break;
			case R.id.book_1:
				Book book1 = books.get(position * columnCount + 1);
				activity.onBookClicked(book1);
				break;
			case R.id.sheet_error_0:

				Book book01 = books.get(position * columnCount + 0);
				activity.checkErratum(book01.getBookId(),book01.getName(),book01.getUrl(), book01.getCoverUrl());
				break;
			case R.id.sheet_error_1:

				Logger.debug("dmh", "sheet_error_1 this is onclick");
				Book book11 = books.get(position * columnCount + 1);
				activity.checkErratum(book11.getBookId(),book11.getName(),book11.getUrl(), book11.getCoverUrl());
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 图书长按的回调方法
	 */
	@Override
	public boolean onLongClick(View v) {

		int position = (Integer) v.getTag();
		// The cover bitmap is read from the image view's drawable and passed with the book to
		// showBookActions.
		Bitmap cover = ((BitmapDrawable) ((ImageView) v).getDrawable())
				.getBitmap();
		switch (v.getId()) {
		case R.id.book_0:
			Book book0 = books.get(position * columnCount + 0);
			activity.showBookActions(book0, cover);
			break;
		case R.id.book_1:
			Book book1 = books.get(position * columnCount + 1);
			activity.showBookActions(book1, cover);
			break;
		default:
			break;
		}
		// Returning true consumes the long press, so onClick does not fire when the finger
		// lifts.
		return true;
	}

	/**
	 * 计算下载进度，按已下载比例的90%显示
	 * 
	 * @return 进度百分比
	 */
	private int calculateProgress(DownLoadBook downLoadBook) {
		// Reports 90% of the downloaded share, cut to an int: 50 of 200 bytes is 25%, times 0.9 is
		// 22.5, which becomes 22. A zero file size, or a downloaded size equal to or above the
		// total, gives 0.
		int calPro = 0;
		if (downLoadBook.getFileSize() != 0) {
			float dProgress = downLoadBook.getDownLoadSize();
			float dTotal = downLoadBook.getFileSize();
			int scaledPro;
			if (dProgress < dTotal) {
				scaledPro = (int) ((dProgress / dTotal) * 100 * 0.9f);
			} else {
				scaledPro = 0;
			}

			if (scaledPro >= 0) {
				calPro = scaledPro;
			}
		}
		return calPro;
	}
}
