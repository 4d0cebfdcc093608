/*
 * Hosts the QR camera scanner from CaptureActivity with a blue header, an underlined link to
 * ScanHelpActivity and a back button. When the base class reports a decoded code through
 * handleDecode, the text goes as the "URI" extra to ScanLoadingActivity, which parses it. Both the
 * back button and a successful decode close this screen after a 500 ms delay rather than at once.
 */
package com.obdera.chinaacc.ebook.scan.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.frame.log.Logger;
import com.google.zxing.Result;
import com.qr.activity.CaptureActivity;

/**
 * 二维码扫描主界面
 *
 */
public class ScanMainActivity extends CaptureActivity {
	private TextView helpText;
	private ImageView backButton;
	private TextView titleView;
	private RelativeLayout headLayout;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, which must already have set the layout holding these view
		// ids; otherwise findViewById returns null and the header setup fails.
		initViews();
	}

	private void initViews() {

		helpText = (TextView) findViewById(R.id.scan_help_txt);
		// setFlags replaces all paint flags with the underline flag, so the next call turns
		// anti-aliasing back on.
		helpText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		helpText.getPaint().setAntiAlias(true);
		helpText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ScanMainActivity.this, ScanHelpActivity.class);
				startActivity(intent);
			}
		});
		titleView = (TextView) findViewById(R.id.head_title);
		backButton = (ImageView) findViewById(R.id.head_left_iv);
		headLayout = (RelativeLayout) findViewById(R.id.head_layout);
		setupHeader();
	}

	private void setupHeader() {
		Resources res = getResources();
		headLayout.setBackgroundColor(res.getColor(R.color.common_blue));
		titleView.setText("二维码");
		titleView.setTextColor(res.getColor(R.color.white));
		backButton.setBackgroundColor(getResources().getColor(R.color.transparent));
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						finish();
					}
				}, 500);

			}
		});
		backButton.setVisibility(View.VISIBLE);
		backButton.setImageResource(R.drawable.scan_title_left_back_selector);
	}

	@Override
	public void handleDecode(Result result, Bitmap barcode) {
		// A null result means nothing was decoded, so the scanner stays open.
		if (null != result) {
			Logger.log("ScanMainActivity", "扫描成功... " + result.getText());
			Intent intent = new Intent(this, ScanLoadingActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("URI", result.getText());
			intent.putExtras(bundle);
			startActivity(intent);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 500);

		}
	}

}
