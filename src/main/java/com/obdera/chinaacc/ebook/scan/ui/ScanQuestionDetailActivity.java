/*
 * Shows one scanned question in three stacked panes: the question analysis, a course list for the
 * question's knowledge points, and a FAQ pane. A tab bar chooses which pane is visible. The
 * question and scan content arrive as serializable intent extras, and initViews builds the panes
 * into one container. onCreate then shows pane 0 and loads the question into it. The course and
 * FAQ tabs each make their pane visible and ask that pane to load, using the question held by the
 * analysis view. A result for request code 1 refreshes both the course list and the FAQs.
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
import com.obdera.chinaacc.ebook.app.util.LoadingDialog;
import com.obdera.chinaacc.ebook.scan.model.ScanContent;
import com.obdera.chinaacc.ebook.scan.model.ScanPoint;
import com.obdera.chinaacc.ebook.scan.model.ScanQuestion;
import com.obdera.chinaacc.ebook.scan.view.QuestionAnalysisView;
import com.obdera.chinaacc.ebook.scan.view.ScanCourseListView;
import com.obdera.chinaacc.ebook.scan.view.ScanDetailTitleView;
import com.obdera.chinaacc.ebook.scan.view.ScanFaqView;

import java.util.List;

public class ScanQuestionDetailActivity extends AppBaseActivity implements
		ScanDetailTitleView.TabSelectListener {
	/**
	 * Index of the visible pane: 0 analysis, 1 courses, 2 FAQ; only switchTab writes it.
	 */
	private int currentTab;

	private ScanQuestion scanQuestion;

	ScanContent scanResult;
	private ScanDetailTitleView tabBar;
	private QuestionAnalysisView questionDetailView;
	private ScanCourseListView answerView;
	private ScanFaqView actionView;

	private ViewGroup tabContainer;
	private ViewGroup contentContainer;
	private TextView headTitle;
	private ImageView headLeftButton, headRightButton;
	private RelativeLayout headLayout;

	/**
	 * Set once submitAnswer has passed point ids to the course list; onActivityResult then reloads
	 * that list instead of building the request again.
	 */
	boolean answered = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both calls use headRightButton, contentContainer and questionDetailView, which only
		// initViews assigns, so initViews must have run before this point.
		switchTab(0);
		showQuestion();

	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_scan_detail);
	}

	@Override
	protected void initData() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			scanQuestion = (ScanQuestion) extras
					.getSerializable("scanQuestion");
			scanResult = (ScanContent) extras
					.getSerializable("scanResult");
		}
	}

	@Override
	protected void initViews() {
		tabContainer = (ViewGroup) findViewById(R.id.scan_detail_tab_container);
		contentContainer = (ViewGroup) findViewById(R.id.scan_detail_content_container);

		if (tabBar == null) {
			// 顶部tab切换条
			tabBar = new ScanDetailTitleView(this, 0);
			tabContainer.addView(tabBar.getView());
		}
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		// switchTab addresses the panes purely by child index 0, 1 and 2, so these three add
		// blocks must keep their order.
		if (questionDetailView == null) {
			// 题目详情View
			questionDetailView = new QuestionAnalysisView(this);
			contentContainer.addView(questionDetailView.getContentView(), lp);
		}

		if (answerView == null) {
			// 课程列表View
			answerView = new ScanCourseListView(this);
			contentContainer.addView(answerView.getView(), lp);
		}

		if (actionView == null) {
			// 答疑View
			actionView = new ScanFaqView(this);
			contentContainer.addView(actionView.getRootView(), lp);
		}

		headTitle = (TextView) findViewById(R.id.head_title);
		headLeftButton = (ImageView) findViewById(R.id.head_left_iv);
		headRightButton = (ImageView) findViewById(R.id.head_right_iv);
		headLayout = (RelativeLayout) findViewById(R.id.head_layout);

		setupHeader();
	}

	private void setupHeader() {
		Resources res = this.getResources();
		headLayout.setBackgroundColor(res.getColor(R.color.common_blue));
		headTitle.setText("题目详解");
		headTitle.setTextColor(res.getColor(R.color.white));

		headLeftButton
				.setImageResource(R.drawable.scan_title_left_back_selector);
		headLeftButton.setOnClickListener(this);
		headLeftButton.setVisibility(View.VISIBLE);

		headRightButton.setImageResource(R.drawable.scan_title_ask_btn_selector);
		headRightButton.setOnClickListener(this);
		headRightButton.setVisibility(View.VISIBLE);
	}

	@Override
	protected void initListeners() {
		tabBar.setTabListener(this);

	}

	/**
	 * 显示题目
	 */
	private void showQuestion() {
		questionDetailView.loadQuestion(scanQuestion, scanResult);
	}

	/**
	 * 按题目的知识点加载课程
	 */
	public void submitAnswer() {
		// Point ids are joined with commas and no trailing comma: ids 12, 7 and 30 give "12,7,30",
		// a single id gives "12", and a null or empty list gives "". If the analysis view holds no
		// question, nothing is loaded and answered stays false.
		StringBuffer pointSb = new StringBuffer();
		ScanQuestion question = questionDetailView.getQuestion();
		if (question != null) {
			List<ScanPoint> points = question.getPoints();
			if (points != null) {
				for (int i = 0; i < points.size(); i++) {
					pointSb.append(points.get(i).getPointId());
					if (i != points.size() - 1) {
						pointSb.append(",");
					}
				}
			}
			// The option becomes a string by concatenation, and when no scan content was passed
			// the title argument falls back to "0".
			answerView.loadCourses(pointSb.toString(), question.getOption()
					+ "", scanResult != null ? scanResult.getTitle() : "0");
			answered = true;
		}
	}

	/**
	 * 显示答疑
	 */
	private void showAnalysis() {
		actionView.setScanData(questionDetailView.getQuestion(), null,
				scanResult);
	}

	@Override
	public void onThreeTab() {
		onFaqTab();
	}

	@Override
	public void onAnalysisTab() {
		switchTab(0);
	}

	@Override
	public void onCourseTab() {
		// Without a question the tab switch itself is skipped, so the current pane stays visible;
		// onThreeTab takes this same path through onFaqTab.
		if (scanQuestion == null)
			return;
		switchTab(1);
		submitAnswer();
	}

	@Override
	public void onFaqTab() {
		if (scanQuestion == null)
			return;
		switchTab(2);
		showAnalysis();
	}

	private void switchTab(int tab) {
		// The header's right ask button is visible only on the FAQ pane, where a click on it goes
		// to the FAQ view. Any value other than 0, 1 or 2 changes nothing, not even currentTab.
		switch (tab) {
		case 0:
			currentTab = 0;
			headRightButton.setVisibility(View.GONE);
			contentContainer.getChildAt(0).setVisibility(View.VISIBLE);
			contentContainer.getChildAt(1).setVisibility(View.GONE);
			contentContainer.getChildAt(2).setVisibility(View.GONE);
			break;
		case 1:
			currentTab = 1;
			headRightButton.setVisibility(View.GONE);
			contentContainer.getChildAt(0).setVisibility(View.GONE);
			contentContainer.getChildAt(1).setVisibility(View.VISIBLE);
			contentContainer.getChildAt(2).setVisibility(View.GONE);
			break;
		case 2:
			currentTab = 2;
			headRightButton.setVisibility(View.VISIBLE);
			contentContainer.getChildAt(0).setVisibility(View.GONE);
			contentContainer.getChildAt(1).setVisibility(View.GONE);
			contentContainer.getChildAt(2).setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.head_left_iv:
			finish();
			break;
		case R.id.head_right_iv:
			actionView.onAskClicked();
			break;
		default:
			break;
		}
	}

	LoadingDialog loadingDialog6;

	// 显示正在加载对话框
	@Override
	public void showLoadingDialog(int messageId) {
		// The dialog is built once with the message id of the first call, and later calls reuse
		// it, so a different messageId then has no effect. isFinishing stops show from running
		// while the activity is closing.
		if (loadingDialog6 == null) {
			loadingDialog6 = new LoadingDialog(this, messageId,
					android.R.style.Theme_Translucent_NoTitleBar);
		}
		if (!isFinishing()) {
			loadingDialog6.show();
		}
	}

	// 对话框消失
	@Override
	public void dismissLoadingDialog() {
		if ((loadingDialog6 != null) && loadingDialog6.isShowing()) {
			loadingDialog6.dismiss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For request code 1, the course list is reloaded if it was already loaded and loaded for
		// the first time otherwise, and the FAQ list is reloaded in either case.
		switch (requestCode) {
		case 1:
			if (answered) {
				answerView.reload();
			} else {
				submitAnswer();
			}
			actionView.reloadFaqs();
			break;

		default:
			break;
		}
	}

}
