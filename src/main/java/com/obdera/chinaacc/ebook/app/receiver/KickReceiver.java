/*
 * Shows a blocking message when the app receives a kick broadcast for its own package while a user
 * is logged in and the app is showing. The message comes from the broadcast's "WatchDog_message"
 * extra. Confirming the message logs the user out through AppUtils and closes the dialog, which
 * cannot be dismissed in any other way.
 */
package com.obdera.chinaacc.ebook.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.chinaacc.ebook.view.animation.AnimationType;
import com.obdera.chinaacc.ebook.view.animation.MessageDialog;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.util.StringUtil;

/**
 * 踢出用户广播
 *
 */
public class KickReceiver extends BroadcastReceiver {


    @Override
	public void onReceive(final Context context, Intent intent) {
		String pkgName = intent.getStringExtra("pakagename");
		String currentPkgName = BaseApplication.instance.getPackageName();
		// Four things must all hold: the "pakagename" extra equals this app's package, a user id
		// is present, and either AppBaseActivity or MainActivity reports being in front.
		// Broadcasts meant for other packages, or arriving while logged out or in the background,
		// are ignored.
		boolean isTrue = currentPkgName.equals(pkgName)
				&& !TextUtils.isEmpty(PageExtra.getUserId()) && (AppBaseActivity.isForeground || MainActivity.resumed);
        if (isTrue && "android.intent.action.BRAOADCAST_ACTION_KICK".equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            String msg = extras.getString("WatchDog_message");
            // A missing or empty message shows nothing and leaves the user logged in.
            if (!StringUtil.isEmpty(msg)) {
                // The dialog cannot be closed by an outside touch or by dismissal, so the single
                // "确定" button is the only exit, and it always logs the user out first.
                MessageDialog actDia = MessageDialog.getInstance(context).setBackgroundRes(R.drawable.dialog_bg).setTitleText("梦想成真").setTitleColor("#000000").setMessage(msg)
                        .setMessageColor("#000000").setIcon(context.getResources().getDrawable(R.drawable.notify_dialog)).setOutsideTouchCancel(false).setAnimDuration(500).setDismissable(false)
                        .setAnimType(AnimationType.SlideBottom).setButton3Text("确定").setSingleButton(true).setButton3Listener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                AppUtils.logout(context);
                                MessageDialog.getInstance(context).dismiss();
                            }

                        });

                // The receiver's context has no activity window, so the dialog uses a window type
                // not bound to an activity. From KitKat on that type is TYPE_TOAST; earlier
                // versions use TYPE_SYSTEM_ALERT.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    actDia.getWindow().setType((WindowManager.LayoutParams.TYPE_TOAST));
                } else {
                    actDia.getWindow().setType((WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));
                }
                actDia.show();
            }
        }

    }

}
