/*
 * Common base for the app's screens: keeps a static foreground flag, removes each destroyed
 * activity from the application's activity stack, gives a default white status bar with dark
 * icons, and manages one reusable loading dialog. Subclasses override the empty setup hooks. A
 * subclass that overrides initLayout without calling super, as AboutActivity does, skips the
 * default status bar styling.
 */
package com.obdera.chinaacc.ebook.app.ui;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.obdera.chinaacc.ebook.app.util.LoadingDialog;
import com.obdera.chinaacc.ebook.app.util.StatusBarHelper;
import com.obdera.frame.activity.BaseActivity;
import com.obdera.frame.activity.BaseApplication;

public class AppBaseActivity extends BaseActivity {
	/**
	 * Shared by every subclass. It is set on resume and cleared on pause, so it reports whether
	 * some screen of this hierarchy is currently resumed.
	 */
	public static boolean isForeground = false;
	protected LoadingDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// The cast requires the application class to be a BaseApplication, otherwise this throws
		// ClassCastException.
		super.onDestroy();
		((BaseApplication) getApplication()).getActivityStack().remove(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isForeground = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isForeground = false;
	}

	/**
	 * 设置状态栏样式
	 */
	@Override
	protected void initLayout() {
        StatusBarHelper helper = new StatusBarHelper(this);
        helper.setTranslucent(true);
        helper.setDarkFont(true);
        // 0xffffffff is opaque white in ARGB.
        helper.setStatusBarColor(0xffffffff);
	}

	/**
	 * 初始化
	 */

	@Override
	protected void initData() {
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
	protected void afterInit() {
	}

	/**
	 * The dialog is built once and then reused, so a later call with a different resource id or
	 * message shows the old content. The isFinishing check keeps the dialog from being shown on an
	 * activity that is closing.
	 */
	public void showLoadingDialog(int resid) {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this, resid,
					android.R.style.Theme_Translucent_NoTitleBar);
		}
		if (this.isFinishing())
			return;
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}

	public void showLoadingDialog(String msg) {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this, msg,
					android.R.style.Theme_Translucent_NoTitleBar);
		}
		if (this.isFinishing())
			return;
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}

	}

	public void showLoadingDialog(String msg, boolean cancelable) {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this, msg,
					android.R.style.Theme_Translucent_NoTitleBar);
			// Cancelable is applied only when the dialog is first created. Later calls cannot
			// change it.
			loadingDialog.setCancelable(cancelable);
		}

		if (this.isFinishing())
			return;
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}

	}

	/**
	 * Only hides the dialog; the instance is kept for the next show call.
	 */
	public void dismissLoadingDialog() {
		if (loadingDialog != null && loadingDialog.isShowing()){
			loadingDialog.dismiss();
		}
	}

	protected void setStatusBarColor(int color){
		if (Build.VERSION.SDK_INT >= 19) {
			//设置状态栏透明
			setTranslucentStatus(true);
		}
		StatusBarHelper helper = new StatusBarHelper(this);
		helper.setTranslucent(true);
		helper.setStatusBarColor(color);
	}

	@SuppressLint("NewApi")
	protected void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		// Setting the flag ORs it in and clearing it ANDs with its complement, which leaves all
		// other window flags as they were. setAttributes is what applies the change.
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

}
