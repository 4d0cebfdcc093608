/*
 * Offers to open an installed app or to download a missing one, each through a confirmation
 * dialog. The caller builds the helper with an activity, sets an AppInfo and calls
 * launchOrDownload. That method checks the package manager and shows either the open dialog or the
 * download dialog. Only the left button ("确定") acts: it starts the app's launch intent or opens
 * the download address in a viewer.
 */
package com.obdera.chinaacc.ebook.app.entity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.obdera.chinaacc.ebook.exam.ui.answercard.ConfirmDialogFragment;

public class AppLaunchHelper {

	private Context context;
	private FragmentActivity activity;
	private AppInfo appInfo;
	/**
	 * Set while the download dialog is open and cleared by either of its buttons, but not by
	 * onCancel.
	 */
	ConfirmDialogFragment downloadDialog;

	/**
	 * The context must be a FragmentActivity, because the cast here and the dialogs' fragment
	 * manager depend on it.
	 */
	public AppLaunchHelper(Context context) {
		this.context = context;
		activity = (FragmentActivity) context;
	}

	public void setAppInfo(AppInfo appInfo) {
		this.appInfo = appInfo;
	}

	/**
	 * setAppInfo must be called first; with no AppInfo, the package lookup dereferences null.
	 */
	public void launchOrDownload() {
		if (isPackageInstalled(appInfo.getPackageName())) {
			showOpenDialog();
		} else {
			showDownloadDialog();
		}
	}

	/**
	 * 检测手机中是否安装过APP
	 * 
	 * @param packageName
	 */
	private boolean isPackageInstalled(String packageName) {
		PackageInfo packInfo = null;
		try {
			// An app that is not installed throws NameNotFoundException, so packInfo stays null
			// and the method returns false.
			packInfo = context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (packInfo != null)
			return true;

		return false;
	}

	private void showOpenDialog() {
		ConfirmDialogFragment dialog = new ConfirmDialogFragment();
		dialog.setTitle("温馨提示", 0);
		dialog.setContent("检测到您已安装此应用，是否启动？", 0);
		dialog.setLeftButton("确定", 0);
		dialog.setRightButton("取消", 0);
		dialog.setListener(new ConfirmDialogFragment.ConfirmListener() {

			@Override
			public void onRightClick() {

			}

			@Override
			public void onLeftClick() {
				try {
					// getLaunchIntentForPackage gives null for a package with no launcher
					// activity; any failure to start is caught and printed.
					Intent i = context.getPackageManager().getLaunchIntentForPackage(appInfo.getPackageName()); // 启动目标应用intent

					context.startActivity(i);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onCancel() {

			}
		});
		dialog.show(activity.getSupportFragmentManager(), "startAppDialog");
	}

	private void showDownloadDialog() {
		downloadDialog = new ConfirmDialogFragment();
		downloadDialog.setTitle("温馨提示", 0);
		downloadDialog.setContent("是否下载此应用 ？", 0);
		downloadDialog.setLeftButton("确定", 0);
		downloadDialog.setRightButton("取消", 0);
		downloadDialog.setListener(new ConfirmDialogFragment.ConfirmListener() {

			@Override
			public void onRightClick() {
				downloadDialog = null;
			}

			@Override
			public void onLeftClick() {
				downloadDialog = null;
				try {
					if (appInfo.getUrl() != null && !appInfo.getUrl().startsWith("http://") && !appInfo.getUrl().startsWith("https://"))
						appInfo.setUrl("http://" + appInfo.getUrl());
					Uri uri = Uri.parse(appInfo.getUrl());

					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					context.startActivity(it);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onCancel() {

			}
		});
		downloadDialog.show(activity.getSupportFragmentManager(), "exitExamDialog");

	}

}
