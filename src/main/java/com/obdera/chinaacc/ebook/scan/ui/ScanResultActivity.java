/*
 * Shows the outcome of a scan: either a data view filled with the scan content or an empty-result
 * view, chosen by the hasData extra. initData reads the extras, and initViews builds both views
 * into their containers and shows only the matching one. setHeader picks the title by the same
 * flag, and loadData fills the data view only when there is data.
 */
package com.obdera.chinaacc.ebook.scan.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;
import com.obdera.chinaacc.ebook.scan.model.ScanContent;
import com.obdera.chinaacc.ebook.scan.view.NoDataView;
import com.obdera.chinaacc.ebook.scan.view.ScanDataView;

public class ScanResultActivity extends AppBaseActivity {
	/**
	 * 有数据视图
	 */
	private ScanDataView dataView;
	/**
	 * 无数据视图
	 */
	private NoDataView emptyView;
	/**
	 * 无数据视图容器
	 */
	private ViewGroup noDataContainer;
	/**
	 * 有数据视图容器
	 */
	private ViewGroup dataContainer;
	/**
	 * 是否有数据
	 */
	private boolean hasData = false;
	/**
	 * 扫描结果
	 */
	private ScanContent scanResult;

	private TextView headTitle;
	private ImageView headLeftButton;
	private RelativeLayout headLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initLayout() {
		super.initLayout();
		setContentView(R.layout.activity_scan_result);
	}

	@Override
	protected void initData() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// With no extras at all, hasData stays false and scanResult stays null, so the empty
			// view is shown and showData is never called.
			hasData = bundle.getBoolean("hasData", false);
			scanResult = (ScanContent) bundle
					.getSerializable("scanResult");
		}
	}

	@Override
	protected void initViews() {
		super.initViews();
		noDataContainer = (ViewGroup) findViewById(R.id.scan_no_data_container);
		dataContainer = (ViewGroup) findViewById(R.id.scan_data_container);
		// Both views are created whatever hasData is; only the container visibility set below
		// decides which one the user sees.
		if (emptyView == null) {
			emptyView = new NoDataView(this);
			noDataContainer.addView(emptyView.getRootView());
		}
		noDataContainer.setVisibility(View.GONE);
		if (dataView == null) {
			dataView = new ScanDataView(this);
			dataContainer.addView(dataView.getContentView());
		}
		if (hasData) {
			noDataContainer.setVisibility(View.GONE);
			dataContainer.setVisibility(View.VISIBLE);
		} else {
			noDataContainer.setVisibility(View.VISIBLE);
			dataContainer.setVisibility(View.GONE);
		}

		headTitle = (TextView) findViewById(R.id.head_title);
		headLeftButton = (ImageView) findViewById(R.id.head_left_iv);
		headLayout = (RelativeLayout) findViewById(R.id.head_layout);
		setHeader(hasData);
	}

	private void setHeader(boolean hasData) {
		Resources res = this.getResources();
		headLayout.setBackgroundColor(res.getColor(R.color.common_blue));

		if (hasData) {
			headTitle.setText("扫描识别");
		} else {
			headTitle.setText("查询结果");
		}

		headTitle.setTextColor(res.getColor(R.color.white));

		headLeftButton
				.setImageResource(R.drawable.scan_title_left_back_selector);
		headLeftButton.setOnClickListener(this);
		headLeftButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		// Only the back button is matched here; every other id is ignored.
		switch (v.getId()) {
		case R.id.head_left_iv:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void loadData() {
		super.loadData();
		loadResult();
	}

	private void loadResult() {
		// scanResult can still be null with hasData true if the serializable extra was absent.
		if (hasData) {
			dataView.showData(scanResult);
		}
	}
}
