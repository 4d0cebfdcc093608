/*
 * Shows JPushHistoryFragment in R.id.container and keeps it current. A JPushHistoryObserver, built
 * around the handler, is registered on the provider URI in onCreate and unregistered in onDestroy.
 * The handler's only handled message, 12357001, calls refreshList on the fragment. Because of
 * this, listFragment must be set before any such message arrives, which onCreate does before
 * registering the observer.
 */
package com.obdera.chinaacc.ebook.jpush;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.frame.jpush.ui.JPushHistoryFragment;
import com.obdera.frame.jpush.ui.JPushHistoryObserver;

public class MsgActivity extends FragmentActivity {
	private JPushHistoryFragment listFragment;
	private JPushHistoryObserver historyObserver;
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// All other message codes are ignored.
			switch (msg.what) {
			case 12357001:
				listFragment.refreshList();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
		// Every item chosen from this menu goes to the default handling in onContextItemSelected,
		// which acts on nothing itself.
		getMenuInflater().inflate(R.menu.menu_msg, menu);
		menu.setHeaderTitle("请选择操作");
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_msg);
		// On a fresh start the fragment is created and added. After recreation, the fragment
		// manager has already restored it, so it is looked up rather than added a second time.
		if (savedInstanceState == null) {
			listFragment = new JPushHistoryFragment(getApplicationContext(), PageExtra.getUserId());
			getSupportFragmentManager().beginTransaction().add(R.id.container, listFragment).commit();
		} else {
			listFragment = (JPushHistoryFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		}
		initHeader();
		historyObserver = new JPushHistoryObserver(handler);
		// true enables descendant notifications, so the per-row URIs sent by the provider's insert
		// also reach the observer.
		getContentResolver().registerContentObserver(JPushHistoryContentProvider.historyUri,
				true, historyObserver);
	}

	@Override
	protected void onDestroy() {
		// Unregistering stops the resolver from calling into this activity after it is destroyed.
		if (historyObserver != null) {
			getContentResolver().unregisterContentObserver(historyObserver);
		}
		super.onDestroy();
	}

	private void initHeader() {
		((TextView) this.findViewById(R.id.head_title)).setText("消息");
		this.findViewById(R.id.head_left).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
	}

}
