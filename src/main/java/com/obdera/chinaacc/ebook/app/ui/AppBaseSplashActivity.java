/*
 * Base for splash-style screens: empty setup hooks for subclasses, and on destroy it removes the
 * activity from the BaseApplication activity stack.
 */
package com.obdera.chinaacc.ebook.app.ui;

import android.os.Bundle;

import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.activity.BaseSplashActivity;

public class AppBaseSplashActivity extends BaseSplashActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// Requires the application to be a BaseApplication.
		super.onDestroy();
		((BaseApplication) getApplication()).getActivityStack().remove(this);
	}

	/**
	 * 初始化
	 */

	@Override
	protected void initLayout() {
	}

	/**
	 * 初始化View
	 */

	@Override
	protected void initViews() {
	}

	/**
	 * 添加监听
	 */
	@Override
	protected void initListeners() {
	}

	/**
	 * 加载控件数据
	 */

	@Override
	protected void loadData() {
	}

	@Override
	protected void jumpToNext() {
	}

}
