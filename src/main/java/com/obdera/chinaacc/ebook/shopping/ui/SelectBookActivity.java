/*
 * Lists the books passed in the bookList intent extra, minus those the shelf DAO reports for the
 * current user. When the extra is null or empty, an empty layout is shown instead. The user id is
 * read in initLayout, before loadData filters, and the back button only closes the screen.
 */
package com.obdera.chinaacc.ebook.shopping.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.shelf.model.Book;
import com.obdera.chinaacc.ebook.shelf.db.BookShelfDao;
import com.obdera.chinaacc.ebook.shopping.adapter.SelectBookAdapter;
import com.obdera.frame.activity.BaseActivity;
import com.obdera.frame.activity.BaseApplication;

import java.util.ArrayList;

/**
 * 选择图书
 */
public class SelectBookActivity extends BaseActivity {

	private View backButton;
	private ListView bookListView;
	private ArrayList<Book> bookList;
	private LinearLayout emptyLayout;
	private String userId;

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_select_book);
		userId = PageExtra.getUserId();
		// The extra is cast unchecked to ArrayList of Book; a missing extra gives null, which
		// loadData treats as empty.
		bookList = (ArrayList<Book>) getIntent().getSerializableExtra("bookList");
	}

	@Override
	protected void initData() {
		
	}

	@Override
	protected void initViews() {
		bookListView = (ListView) findViewById(R.id.lv_select_book);
		backButton = findViewById(R.id.back);
		emptyLayout = (LinearLayout) findViewById(R.id.ll_no_book);
	}

	@Override
	protected void initListeners() {
		backButton.setOnClickListener(this);
	}

	@Override
	protected void loadData() {
		if (bookList == null || bookList.size() <= 0) {
			bookListView.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
		} else {
			bookList = filterShelfBooks(bookList);
			bookListView.setAdapter(new SelectBookAdapter(this, bookList));
			bookListView.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void release() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		}
		super.onClick(v);
	}

	@Override
	protected void onDestroy() {
		// Also removes this screen from the application's activity manager.
		super.onDestroy();
		((BaseApplication) getApplication()).getActivityManager().removeActivity(this);
	}

	/**
	 * 去掉书架中的图书
	 */
	private ArrayList<Book> filterShelfBooks(ArrayList<Book> bookList2) {
		// The DAO returns the user's shelf ids as one comma-separated string. Each id is looked up
		// as a Book, and contains/remove match it through Book.equals. The passed list itself is
		// changed and then returned.
		BookShelfDao dao = new BookShelfDao(this);
		String shelfBookIds = dao.getPurchasedBookIds(userId);
		String[] split = shelfBookIds.split(",");
		for (String bookId : split) {
			Book book = dao.getBookById(bookId);
			if (bookList2.contains(book)) {
				bookList2.remove(book);
			}

		}
		return bookList2;
	}
}
