/*
 * Lets a new user pick a study major and then opens the recommendation screen. loadData reads all
 * majors from MajorDao on a worker thread, which stores them in majors and posts what-40 so that
 * the list is built on the main thread. selectMajor saves the chosen id in preferences before
 * starting HotRecommendBookAct. The handler also opens the main shelf on what-6 and logs a save
 * failure on what-7.
 */
package com.obdera.chinaacc.ebook.app.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.adapter.LeadMajorAdapter;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.database.MajorDao;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.entity.ReadingState;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.app.util.EventTracker;
import com.obdera.chinaacc.ebook.app.util.LoadingDialog;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.chinaacc.ebook.view.ScrollListView;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.ActivityUtil;
import com.obdera.frame.util.StringUtil;

import java.util.List;

public class LeadMajorActivity extends AppBaseActivity {
	
	/**
	 * Set to this in initData; the handler, the listeners and selectMajor all use it, so initData
	 * must run before them.
	 */
	LeadMajorActivity activity;

	private TextView titleView;
	private TextView hintView;
	private Button loginButton;
	private ScrollListView majorListView;
	private LeadMajorAdapter majorAdapter;
	private MajorDao majorLoader;
	private List<ReadingState> majors;
	LoadingDialog loadingDialog3;

	public void selectMajor(String majorId) {
		if (StringUtil.isNotEmpty(AppPreferences.getInstance().getLeadMajorId())) {
			AppPreferences.getInstance().setLeadMajorId("");
		}
		// Whatever was stored before, the preference ends up holding majorId before the next
		// screen starts.
		AppPreferences.getInstance().setLeadMajorId(majorId);
		startActivity(new Intent(activity, HotRecommendBookAct.class));
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_lead_major_select_coach_page);
	}

	@Override
	protected void onResume() {
		// Checked on every resume, so the label changes when the user returns logged in; nothing
		// sets it back.
		if (PageExtra.isLoggedIn()) {
			loginButton.setText("已登录");
		}
		super.onResume();
	}

	@Override
	protected void initData() {
		activity = this;
		majorLoader = new MajorDao(activity);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case 40:
				dismissLoading();
				showMajorList();
				break;

			case 6:
				dismissLoading();
				Intent intent = new Intent(activity, MainActivity.class);
				startActivity(intent);
				LeadMajorActivity.this.finish();
				activity.overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
				break;
			case 7:
				dismissLoading();
				Logger.error("leadTopic", "数据保存失败");
				break;

			}
		};
	};

	private void loadMajors() {
		// Majors already in memory are reused, so a repeat call skips the database and only closes
		// the dialog.
		if (majors == null || majors.isEmpty()) {
			showLoading("正在获取数据...");

			new Thread() {
				public void run() {
					// The worker writes majors and then posts what-40, and the list is read only
					// when that message is handled on the main thread.
					majors = majorLoader.getAllMajors();
					handler.sendEmptyMessage(40);
				}

			}.start();
		} else {
			dismissLoading();
		}
	}

	private void showMajorList() {
		// An adapter already on the list is kept, so the list is built at most once; an empty
		// result shows a toast instead.
		majorAdapter = (LeadMajorAdapter) majorListView.getAdapter();
		if (majorAdapter == null) {
			if (majors != null && majors.size() > 0) {
				majorAdapter = new LeadMajorAdapter(majors, activity);
				majorListView.setAdapter(majorAdapter);
			} else {
				AppUtils.showToast(activity, R.drawable.tips_error,
						R.string.booklead_no_major);
			}
		}
	}

	@Override
	protected void initViews() {
		titleView = (TextView) findViewById(R.id.tv_select_coach_title);
		hintView = (TextView) findViewById(R.id.tv_select_coach_page_hint_info);
		loginButton = (Button) findViewById(R.id.btn_user_login_txt);
		majorListView = (ScrollListView) findViewById(R.id.listview_select_coache);

		titleView.setText("选择辅导");
		hintView.setText("新手上路  整装待发");
	}

	@Override
	protected void initListeners() {
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (PageExtra.isLoggedIn()) {
					Toast.makeText(activity, "您已登录，请选择辅导科目", Toast.LENGTH_SHORT)
							.show();
				} else {
					EventTracker.trackXzfdDl(context);
					Intent intent = new Intent(activity, LoginActivity.class);
					// The flag comes from HotRecommendBookAct.loadData; the chosen class is passed
					// to LoginActivity as the "classStr" extra.
					if (AppPreferences.getInstance().hasShowHotRecomm()) {
						intent.putExtra("classStr", MainActivity.class);
					} else {
						intent.putExtra("classStr", LeadMajorActivity.class);
					}
					startActivity(intent);
					activity.overridePendingTransition(R.anim.in_from_right,
							R.anim.out_to_left);
				}
			}
		});
	}

	@Override
	protected void loadData() {
		loadMajors();
	}

	@Override
	public void onBackPressed() {
		exitWithAnimation();
	}

	protected void exitWithAnimation() {
		ActivityUtil.exit(activity);
	}

	/**
	 * 进度条加载
	 */
	private void showLoading(String msg) {
		if (loadingDialog3 == null) {
			loadingDialog3 = new LoadingDialog(this, msg,
					android.R.style.Theme_Translucent_NoTitleBar);
		}
		loadingDialog3.show();
	}

	/**
	 * 去掉加载等待框
	 */
	private void dismissLoading() {
		if (loadingDialog3 != null) {
			loadingDialog3.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dismissLoading();
		// Drops pending messages so a worker that finishes late does not touch the views of a
		// destroyed activity.
		handler.removeCallbacksAndMessages(null);
	}
}
