/*
 * Builds the placeholder shown when a scan returns no exercises. The constructor inflates the
 * layout and registers this object as the click listener of the feedback row. A tap on that row
 * opens the feedback screen and closes the current one. The owner adds getRootView() to its own
 * view hierarchy.
 */
package com.obdera.chinaacc.ebook.scan.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.ui.FeedbackActivity;

/** 扫描的习题是空的时候的样式 */
public class NoDataView implements View.OnClickListener {
	private View rootView;
	private Context context;
	private LinearLayout feedbackLayout;

	public View getRootView() {
		return rootView;
	}

	/**
	 * The context must be an Activity, because opening feedback casts it to Activity and finishes
	 * it.
	 */
	public NoDataView(Context context) {
		super();
		this.context = context;
		initView();
		bindListener();
	}

	/** 初始化控件 */
	private void initView() {
		rootView = LayoutInflater.from(context).inflate(R.layout.view_scan_no_data, null);
		feedbackLayout = (LinearLayout) rootView.findViewById(R.id.feedbackLay);
	}

	/** 设置监听 */
	private void bindListener() {
		feedbackLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 打开反馈界面
		case R.id.feedbackLay:
			openFeedback();
			break;
		}
	}

	/** 打开反馈页面 */
	private void openFeedback() {
		Intent i = new Intent(context, FeedbackActivity.class);
		context.startActivity(i);
		((Activity) context).finish();
	}
}
