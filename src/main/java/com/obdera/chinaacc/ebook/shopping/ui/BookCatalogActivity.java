/*
 * Shows a book's table of contents as an expandable list, using chapters and child chapters passed
 * in the launching intent's "data" bundle. A group with no children and a valid getUserId counts
 * as a single page: expanding it opens the reader or the purchase screen straight away. A group
 * with children instead collapses the other expanded groups. Both ways into the reader check
 * purchase or getFullScreen and out-of-stock, turn the click into a flat page index, save the book
 * to the shelf through syncBookToShelf, and then start ReadActivity.
 */
package com.obdera.chinaacc.ebook.shopping.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.database.BookSyncTask;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;
import com.obdera.chinaacc.ebook.app.ui.ReadBuyActivity;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.app.util.EventTracker;
import com.obdera.chinaacc.ebook.read.data.ReaderSettings;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.shelf.db.BookShelfDao;
import com.obdera.chinaacc.ebook.shelf.model.Book;
import com.obdera.chinaacc.ebook.shopping.adapter.CatalogExpandableAdapter;
import com.obdera.chinaacc.ebook.view.LoadErrLayout;
import com.obdera.frame.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class BookCatalogActivity extends AppBaseActivity {

	private Book book;
	private List<ReaderSettings> chapters;
	private List<List<ReaderSettings>> childChapters;

	/**
	 * Read with getBoolean, so a missing "isBuy" key becomes false.
	 */
	private Boolean isBuy;

	private String bookId;
	private ExpandableListView catalogList;
	private CatalogExpandableAdapter adapter;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initLayout() {
		super.initLayout();
		setContentView(R.layout.activity_book_catalog);
	}

	@Override
	protected void initData() {
		super.initData();

		loadIntentData();
	}

	/**
	 * Fills every field that initViews and the listeners read; the launching intent must carry the
	 * "data" bundle.
	 */
	private void loadIntentData() {
		Bundle extra = getIntent().getBundleExtra("data");
		chapters = (List<ReaderSettings>) extra.getSerializable("group");
		childChapters = (List<List<ReaderSettings>>) extra.getSerializable("child");
		isBuy = extra.getBoolean("isBuy");
		bookId = extra.getString("bookId");
		book = (Book) extra.getSerializable("newBook");
		// 统计目录界面
		EventTracker.trackScTsxqMl(context);
	}

	@Override
	protected void initViews() {
		super.initViews();
		((TextView) findViewById(R.id.head_title)).setText("目录");
		findViewById(R.id.head_left).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});

		catalogList = (ExpandableListView) findViewById(R.id.book_catalog_list);
		catalogList.setOnChildClickListener(childClickListener);
		catalogList.setOnGroupExpandListener(groupExpandListener);
		final LoadErrLayout mLle = (LoadErrLayout) findViewById(R.id.ll_have_no_data);

		// With a null or empty group list no adapter is built, so the listeners never fire and the
		// empty-state layout is shown instead.
		if (null == chapters || chapters.size() <= 0) {

			mLle.setMessages(getString(R.string.shopping_catalog_have_no_data), null);
			mLle.setFindVisible(false);
			catalogList.setVisibility(View.INVISIBLE);
			mLle.setVisibility(View.VISIBLE);
		} else {
			adapter = new CatalogExpandableAdapter(this, chapters, childChapters, isBuy, bookId, book);
			catalogList.setAdapter(adapter);
			catalogList.setVisibility(View.VISIBLE);
			mLle.setVisibility(View.INVISIBLE);
		}

	}

	private ExpandableListView.OnGroupExpandListener groupExpandListener = new ExpandableListView.OnGroupExpandListener() {

		public void onGroupExpand(int groupPosition) {

			// A group with no children has nothing to show, so it is closed again at once and the
			// expand only acts as a click.
			if (childChapters.get(groupPosition).size() == 0) {
				catalogList.collapseGroup(groupPosition);
			}
			if (childChapters.get(groupPosition).size() == 0 && StringUtil.isValidString(chapters.get(groupPosition).getUserId())) {
				// The page opens when this chapter has getFullScreen set or the whole book is
				// bought; otherwise the purchase screen is shown.
				if (chapters.get(groupPosition).getFullScreen() || isBuy) {
					// String.valueOf lets the "1" out-of-stock check work whatever type getOos
					// returns.
					if (String.valueOf(book.getOos()).equals("1")) {//书籍状态
						AppUtils.showToast(BookCatalogActivity.this, R.drawable.tips_smile, R.string.book_oos_tip);
					} else {
						// Same page count as in childClickListener, but without a child offset.
						// Example: group 0 has 3 children, group 1 is a leaf with a valid id and
						// group 2 has 2 children; expanding leaf group 3 gives 3+1+2 = 6.
						int position = 0;
						for (int i = 0; i < groupPosition; i++) {
							if (childChapters.get(i).size() == 0 && StringUtil.isValidString(chapters.get(i).getUserId())) {
								position++;
							} else {
								position += childChapters.get(i).size();
							}
						}
						// 保存购买的单本书信息到书架
						syncBookToShelf();
						Intent intent = new Intent(BookCatalogActivity.this, ReadActivity.class);
						// "position" is always 0 here; the computed index travels as "pageIndex".
						intent.putExtra("position", 0);
						intent.putExtra("bookId", bookId);
						intent.putExtra("pageIndex", position);
						intent.putExtra("isBuy", isBuy);
						intent.putExtra("bookName", book.getName());
						startActivity(intent);
					}

				} else {
					Toast.makeText(context, "请先购买", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(context, ReadBuyActivity.class);
					intent.putExtra("bookid", book.getBookId());
					intent.putExtra("book", book);
					startActivity(intent);

				}
			} else {
				// Collapses any other open group, so opening one chapter closes the others.
				if (childChapters.get(groupPosition).size() > 0) {
					for (int i = 0; i < catalogList.getAdapter().getCount(); i++) {
						if (i != groupPosition && catalogList.isGroupExpanded(i)) {
							catalogList.collapseGroup(i);
						}
					}
				}
			}

		}
	};

	/**
	 * 获取书籍的信息保存到书架,同步到服务器端
	 */
	private void syncBookToShelf() {
		if (null != book) {
			List<Book> books = new ArrayList<Book>();
			// Marks the book object as bought or not before it is queued for syncing.
			book.setIsBuy(isBuy ? 1 : 0);// 是否购买
			books.add(book);
			// 同步
			PageExtra.setNeedRefresh(true);
			// Runs the sync on its own thread with a Handler made on the UI thread, then updates
			// the shelf's sort time in the local database.
			new Thread(new BookSyncTask(BookCatalogActivity.this, new Handler(), books, PageExtra.getUserId(), "BookDetailsActivity", false))
					.start();
			BookShelfDao shelfDao = new BookShelfDao(context);
			// 刷新书架排序时间
			shelfDao.refreshShelfTime(book.getBookId());
		}
	}

	private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {

		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			// Chapters without getFullScreen need a bought book; returning true consumes the click
			// after the purchase screen is opened.
			if (!chapters.get(groupPosition).getFullScreen()) {
				if (!isBuy) {
					Toast.makeText(context, "请先购买", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(context, ReadBuyActivity.class);
					intent.putExtra("bookid", bookId);
					intent.putExtra("book", book);
					startActivity(intent);
					return true;
				}
			}
			// 若下架
			if (String.valueOf(book.getOos()).equals("1")) {
				AppUtils.showToast(BookCatalogActivity.this, R.drawable.tips_smile, R.string.book_oos_tip);
				return true;
			}
			// Example: with 3 children before, then a childless group with a valid id, then 2
			// children, child 1 of group 3 opens page 3+1+2+1 = 7.
			int position = 0;
			for (int i = 0; i < groupPosition; i++) {
				// 若这章大标题没有小节点，且它是目录，则计为一页
				if (childChapters.get(i).size() == 0 && StringUtil.isValidString(chapters.get(i).getUserId())) {
					position++;
				} else {
					position += childChapters.get(i).size();
				}
			}

			// 保存购买的单本书信息到书架
			syncBookToShelf();

			Intent intent = new Intent(BookCatalogActivity.this, ReadActivity.class);
			intent.putExtra("position", 0);
			intent.putExtra("bookId", bookId);
			intent.putExtra("pageIndex", position + childPosition);
			intent.putExtra("isBuy", isBuy);
			intent.putExtra("bookName", book.getName());
			startActivity(intent);

			// Returning false leaves the click unconsumed even though the reader was started.
			return false;
		}
	};
}
