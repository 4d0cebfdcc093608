// Stands in for the maker's in-house framework (not served by any registry): only the members the app calls.
package com.obdera.frame.jpush.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.jpush.JPushHistoryContentProvider;
import com.obdera.chinaacc.ebook.jpush.WebActivity;

/**
 * The list of received push messages (newest first) from JPushHistoryContentProvider; unread ones
 * show a bold title. A tap marks a message read and opens its link in WebActivity; a long press shows the
 * hosting activity's context menu (menu_msg: mark read, delete), whose choice is handled here.
 */
public class JPushHistoryFragment extends Fragment {

	private static final String[] COLUMNS = { "_id", "title", "content", "date", "state", "url" };

	private Context appContext;
	private SimpleCursorAdapter adapter;
	private TextView emptyView;

	/** Needed by the fragment manager to restore the fragment. */
	public JPushHistoryFragment() {
	}

	/** @param uid the logged-in user; the history itself is kept per app package by the provider. */
	public JPushHistoryFragment(Context context, String uid) {
		this.appContext = context.getApplicationContext();
		Bundle args = new Bundle();
		args.putString("uid", uid);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (appContext == null) {
			appContext = getActivity().getApplicationContext();
		}
		View root = inflater.inflate(R.layout.jpush_history_fragment, container, false);
		ListView list = (ListView) root.findViewById(R.id.jpush_history_list);
		emptyView = (TextView) root.findViewById(R.id.jpush_history_empty);
		list.setEmptyView(emptyView);
		adapter = new SimpleCursorAdapter(appContext, R.layout.jpush_history_item, null,
				new String[] { "title", "content", "date" },
				new int[] { R.id.jpush_history_title, R.id.jpush_history_content, R.id.jpush_history_date }, 0);
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				String column = cursor.getColumnName(columnIndex);
				if ("date".equals(column)) {
					((TextView) view).setText(DateFormat.format("yyyy-MM-dd HH:mm", cursor.getLong(columnIndex)));
					return true;
				}
				if ("title".equals(column)) {
					TextView title = (TextView) view;
					title.setText(cursor.getString(columnIndex));
					boolean unread = cursor.getInt(cursor.getColumnIndex("state")) == 0;
					title.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
					return true;
				}
				return false;
			}
		});
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				markRead(id);
				Cursor cursor = (Cursor) parent.getItemAtPosition(position);
				String url = cursor.getString(cursor.getColumnIndex("url"));
				if (!TextUtils.isEmpty(url)) {
					Intent intent = new Intent(getActivity(), WebActivity.class);
					intent.putExtra("Title", cursor.getString(cursor.getColumnIndex("title")));
					intent.putExtra("Url", url);
					startActivity(intent);
				}
			}
		});
		registerForContextMenu(list);
		refreshList();
		return root;
	}

	/** Reloads the messages from the provider. */
	public void refreshList() {
		if (adapter == null || appContext == null) {
			return;
		}
		Cursor cursor = appContext.getContentResolver().query(JPushHistoryContentProvider.historyUri, COLUMNS,
				null, null, "date DESC");
		Cursor old = adapter.swapCursor(cursor);
		if (old != null) {
			old.close();
		}
	}

	private void markRead(long id) {
		ContentValues values = new ContentValues();
		values.put("state", 1);
		appContext.getContentResolver().update(JPushHistoryContentProvider.historyUri, values, "_id=?",
				new String[] { String.valueOf(id) });
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		long id = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;
		if (item.getItemId() == R.id.msg_menu_read) {
			markRead(id);
			return true;
		}
		if (item.getItemId() == R.id.msg_menu_delete) {
			appContext.getContentResolver().delete(JPushHistoryContentProvider.historyUri, "_id=?",
					new String[] { String.valueOf(id) });
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onDestroyView() {
		if (adapter != null) {
			Cursor old = adapter.swapCursor(null);
			if (old != null) {
				old.close();
			}
		}
		super.onDestroyView();
	}
}
