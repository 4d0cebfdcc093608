/*
 * Shows the search result for one knowledge point, with a title set in code and a left title
 * button that closes the screen. readIntentData pulls the serialized ScanResult and the point name
 * out of the intent's extras, and initViews chooses a result view from the result's total. It then
 * adds that view's content, filling the container. A total of 1 gives the SearchPointResultView
 * list and a total of 2 gives NoResultView. Any other total adds nothing, so the container stays
 * empty.
 */
package com.obdera.chinaacc.ebook.scan.ui;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;
import com.obdera.chinaacc.ebook.scan.model.ScanResult;
import com.obdera.chinaacc.ebook.scan.view.NoResultView;
import com.obdera.chinaacc.ebook.scan.view.SearchPointResultView;

public class SearchPointResultActivity extends AppBaseActivity {

	private TextView titleView;
	private ImageView leftButton;
	private LinearLayout resultContainer;
	private SearchPointResultView pointListView;
	private NoResultView pointDetailView;
	private ScanResult searchPointResult;
	private String pointName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_search_point_result);
	}

	@Override
	protected void readIntentData() {
		Bundle data = getIntent().getExtras();
		// getExtras returns null when the intent has no extras, so the launching code must supply
		// both keys. A missing "searchPointResult" leaves this field null, and initViews then
		// fails when it calls getTotal.
		searchPointResult = (ScanResult) data.getSerializable("searchPointResult");
		pointName=data.getString("searchPointName");
	}

	@Override
	protected void initViews() {

		titleView = (TextView) findViewById(R.id.search_title_mid);
		leftButton = (ImageView) findViewById(R.id.search_title_left);
		initTitleBar();
		resultContainer = (LinearLayout) findViewById(R.id.search_point_result_container);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		// Relies on readIntentData having already set searchPointResult.
		if (searchPointResult.getTotal() == 1) {
			// Each branch builds its view only once, the first time it is needed, and reuses that
			// instance afterwards.
			if (pointListView == null) {
				pointListView = new SearchPointResultView(this, searchPointResult,pointName);
			}
			resultContainer.addView(pointListView.getContentView(), params);
		} else if (searchPointResult.getTotal() == 2) {
			if (pointDetailView == null) {
				pointDetailView = new NoResultView(this, searchPointResult);
			}
			resultContainer.addView(pointDetailView.getContentView(), params);
		}

	}

	@Override
	protected void initData() {

	}

	@Override
	protected void initListeners() {
	}

	@Override
	protected void afterInit() {

	}



	@SuppressLint("NewApi")
	private void initTitleBar() {
		Resources res = getResources();
		titleView.setText("\u60A8\u53EF\u80FD\u5173\u6CE8\u7684\u77E5\u8BC6\u70B9");
		titleView.setTextColor(res.getColor(R.color.black));

		// The activity itself is the click listener, so taps on the left button reach onClick
		// below, which calls finish for that id.
		leftButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// The base class gets the click first, and only then does the id switch run.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.search_title_left:
			finish();
			break;
		default:
			break;
		}
	}

}
