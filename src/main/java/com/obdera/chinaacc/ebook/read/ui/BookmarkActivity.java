/*
 * Lists the current user's bookmarks for the book in ReadActivity.bookId and returns the tapped
 * one to the caller. setupList runs in onCreate after super.onCreate and uses dataDao and the
 * views, so initData and initViews must already have run inside the base class. Tapping a row
 * parses the bookmark's pid string and returns pid, chapter index and offset with RESULT_OK. The
 * edit button toggles the adapter's edit mode. The delete callback marks the record deleted in the
 * DAO and removes it from both the adapter and the local list, then updates the empty view.
 */
package com.obdera.chinaacc.ebook.read.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;
import com.obdera.chinaacc.ebook.app.ui.ModelApplication;
import com.obdera.chinaacc.ebook.read.adapter.BookmarkAdapter;
import com.obdera.chinaacc.ebook.read.data.ReadRecordDao;
import com.obdera.chinaacc.ebook.read.data.Bookmark;
import com.obdera.chinaacc.ebook.view.animalistview.AnimaBaseAdapter;
import com.obdera.chinaacc.ebook.view.animalistview.AnimaDeleteAdapter;

import java.util.List;

public class BookmarkActivity extends AppBaseActivity {

	private ModelApplication app;
	private ListView bookmarkListView;
	private BookmarkAdapter bookmarkAdapter;
	private ImageView backButton, editButton;
	private List<Bookmark> bookmarks;
	private LinearLayout emptyLayout;

	private ReadRecordDao dataDao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupList();
	}

	private void closeWithAnimation() {
		this.finish();
		overridePendingTransition(R.anim.activity_anim, R.anim.out_to_left);
	}
	
	/**
	 * Tapping a row finishes the screen with the selected bookmark as the result.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			String pageIndex = null,offset=null;
			try {
				// The pid field holds the position as "pid:offset;...". For example,
				// "12:345;x" gives pid "12" and offset "345". If parsing throws, both stay null.
				String pos = bookmarks.get(position).getPid();
				String[] temp = pos.split(";");
				String[] pid = temp[0].split(":");
				pageIndex = pid[0];
				offset = pid[1];
			} catch (Exception e) {
			}
			Intent result = new Intent();
			result.putExtra("pid",pageIndex);
			// The "pageIndex" extra is the bookmark's chapter (html) index.
			result.putExtra("pageIndex", bookmarks.get(position).getHtmlIndex());
			// The offset goes out as an int, so the string parsed from pid must be numeric.
			result.putExtra("offset", Integer.parseInt(offset));
			setResult(RESULT_OK, result);
			closeWithAnimation();

		}
	};

	private View.OnClickListener backClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			closeWithAnimation();
		}
	};

	private View.OnClickListener editClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Both branches clear selection flags before toggling. Normal mode shows the delete
			// icon and edit mode shows the check icon.
			if (bookmarkAdapter.editMode) { // 取消编辑状态
				bookmarkAdapter.resetFlags();
				editButton.setBackgroundResource(R.drawable.read_btn_delete);
				bookmarkAdapter.editMode = false;
				bookmarkAdapter.notifyDataSetChanged();

			} else {
				bookmarkAdapter.resetFlags();
				editButton.setBackgroundResource(R.drawable.read_btn_check);
				bookmarkAdapter.editMode = true;
				bookmarkAdapter.notifyDataSetChanged();

			}
		}
	};

	/**
	 * onDelete reads bookmarks.get(index) for the DAO before removing that entry. It then removes
	 * the item at the same index from the adapter and the list, so the two must stay in the same
	 * order.
	 */
	private void setupList() {
		loadBookmarks();
		bookmarkAdapter = new BookmarkAdapter(bookmarks);
		bookmarkAdapter.setListener(new BookmarkAdapter.DeleteListener() {

			@Override
			public void onDelete(int index) {
				dataDao.markBookmarkDeleted(bookmarks.get(index));
				bookmarkAdapter.removeItem(index);
				bookmarks.remove(index);
				bookmarkAdapter.notifyDataSetChanged();
				if (bookmarks == null || bookmarks.size() == 0) {
					emptyLayout.setVisibility(View.VISIBLE);
				} else {
					emptyLayout.setVisibility(View.INVISIBLE);
				}
			}
		});
		// The animated wrapper gets a reference to the list view, and the wrapper, not
		// bookmarkAdapter, is what the list view displays.
		AnimaBaseAdapter alphaAdapter = new AnimaDeleteAdapter(bookmarkAdapter);
		alphaAdapter.setListView(bookmarkListView);
		bookmarkListView.setAdapter(alphaAdapter);
		// INVISIBLE hides the empty-state layout but keeps its space in the layout.
		if (bookmarks == null || bookmarks.size() == 0) {
			emptyLayout.setVisibility(View.VISIBLE);
		} else {
			emptyLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * dataDao must already exist, which initData ensures before onCreate reaches setupList.
	 */
	private void loadBookmarks() {
		// The query is keyed by both PageExtra.getUserId() and the static ReadActivity.bookId.
		this.bookmarks = dataDao.getBookmarks(
				PageExtra.getUserId(), ReadActivity.bookId);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// -1 is the value of RESULT_OK, so the back key also returns OK, but with an
				// intent that has no pid, pageIndex or offset extras.
				setResult(-1, new Intent());
				closeWithAnimation();
				return true;

			default:
				return super.onKeyDown(keyCode, event);
		}

	}
	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_read_bookmark);
		
	}

	@Override
	protected void initData() {
		this.app = (ModelApplication) getApplication();
		dataDao = new ReadRecordDao();
	}

	@Override
	protected void initViews() {
		bookmarkListView = (ListView) findViewById(R.id.mark_list);
		backButton = (ImageView) findViewById(R.id.back);
		editButton = (ImageView) findViewById(R.id.right);
		emptyLayout = (LinearLayout) findViewById(R.id.no_data_lay);
		
	}

	@Override
	protected void initListeners() {
		backButton.setOnClickListener(backClickListener);
		editButton.setOnClickListener(editClickListener);
		bookmarkListView.setOnItemClickListener(itemClickListener);
		// A long press marks the row selected and shows that row's delete control. Returning true
		// consumes the event, so the item click listener does not also fire.
		bookmarkListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				bookmarkAdapter.markSelected(position);
				view.findViewById(R.id.delete).setVisibility(View.VISIBLE);
				return true;
			}
		});
	}

	@Override
	protected void afterInit() {
		
	}
}
