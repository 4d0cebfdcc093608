/*
 * Responds to network-change broadcasts by restarting the WatchDog when a logged-in user has a
 * connection. Wi-Fi and mobile are both checked, and either one being connected counts.
 */
package com.obdera.chinaacc.ebook.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.ModelApplication;
import com.obdera.frame.analysis.WatchDog;
import com.obdera.frame.log.Logger;

/**
 * 网络状态改变 广播接收者
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

	private static final String logTag = ConnectionChangeReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.log(logTag, "网络状态改变");
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The connection starts from the Wi-Fi state alone.
		boolean isConnected = NetworkInfo.State.CONNECTED == connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() ? true : false;
				NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				// A connected mobile network forces true. A missing or disconnected mobile network
				// leaves the Wi-Fi result unchanged.
				isConnected = (mobileInfo == null || NetworkInfo.State.CONNECTED != mobileInfo.getState()) ? isConnected : true;
				if (PageExtra.isLoggedIn() && isConnected) {
					WatchDog dog = ModelApplication.getInstance().getWatchDog();
					// The interval is set before start, using 120 * 1000 = 120000.
					dog.setInterval(120 * 1000);
					dog.start();
					Logger.log(logTag, "网络改变广播接受者 开启 watchdog");
				}
	}

}
