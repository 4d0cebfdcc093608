// Stands in for the maker's in-house framework (not shipped with the app): the base class of the
// start screens, which sets up, runs the database upgrade and moves on after a delay.
package com.obdera.frame.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;

import com.obdera.frame.db.DatabaseUpgrade;
import com.obdera.frame.log.Logger;

/**
 * onCreate runs initData, initLayout, initViews, initListeners and loadData, then the upgrader set
 * during initData on a worker thread, and once both the upgrade and splashDelay are over it calls
 * launchCompleteDoNext, whose default is jumpToNext.
 */
public abstract class BaseSplashActivity extends FragmentActivity {

	/** Time in ms the start screen stays up; subclasses may set it before super.onCreate. */
	protected int splashDelay = 2000;
	protected Context context;

	private DatabaseUpgrade upgrader;
	private final Handler launchHandler = new Handler(Looper.getMainLooper());
	private final Runnable launchRunnable = new Runnable() {
		@Override
		public void run() {
			if (!isFinishing()) {
				launchCompleteDoNext();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		((BaseApplication) getApplication()).getActivityManager().addActivity(this);

		initData();
		initLayout();
		initViews();
		initListeners();
		loadData();
		startLaunch();
	}

	@Override
	protected void onDestroy() {
		launchHandler.removeCallbacks(launchRunnable);
		super.onDestroy();
	}

	private void startLaunch() {
		final long start = SystemClock.uptimeMillis();
		final DatabaseUpgrade task = upgrader;
		if (task == null) {
			launchHandler.postDelayed(launchRunnable, splashDelay);
			return;
		}
		new Thread("splash-upgrade") {
			@Override
			public void run() {
				try {
					task.execute();
				} catch (Exception e) {
					Logger.error("BaseSplashActivity", "database upgrade failed: " + e);
				}
				long left = splashDelay - (SystemClock.uptimeMillis() - start);
				launchHandler.postDelayed(launchRunnable, Math.max(0, left));
			}
		}.start();
	}

	/** The upgrade that runs once the screen is set up. */
	protected void setUpgrader(DatabaseUpgrade upgrader) {
		this.upgrader = upgrader;
	}

	protected void setStatusBarTranslucent(boolean translucent) {
		Window window = getWindow();
		if (translucent) {
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		} else {
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}

	protected void initData() {
	}

	protected void initLayout() {
	}

	protected void initViews() {
	}

	protected void initListeners() {
	}

	protected void loadData() {
	}

	/** Runs when the start screen is done; by default moves on to the next screen. */
	protected void launchCompleteDoNext() {
		jumpToNext();
	}

	/** Opens the next screen. */
	protected void jumpToNext() {
	}
}
