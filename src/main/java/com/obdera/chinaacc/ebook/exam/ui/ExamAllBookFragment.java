/*
 * Shows the current user's exam books in a pull-to-refresh list, lets the user delete a book's
 * exercises on the server, and routes a book tap either to a data-download dialog or straight to
 * another page. On refresh, a network sync task runs when connected and signals refreshHandler,
 * whose message restarts loader 0; offline, the loader restarts at once. The loader queries
 * ExamEbookProvider, and onLoadFinished swaps the cursor into the adapter and toggles an
 * empty-state child fragment and the edit button. Edit mode is a flag on the adapter switched
 * through setEditMode, and a tap in that mode leads to a delete confirmation instead of opening
 * the book.
 */
package com.obdera.chinaacc.ebook.exam.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.ConfirmDialogFragment;
import com.obdera.chinaacc.ebook.exam.adapter.ExamBookAdapter;
import com.obdera.chinaacc.ebook.exam.data.ExamDao;
import com.obdera.chinaacc.ebook.exam.net.DeleteBookTask;
import com.obdera.chinaacc.ebook.exam.net.MyBookSyncTask;
import com.obdera.chinaacc.ebook.exam.provider.ExamEbookProvider;
import com.obdera.chinaacc.ebook.exam.ui.base.ExamBaseFragment;
import com.obdera.chinaacc.ebook.exam.ui.dialog.ExamGetDataDialog;
import com.obdera.chinaacc.ebook.exam.ui.dialog.NoQuestionFragment;
import com.obdera.chinaacc.ebook.scan.callback.ScanCallback;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.chinaacc.ebook.view.xlist.XListView;
import com.obdera.frame.log.Logger;
import com.obdera.frame.net.NetworkUtil;

public class ExamAllBookFragment extends ExamBaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, XListView.OnRefreshLoadListener {
	private XListView bookList;
	private TextView editButton;
	private TextView titleView;
	private ImageView leftButton;
	private ExamBookAdapter adapter;
	public Context context;
	private DeleteBookTask deleteTask;
	private Handler refreshHandler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// context is captured here because the delete, toast and open paths later read it instead
		// of the activity field.
		View view = View.inflate(activity, R.layout.fragment_exam_book, null);
		context = activity;
		bookList = (XListView) view.findViewById(R.id.all_book_list);
		titleView = (TextView) view.findViewById(R.id.tv_head_title);
		leftButton = (ImageView) view.findViewById(R.id.iv_head_left);
		editButton = (TextView) view.findViewById(R.id.tv_head_right);
		// Pull-up loading is disabled, which is why onLoadMore is left empty; only pull-down calls
		// back into onRefresh.
		bookList.setPullLoadEnable(false);
		bookList.setOnRefreshLoadListener(this);

		titleView.setVisibility(View.VISIBLE);
		titleView.setTextSize(19);
		titleView.setText("书籍选择");
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                ((MainActivity) activity).toggleMenu();
			}
		});
		editButton.setVisibility(View.VISIBLE);
		editButton.setText("编辑");
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter is created once and kept while the fragment lives, so a rebuilt view
		// reattaches the same adapter and its cursor below.
		if (adapter == null) {
			adapter = new ExamBookAdapter(getContext(), null, 2);
			adapter.setItemClickListener(new ExamBookAdapter.OnBookClickListener() {

				@Override
				public void onBookClick(String bookId, String bookNum) {
					handleBookClick(bookId, bookNum);
				}
			});
		}

		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Toggles against the adapter's current delete mode, so the button alternates
				// between entering and leaving edit mode.
				setEditMode(!adapter.isDeleteMode());
			}
		});
		bookList.setAdapter(adapter);
		// Shows the refresh indicator at once; onLoadFinished posts stopRefreshTask to hide it
		// when the first cursor arrives.
		bookList.startRefresh();
		// This handler must exist before onRefresh below, because the sync task is given it.
		refreshHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Any message from the sync task, whatever its what value, restarts loader 0 so
				// the list rereads the provider after the server sync.
				getLoaderManager().restartLoader(0, null, ExamAllBookFragment.this);
			}
		};
		// onRefresh runs before initLoader; when offline it calls restartLoader itself, and
		// initLoader then reuses that same loader 0 rather than creating a second one.
		onRefresh();
		getLoaderManager().initLoader(0, null, this);
	}


	/**
	 * Sets the adapter's delete flag and the button label together; setting the adapter again
	 * makes the list rebuild its rows so each row reflects the new mode. Before the view and
	 * adapter exist the call does nothing.
	 */
	public void setEditMode(boolean isEdit) {
		if (bookList == null || adapter == null) {
			return;
		}
		if (isEdit) {
			editButton.setText("完成");
		} else {
			editButton.setText("编辑");
		}
		adapter.setDeleteMode(isEdit);
		bookList.setAdapter(adapter);
	}

	private void confirmDeleteBook(final String bookId) {
		// Deleting needs the server, so offline it only shows a toast and the dialog is never
		// opened.
		if (!NetworkUtil.isConnected(context)) {
			Toast.makeText(context, R.string.please_online, Toast.LENGTH_SHORT)
					.show();
		} else {
			new ConfirmDialogFragment()
				.setContent("是否删除此书的全部习题?")
				.setLeftText("取消")
				.setRightButton("确定", R.color.common_blue)
				.setOnButtonClickListener(new ConfirmDialogFragment.OnButtonClickListener() {

					@Override
					public void onConfirm() {
					}

					@Override
					public void onCancel() {
						// The server request is sent here; deleteCallback receives its result and,
						// on success, removes the local records as well.
						deleteTask = new DeleteBookTask(bookId,
								deleteCallback);
						deleteTask.deleteBook();
						setEditMode(false);
					}
				}).show(getFragmentManager(), "deleteBookConfirmDialog");
		}
	}

	/**
	 * Removes the book's local records on a background thread so the database work stays off the
	 * main thread; nothing is reported back, and the list catches up through the refresh started
	 * just before this call.
	 */
	private void deleteBookAsync(final String bookId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				new ExamDao().deleteBookRecords(PageExtra.getUserId(), bookId, true);
			}
		}).start();
	}

	/**
	 * 删除我的习题的回调
	 */
	private ScanCallback deleteCallback = new ScanCallback() {

		@Override
		public void onMessage(Message msg) {
			// Edit mode is left on every result, success or failure. Code 100 is the path logged
			// as a successful request: it refreshes the list and then deletes local records for
			// the book id carried in msg.obj; 101 only shows a failure toast.
			setEditMode(false);
			int msgWhat = msg.what;
			switch (msgWhat) {
			case 100:
				Logger.log("ExamAllBookFrag", "删除我的习题 网络请求成功");
				onRefresh();
				deleteBookAsync(msg.obj.toString());
				break;
			case 101:// 删除失败
				Toast.makeText(getContext(),
						"删除失败！当前网络不稳定，请稍后再试",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Only rows whose uid equals PageExtra.getUserId() are loaded.
		String[] selectionArgs = { PageExtra.getUserId() };
		// Passing null projection and sort order returns every column in the provider's default
		// order.
		CursorLoader loader = new CursorLoader(activity.getApplicationContext(),
				ExamEbookProvider.contentUri, null, "uid = ?",
				selectionArgs, null);
		return loader;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		// Drops the adapter's cursor so the list stops reading a cursor the loader is about to
		// close.
		adapter.swapCursor(null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		// A null or zero-row cursor counts as empty: the title changes, the empty-state fragment
		// is shown and the edit button is removed since nothing can be deleted. In that case the
		// adapter keeps whatever cursor it had.
		if (cursor != null && cursor.getCount() > 0) {
			adapter.swapCursor(cursor);
			titleView.setText("书籍选择");
			hideNoQuestionFragment();
			editButton.setVisibility(View.VISIBLE);
		} else {
			titleView.setText("我的习题");
			showNoQuestionFragment();
			editButton.setVisibility(View.GONE);
		}
		// Posted to the list's message queue, so the indicator stops after the pending list work;
		// this happens on every load, empty or not.
		bookList.post(stopRefreshTask);
	}

	Runnable stopRefreshTask = new Runnable() {

		@Override
		public void run() {
			bookList.stopRefresh();
		}
	};

	@Override
	public void onLoadMore() {
	}

	private void handleBookClick(String bookId, String bookNum) {
		if (adapter.isDeleteMode()) {
			confirmDeleteBook(bookId);
		} else {
			// bookNum must be a decimal integer string, or parseInt throws NumberFormatException.
			// Values above 100 open the download dialog, so 150 goes through openExamBook while
			// 100 or less switches page at once; either way the book id is stored first in
			// AppPreferences.
			int num = Integer.parseInt(bookNum);
			if (num > 100) {
				AppPreferences.getInstance().setExamEbookId(bookId);
				openExamBook(bookId, num);
			} else {
				AppPreferences.getInstance().setExamEbookId(bookId);
				((MainActivity) activity).switchPage(202);
			}
		}
	}

	private void showNoQuestionFragment() {
		// Looking up by tag means repeated empty loads show the existing fragment instead of
		// adding another; commitAllowingStateLoss lets this run from loader callbacks after state
		// has been saved without throwing.
		NoQuestionFragment noQuesFrag = (NoQuestionFragment) getChildFragmentManager().findFragmentByTag(
				"mNoQuesFrag");
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		if (noQuesFrag == null) {
			NoQuestionFragment newNoQuesFrag = new NoQuestionFragment();
			Bundle args = new Bundle();

			newNoQuesFrag.setArguments(args);
			ft.add(R.id.list_container, newNoQuesFrag, "mNoQuesFrag");
		} else {
			ft.show(noQuesFrag);
		}
		ft.commitAllowingStateLoss();
	}

	private void hideNoQuestionFragment() {
		NoQuestionFragment noQuesFrag = (NoQuestionFragment) getChildFragmentManager().findFragmentByTag(
				"mNoQuesFrag");
		// Nothing to hide until an empty load has added the fragment.
		if (noQuesFrag != null) {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.hide(noQuesFrag);
			ft.commitAllowingStateLoss();
		}
	}

	@Override
	public void onRefresh() {
		// Online, the sync task reports to refreshHandler, which restarts the loader; offline, the
		// loader is restarted at once with local data only.
		if (NetworkUtil.isConnected(activity)) {
			MyBookSyncTask bookSyncTask = new MyBookSyncTask(refreshHandler);
			bookSyncTask.execute();
		} else {
			getLoaderManager().restartLoader(0, null, this);
		}
	}

	public void openExamBook(String bookId, int num) {
		Intent intent = new Intent(context, ExamGetDataDialog.class);
		intent.putExtra("examBookId", bookId);
		intent.putExtra("bookNum", num);
		// Request code 1001 is what onActivityResult matches.
		startActivityForResult(intent, 1001);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 1001 returning result 1002 proceeds; the book id is read back from the
		// returned intent, so data must be non-null and carry that extra in this case.
		if (requestCode==1001&&resultCode==1002){
			AppPreferences.getInstance().setExamEbookId(data.getStringExtra("examBookId"));
			((MainActivity) activity).switchPage(202);
		}
	}
}
