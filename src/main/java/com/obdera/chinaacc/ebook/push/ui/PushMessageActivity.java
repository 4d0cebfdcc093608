/*
 * Shows the stored push messages in a list and marks them read once they are shown. Each onResume
 * reloads rows through PushMessageDao. A non-empty result is bound to a MsgListAdapter and then
 * markAllRead updates the table, while an empty or null result shows a toast and clears the list.
 * The header back button and the system back key both leave with the same transition animation.
 */
package com.obdera.chinaacc.ebook.push.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;
import com.obdera.chinaacc.ebook.push.adapter.MsgListAdapter;
import com.obdera.chinaacc.ebook.push.db.PushMessageDao;
import com.obdera.chinaacc.ebook.push.model.PushMessage;
import com.obdera.frame.widget.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 系统消息界面
 */
public class PushMessageActivity extends AppBaseActivity {
	private PushMessageActivity activity;
	private ListView listView;
	private ImageView backButton;
	private TextView titleView;
	private MsgListAdapter adapter;
	private List<PushMessage> messages;

	private PushMessageDao messageDao;

	@Override
	protected void onResume() {
		super.onResume();
		loadMessages();
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_push_message);
	}

	@Override
	protected void initData() {
		activity = this;
		messageDao = new PushMessageDao(activity);
		messages  = new ArrayList<PushMessage>();
	}

	@Override
	protected void initViews() {
		listView = (ListView) findViewById(R.id.msgListView);
		backButton = (ImageView) findViewById(R.id.head_left);
		titleView = (TextView) findViewById(R.id.head_title);
		titleView.setText("消息");
	}

	@Override
	protected void initListeners() {
		backButton.setOnClickListener(this);
	}

	@Override
	protected void afterInit() {

	}

	private void loadMessages() {
		// Runs on every resume, so messages saved while the screen was hidden appear when the user
		// returns.
		messages = messageDao.queryMessages();
		if (messages != null && messages.size() > 0) {
			bindAdapter();
		} else {
			ToastUtil.showToast(activity, "没有系统消息");
			listView.setAdapter(null);
		}
	}

	private void bindAdapter() {
		adapter = new MsgListAdapter(activity,
				R.layout.activity_push_message_item, messages);
		listView.setAdapter(adapter);
		try {
			// Runs after the adapter has the list, so the rows on screen keep the flag values they
			// had before this update.
			messageDao.markAllRead();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_left:
			finish();
			activity.overridePendingTransition(R.anim.activity_anim,
					R.anim.activity_right_in);
			break;
		}
		// The base class still receives every click, including the back button's.
		super.onClick(v);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		baseActivity.overridePendingTransition(R.anim.activity_anim,
				R.anim.activity_right_in);
	}

}
