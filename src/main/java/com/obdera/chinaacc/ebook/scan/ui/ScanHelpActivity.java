/*
 * Shows a scan help screen with a free phone number read from a string resource, and dials it when
 * the call row is tapped. initData must run before initViews, because the phone label is built
 * from phoneNumber. A tap on the row goes through onClick to callPhone, which checks hasSimCard
 * first and falls back to toasts when no ready SIM is found or the call cannot start. The header
 * back button shares the same onClick and closes the screen.
 */
package com.obdera.chinaacc.ebook.scan.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;

public class ScanHelpActivity extends AppBaseActivity implements View.OnClickListener {

	private View callLayout;
	private TextView phoneText;
	private String phoneNumber;
	private View dividerLine;
	private ImageView backButton;
	private TextView titleView;
	private RelativeLayout headLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.callLay:
			callPhone();
			break;

		case R.id.head_left_iv:
			this.finish();
			break;
		}

	}

	private void callPhone() {

		if (!hasSimCard()) {
			Toast.makeText(ScanHelpActivity.this, "手机SIM卡不可用", Toast.LENGTH_SHORT).show();
		} else
			try {
				// ACTION_CALL dials at once. The catch covers the platform refusing it, for
				// example when the call permission is missing, and asks the user to dial by hand.
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(ScanHelpActivity.this, "启动自动拨号失败，请您手动拨打电话", Toast.LENGTH_SHORT).show();
			}
	}

	@Override
	protected void initLayout() {

		setContentView(R.layout.activity_scan_help);
	}

	@Override
	protected void initData() {
		int scanPhone = R.string.company_scan_phone;
		phoneNumber = getResources().getString(scanPhone);
	}

	@Override
	protected void initViews() {
		callLayout = (View) findViewById(R.id.callLay);
		dividerLine = (View) findViewById(R.id.diver_line);
		phoneText = (TextView) findViewById(R.id.tell_phone);
		// Built here, so phoneNumber must already be set by initData; if it were still null,
		// string concatenation would show the text "null".
		String phoneStr = "免费电话： " + phoneNumber;
		phoneText.setText(phoneStr);
		callLayout.setOnClickListener(this);
		// Recolors the divider as press feedback: ACTION_UP restores the normal color, and every
		// other action, including down, move and cancel, applies the highlight. Returning false
		// leaves the event unconsumed, so the click listener still fires.
		callLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					dividerLine.setBackgroundColor(getResources().getColor(R.color.callLay_nomal));
				} else {
					dividerLine.setBackgroundColor(getResources().getColor(R.color.callLay_highlight));
				}
				return false;
			}
		});

		titleView = (TextView) findViewById(R.id.head_title);
		backButton = (ImageView) findViewById(R.id.head_left_iv);
		headLayout = (RelativeLayout) findViewById(R.id.head_layout);

		setupHeader();
	}

	@Override
	protected void initListeners() {

	}

	@Override
	protected void loadData() {

	}

	@Override
	protected void release() {

	}

	private void setupHeader() {
		Resources res = getResources();
		headLayout.setBackgroundColor(res.getColor(R.color.common_blue));
		titleView.setText("扫描帮助");
		titleView.setTextColor(res.getColor(R.color.white));
		backButton.setImageResource(R.drawable.scan_title_left_back_selector);
		backButton.setOnClickListener(this);
		backButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns true only when the SIM state is exactly SIM_STATE_READY. Absent, locked or unknown
	 * states, and any exception from the telephony service, give false.
	 */
	public boolean hasSimCard() {
		boolean result = true;
		try {
			TelephonyManager mgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			int simState = mgr.getSimState();
			if (TelephonyManager.SIM_STATE_READY != simState) {
				result = false; // 没有SIM卡
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}

}
