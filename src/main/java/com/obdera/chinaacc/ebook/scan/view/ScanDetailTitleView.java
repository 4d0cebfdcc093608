/*
 * Builds the tab bar for a scan detail screen from a layout. It keeps the selected state of its
 * buttons and reports taps through TabSelectListener. The mode given to the constructor decides
 * which buttons are visible and how they are labelled. A tap selects one button, clears the others
 * and then calls the matching listener method, if a listener is set.
 */
package com.obdera.chinaacc.ebook.scan.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.obdera.chinaacc.ebook.R;

public class ScanDetailTitleView implements View.OnClickListener {

	private Button analysisBtn, courseBtn, faqBtn, threeTabBtn;
	private TabSelectListener tabListener;
	private View rootView;

	public View getView() {
		return rootView;
	}


	private Context context;
	/**
	 * Mode 1 relabels the faq button. Any other value hides it.
	 */
	private int mode = 0;

	public ScanDetailTitleView(Context context,int mode) {
		super();
		this.context = context;
		this.mode = mode;
		initTabs();
		bindClicks();
	}

	// 初始化控件
	private void initTabs() {
		rootView = LayoutInflater.from(context).inflate(
				R.layout.view_scan_detail_title, null);
		analysisBtn = (Button) rootView.findViewById(R.id.analysisBtn);
		courseBtn = (Button) rootView.findViewById(R.id.courseBtn);
		faqBtn = (Button) rootView.findViewById(R.id.faqBtn);
		threeTabBtn = (Button) rootView.findViewById(R.id.three_tab);
		// In mode 1 the faq button is labelled as the ebook tab and three_tab ends up hidden. In
		// other modes only the faq button is hidden.
		if(mode==1){  
			threeTabBtn.setVisibility(View.VISIBLE);
			threeTabBtn.setText("答疑");
			faqBtn.setText("电子书");
			threeTabBtn.setVisibility(View.GONE);
		}else{
			faqBtn.setVisibility(View.GONE);
		}
		// The analysis tab starts selected, but no listener call is made for this initial state.
		analysisBtn.setSelected(true);
	}

	// 绑定事件监听器
	private void bindClicks() {
		analysisBtn.setOnClickListener(this);
		courseBtn.setOnClickListener(this);
		faqBtn.setOnClickListener(this);
		threeTabBtn.setOnClickListener(this);
	}

	/**
	 * Without a listener, taps still change which button is selected but nothing is notified.
	 */
	public void setTabListener(TabSelectListener tabListener) {
		this.tabListener = tabListener;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.analysisBtn:
			analysisBtn.setSelected(true);
			courseBtn.setSelected(false);
			faqBtn.setSelected(false);
			threeTabBtn.setSelected(false);
			if (tabListener != null) {
				tabListener.onAnalysisTab();
			}
			break;
		case R.id.courseBtn:
			analysisBtn.setSelected(false);
			courseBtn.setSelected(true);
			faqBtn.setSelected(false);
			threeTabBtn.setSelected(false);
			if (tabListener != null) {
				tabListener.onCourseTab();
			}
			break;
		case R.id.three_tab:
			analysisBtn.setSelected(false);
			courseBtn.setSelected(false);
			faqBtn.setSelected(false);
			threeTabBtn.setSelected(true);
			if (tabListener != null) {
				tabListener.onThreeTab();
			}
			break;
		case R.id.faqBtn:
			// In mode 0 this branch leaves threeTabBtn's selected state unchanged. In mode 1 it
			// clears it along with the other buttons.
			if(this.mode==0){
				analysisBtn.setSelected(false);
				courseBtn.setSelected(false);
				faqBtn.setSelected(true);
			}else{
				analysisBtn.setSelected(false);
				courseBtn.setSelected(false);
				threeTabBtn.setSelected(false);
				faqBtn.setSelected(true);
			}
			 
			if (tabListener != null) {
				tabListener.onFaqTab();
			}
			break;
		}
	}

	// 监听tab
	public interface TabSelectListener {

		void onAnalysisTab();

		void onCourseTab();

		void onThreeTab();

		void onFaqTab();
	}

}
