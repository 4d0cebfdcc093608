/*
 * Hands a video element over to an external app, or offers to download that app when it isn't
 * installed. The constructor reads the target package name and download URL from AppConfig.
 * launch() looks the package up: a missing package opens a confirm dialog whose OK button views
 * the download URL. An installed package with versionCode 7 or higher, with the network up,
 * receives an activity intent carrying three strings from the video element. Any other case ends
 * in a toast. The dialog path casts the context to Activity and FragmentActivity, so it must be
 * one.
 */
package com.obdera.chinaacc.ebook.read.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.exam.ui.answercard.ConfirmDialogFragment;
import com.obdera.chinaacc.ebook.read.layout.VideoElement;
import com.obdera.chinaacc.ebook.view.animation.MessageDialog;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.NetworkUtil;

public class LaunchOtherApp {
	private Context context;
	private VideoElement bookInfo;
	private String packageName;
	private String downloadUrl;

	public LaunchOtherApp(Context context) {
		this.context = context;
		packageName = AppConfig.getOpenAppPackageName();
		downloadUrl= AppConfig.getOpenAppDownload();
	}

	/**
	 * bookInfo is kept in a field because startExtraActivity reads it later. A
	 * NameNotFoundException leaves packageInfo null, which leads to the install prompt.
	 */
	public void launch(VideoElement bookInfo) {
		this.bookInfo = bookInfo;
		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager()
					.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (packageInfo == null) {
			// 弹出安装对话框
			Logger.debug("LaunchOhterAppService", "packageInfo==null");
			promptInstall();
		} else {
			int versionCode = packageInfo.versionCode;
			Logger.debug("versionCode", "-----versionCode:   " + versionCode);
			if (versionCode >= 7) {// 版本号低于7时需先升级
				// The try covers both the network check and startActivity, so an intent that no
				// activity can handle ends in the short failure toast rather than an uncaught
				// exception.
				try {
					boolean isOnline = NetworkUtil.isNetworkAvailable(context);
					if (isOnline) {
						launchInstalledApp(context,packageName);
					} else {
						Toast.makeText(context, "连接网络失败，请检查是否已连接网络！",
								Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(context, "启动《示例课堂》应用失败！",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(context, "您安装的《示例课堂》应用版本过低，请先升级该应用！",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Delegates to startExtraActivity, whose intent is resolved by the action from
	 * AppConfig.getOpenAppAction().
	 */
	private void launchInstalledApp(Context context, String packageName) {
		    startExtraActivity(context);
		  }
	private void startExtraActivity(Context context) {

		// The order is the video tag's cwid, pointid and videoid (kept in videoUrl, videoPath and
		// videoTitle). It is sent as "extra_string_array", so the receiver reads them by position.
		String[] extra = new String[3];
		extra[0] = bookInfo.videoUrl;
		extra[1] = bookInfo.videoPath;
		extra[2] = bookInfo.videoTitle;

				Intent intent = new Intent(AppConfig.getOpenAppAction());
				intent.putExtra("extra_string_array", extra);
				context.startActivity(intent);
	}

	/**
	 * Only the left "确定" button acts: it opens downloadUrl with ACTION_VIEW and request code 1987.
	 * The right button and cancel do nothing but close the dialog.
	 */
	private void promptInstall() {
		ConfirmDialogFragment cdf = new ConfirmDialogFragment();
		cdf.setTitle("温馨提示", 0);
		cdf.setContent("您好，是否下载示例课堂听课?", 0);
		cdf.setLeftButton("确定", 0);
		cdf.setRightButton("取消", 0);
		cdf.setListener(new ConfirmDialogFragment.ConfirmListener() {

			@Override
			public void onRightClick() {
			}

			@Override
			public void onLeftClick() {
				Uri uri = Uri.parse(downloadUrl);

				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// The cast needs the context to be an Activity. Any exception is only logged, and
				// the finally block dismisses the MessageDialog instance either way.
				try {
					((Activity) context).startActivityForResult(intent, 1987);
				} catch (Exception e) {
					Logger.debug("LaunchOhterAppService", "launch app error...");
				} finally {
					MessageDialog.getInstance(context).dismiss();
				}
			}

			@Override
			public void onCancel() {

			}

		});
		cdf.show(((FragmentActivity)context).getSupportFragmentManager(), "showInstallAppAlert");
	}

}
