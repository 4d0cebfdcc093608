/*
 * Shows a knowledge point in four panels under a tab bar: the point itself, its course list, its
 * FAQ view and recommended books. The ScanPoint and the optional ScanContent come from Intent
 * extras in initData. initViews adds the four panels to contentContainer in a fixed order, and
 * switchTab toggles them by child index, so every tab case depends on that order. Panels other
 * than the point view load when their tab is chosen, and an activity result with request code 1
 * refreshes the course list and FAQs. The right header button sends ask actions to the FAQ view
 * and is shown only on that panel's tab.
 */
package com.obdera.chinaacc.ebook.scan.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;
import com.obdera.chinaacc.ebook.app.util.EventTracker;
import com.obdera.chinaacc.ebook.app.util.LoadingDialog;
import com.obdera.chinaacc.ebook.scan.model.ScanContent;
import com.obdera.chinaacc.ebook.scan.model.ScanPoint;
import com.obdera.chinaacc.ebook.scan.view.RecommendBooksView;
import com.obdera.chinaacc.ebook.scan.view.ScanCourseListView;
import com.obdera.chinaacc.ebook.scan.view.ScanDetailTitleView;
import com.obdera.chinaacc.ebook.scan.view.ScanFaqView;
import com.obdera.chinaacc.ebook.scan.view.ScanPointView;

/**
 *　功能：知识点详情
 */
public class ScanPointDetailActivity extends AppBaseActivity implements ScanDetailTitleView.TabSelectListener {
	private ScanDetailTitleView tabBar;
	private ScanPointView pointInfoView;
	private ScanCourseListView questionView;
	private ScanFaqView askView;
	private RecommendBooksView exerciseView;

	private ScanPoint scanPoint;
	/**
	 * May stay null when the launcher passed no result; loadQuestions then sends "0" in place of
	 * its title.
	 */
	ScanContent scanResult;
	private ImageView backButton;
	private TextView titleView;
	private ImageView askButton;
	private RelativeLayout headLayout;
	private ViewGroup tabContainer;

	private ViewGroup contentContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// switchTab and loadPointInfo use contentContainer, askButton and pointInfoView, which
		// only initViews assigns. They therefore rely on those hooks having run before this point.
		super.onCreate(savedInstanceState);
		switchTab(0);
		loadPointInfo();
	}

	@Override
	protected void initLayout() {
		this.setContentView(R.layout.activity_scan_detail);
	}

	@Override
	protected void initData() {
		Bundle bundle = getIntent().getExtras();
		if (null != bundle) {
			scanPoint = (ScanPoint) bundle.getSerializable("scanPoint");
			scanResult = (ScanContent) bundle.getSerializable("scanResult");
		}
	}

	@Override
	protected void initViews() {
		tabContainer = (ViewGroup) findViewById(R.id.scan_detail_tab_container);
		contentContainer = (ViewGroup) findViewById(R.id.scan_detail_content_container);
		// The null checks keep a repeated initViews from adding panels twice, which would shift
		// the child indexes that switchTab uses.
		if (tabBar == null) {
			tabBar = new ScanDetailTitleView(this, 1);
			tabContainer.addView(tabBar.getView());
		}
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Panels are added in this order: child 0 is the point view, 1 the course list, 2 the FAQ
		// view and 3 the recommended books. switchTab addresses them only by these positions.
		if (pointInfoView == null) {
			pointInfoView = new ScanPointView(this);
			contentContainer.addView(pointInfoView.getRootView(), layoutParams);
		}
		if (questionView == null) {
			questionView = new ScanCourseListView(this);
			contentContainer.addView(questionView.getView(), layoutParams);
		}
		if (askView == null) {
			askView = new ScanFaqView(this);
			contentContainer.addView(askView.getRootView(), layoutParams);
		}
		if (exerciseView == null) {
			exerciseView = new RecommendBooksView(this);
			contentContainer.addView(exerciseView.getView(), layoutParams);
		}
		titleView = (TextView) findViewById(R.id.head_title);
		backButton = (ImageView) findViewById(R.id.head_left_iv);
		askButton = (ImageView) findViewById(R.id.head_right_iv);
		// Hidden here and made visible again in setupHeader; switchTab(0) in onCreate then hides
		// it for the first tab.
		askButton.setVisibility(View.GONE);
		headLayout = (RelativeLayout) findViewById(R.id.head_layout);
		setupHeader();
	}

	private void setupHeader() {
		Resources res = getResources();
		headLayout.setBackgroundColor(res.getColor(R.color.common_blue));
		titleView.setText("知识点详解");
		titleView.setTextColor(res.getColor(R.color.white));
		backButton.setImageResource(R.drawable.scan_title_left_back_selector);
		backButton.setOnClickListener(this);
		backButton.setVisibility(View.VISIBLE);
		askButton.setImageResource(R.drawable.scan_title_ask_btn_selector);
		askButton.setOnClickListener(this);
		askButton.setVisibility(View.VISIBLE);
	}

	@Override
	protected void initListeners() {
		tabBar.setTabListener(this);
	}

	private void loadPointInfo() {
		pointInfoView.setPoint(scanPoint);
	}

	boolean questionsLoaded = false;

	/**
	 * Passes the point id as both first arguments and the scan title, or "0", as the third. It
	 * runs on every visit to the course tab, not only the first. questionsLoaded records that at
	 * least one load happened, so onActivityResult can reload instead.
	 */
	private void loadQuestions() {
		if (scanResult == null) {
			questionView.loadCourses(scanPoint.getPointId() + "", scanPoint.getPointId() + "", "0");
		} else {
			questionView.loadCourses(scanPoint.getPointId() + "", scanPoint.getPointId() + "", scanResult.getTitle());
		}

		questionsLoaded = true;
	}

	private void loadAskView() {
		askView.setScanData(null, scanPoint, scanResult);
	}

	@Override
	public void onAnalysisTab() {
		switchTab(0);
	}

	@Override
	public void onCourseTab() {
		switchTab(1);
		loadQuestions();
	}

	/**
	 * Shows child 3, the recommended books, and filters them using the point id as a keyword.
	 */
	@Override
	public void onFaqTab() {
		switchTab(3);
		exerciseView.setKeyword("" + scanPoint.getPointId());
	}

	@Override
	public void onThreeTab() {
		// Without a point the FAQ panel has nothing to work with, so the tab does nothing and the
		// previous panel stays shown.
		if (scanPoint != null) {
			switchTab(2);
			loadAskView();
		}
	}

	private int currentTab;

	/**
	 * Each case logs its own tracker event, shows the chosen panel and hides the rest. Tab 0 also
	 * keeps child 3 visible, so the point view and the recommended books appear together. The ask
	 * button is visible only on tab 2, and an index outside 0 to 3 changes nothing.
	 */
	private void switchTab(int index) {
		switch (index) {
		case 0:
			EventTracker.trackZsdJx(context);

			currentTab = 0;
			askButton.setVisibility(View.GONE);
			contentContainer.getChildAt(0).setVisibility(View.VISIBLE);
			contentContainer.getChildAt(1).setVisibility(View.GONE);
			contentContainer.getChildAt(2).setVisibility(View.GONE);
			contentContainer.getChildAt(3).setVisibility(View.VISIBLE);
			break;
		case 1:
			EventTracker.trackZsdKc(context);
			currentTab = 1;
			askButton.setVisibility(View.GONE);
			contentContainer.getChildAt(0).setVisibility(View.GONE);
			contentContainer.getChildAt(1).setVisibility(View.VISIBLE);
			contentContainer.getChildAt(2).setVisibility(View.GONE);
			contentContainer.getChildAt(3).setVisibility(View.GONE);
			break;
		case 2:
			EventTracker.trackZsdDy(context);

			currentTab = 2;
			askButton.setVisibility(View.VISIBLE);
			contentContainer.getChildAt(0).setVisibility(View.GONE);
			contentContainer.getChildAt(1).setVisibility(View.GONE);
			contentContainer.getChildAt(2).setVisibility(View.VISIBLE);
			contentContainer.getChildAt(3).setVisibility(View.GONE);
			break;
		case 3:
			EventTracker.trackZsdDzs(context);

			currentTab = 3;
			askButton.setVisibility(View.GONE);
			contentContainer.getChildAt(0).setVisibility(View.GONE);
			contentContainer.getChildAt(1).setVisibility(View.GONE);
			contentContainer.getChildAt(2).setVisibility(View.GONE);
			contentContainer.getChildAt(3).setVisibility(View.VISIBLE);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.head_left_iv:
			this.finish();
			break;
		case R.id.head_right_iv:
			askView.onAskClicked();
			break;
		}
	}

	LoadingDialog loadingDialog5;

	@Override
	public void showLoadingDialog(int type) {
		// The dialog is created only once, so the type passed on the first call stays in use for
		// all later calls.
		if (loadingDialog5 == null) {
			loadingDialog5 = new LoadingDialog(this, type, android.R.style.Theme_Translucent_NoTitleBar);
		}
		// Skipped while finishing, since showing a dialog on a closing window can fail.
		if (!this.isFinishing()) {
			loadingDialog5.show();
		}
	}

	@Override
	public void dismissLoadingDialog() {
		if (loadingDialog5 != null && loadingDialog5.isShowing()) {
			loadingDialog5.dismiss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 reloads the course list, or loads it for the first time if its tab was
		// never opened, and always refreshes the FAQs.
		switch (requestCode) {
		case 1:
			if (questionsLoaded) {
				questionView.reload();
			} else {
				loadQuestions();
			}
			askView.reloadFaqs();
			break;
		}
	}

}
