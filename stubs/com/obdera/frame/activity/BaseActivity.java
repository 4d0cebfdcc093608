// Stands in for the maker's in-house framework (not shipped with the app): the base class of the
// app's screens, with the fields subclasses use and the set-up hooks run in onCreate.
package com.obdera.frame.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * Sets the shared fields, puts the screen on the application's activity list and then runs the
 * hooks in this order, all inside onCreate: readIntentData, initData, initLayout, initViews,
 * initHandler, initListeners, initImageLoader, loadData, afterInit. onStart calls onSyncStart;
 * onDestroy calls release.
 */
public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener {

	protected Context context;
	protected Activity activity;
	protected BaseActivity baseActivity;
	protected Activity currentActivity;
	protected Handler handler;
	protected String TAG;
	protected String tag;
	protected String logTag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		activity = this;
		baseActivity = this;
		currentActivity = this;
		handler = new Handler();
		TAG = getClass().getSimpleName();
		tag = TAG;
		logTag = TAG;
		((BaseApplication) getApplication()).getActivityManager().addActivity(this);

		readIntentData();
		initData();
		initLayout();
		initViews();
		initHandler();
		initListeners();
		initImageLoader();
		loadData();
		afterInit();
	}

	@Override
	protected void onStart() {
		super.onStart();
		onSyncStart();
	}

	@Override
	protected void onDestroy() {
		release();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
	}

	/** Reads the extras of the starting intent. */
	protected void readIntentData() {
	}

	/** Prepares the screen's data before its views exist. */
	protected void initData() {
	}

	/** Sets the content view. */
	protected void initLayout() {
	}

	/** Looks up and sets up the views. */
	protected void initViews() {
	}

	/** Creates the screen's message handler. */
	protected void initHandler() {
	}

	/** Wires the listeners. */
	protected void initListeners() {
	}

	/** Sets up image loading options. */
	protected void initImageLoader() {
	}

	/** Starts loading the screen's content. */
	protected void loadData() {
	}

	/** Runs last in onCreate. */
	protected void afterInit() {
	}

	/** Runs each time the screen is started. */
	protected void onSyncStart() {
	}

	/** Refreshes the screen's content. */
	protected void onRefresh() {
	}

	/** Frees what the screen holds; runs in onDestroy. */
	protected void release() {
	}
}
