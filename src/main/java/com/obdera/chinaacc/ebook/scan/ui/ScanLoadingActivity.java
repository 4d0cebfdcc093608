/*
 * Bridges a decoded QR text to its result screen. It spins a loading circle, parses the "URI"
 * extra into a scan code and numeric id stored in the static PageExtra, and for a valid id asks
 * ScanResultRequest for the content. Text that does not fit the code-and-id form goes to the
 * system as a view intent instead, with the id set to -1 so no request is made. The reply arrives
 * through resultListener, which schedules ScanResultActivity and then closes this screen. onCreate
 * fixes the order: parsing must finish before requestScanResult reads PageExtra.
 */
package com.obdera.chinaacc.ebook.scan.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.scan.callback.ScanCallback;
import com.obdera.chinaacc.ebook.scan.model.ScanContent;
import com.obdera.chinaacc.ebook.scan.request.ScanResultRequest;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;

/**
 * 二维码扫描后的跳转
 *
 */
public class ScanLoadingActivity extends AppBaseActivity {
	private ImageView loadingCircle;
	private String scanUri;
	private ScanContent scanResult;
	private ScanResultRequest scanRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_scan_loading);

		loadingCircle = (ImageView) findViewById(R.id.loading_circle);
		startLoadingAnimation();
		handleScanUri();
		requestScanResult();
	}

	private void startLoadingAnimation() {
		Animation rotate = AnimationUtils.loadAnimation(ScanLoadingActivity.this, R.anim.rotate_loading_circle);
		rotate.setInterpolator(new LinearInterpolator());
		if (rotate != null) {
			loadingCircle.startAnimation(rotate);
		}
	}

	/**
	 * 解析扫描的二维码uri
	 */
	private void handleScanUri() {
		Bundle bundle = getIntent().getExtras();
		if (null != bundle) {
			scanUri = bundle.getString("URI");
		}
		Logger.log("", "scanUri " + scanUri);
		if (StringUtil.isEmpty(scanUri)) {
			Toast.makeText(ScanLoadingActivity.this, "扫描内容为空", Toast.LENGTH_SHORT).show();
			this.finish();
		} else if (scanUri != null) {
			// Expects exactly one '=' followed by "code_id". For "p=ab_12", the first split gives
			// ["p", "ab_12"] and the second gives ["ab", "12"], so the code becomes "ab" and the
			// id 12. Text with no '=', with two '=', or with a value like "a_b_12" falls back to
			// opening it as a plain URI.
			String[] scanUriArray = scanUri.split("=");
			if (scanUriArray != null && scanUriArray.length == 2) {
				String[] keyAndValue = scanUriArray[1].split("_");
				if (keyAndValue != null && keyAndValue.length == 2 && isInteger(keyAndValue[1])) {
					PageExtra.setScanCode(keyAndValue[0]);
					PageExtra.setScanId(Integer.valueOf(keyAndValue[1]));
				} else {
					PageExtra.setScanCode(String.valueOf("-1"));
					PageExtra.setScanId(-1);
					Uri uri = Uri.parse(scanUri);
					// Any failure to start a viewer, such as no app for the scheme, is swallowed,
					// and the screen closes either way.
					try {
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(it);
					} catch (Exception e) {

					}
					this.finish();
				}
			} else {
				PageExtra.setScanCode(String.valueOf("-1"));
				PageExtra.setScanId(-1);
				Uri uri = Uri.parse(scanUri);
				try {
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
				} catch (Exception e) {

				}
				this.finish();
			}
		} else {
			PageExtra.setScanCode(String.valueOf("-1"));
			PageExtra.setScanId(-1);
			Uri uri = Uri.parse(scanUri);
			try {
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			} catch (Exception e) {

			}
			this.finish();
		}
	}

	/**
	 * Returns true when Integer.valueOf accepts the text. Letters, an empty string or a value
	 * beyond int range such as "99999999999" give false, which keeps the later valueOf in
	 * handleScanUri from throwing.
	 */
	private static boolean isInteger(String value) {
		try {
			Integer.valueOf(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * 请求扫描结果数据
	 */
	private void requestScanResult() {
		// -1 marks a scan that was opened as a plain URI, so nothing is requested for it.
		if (PageExtra.getScanId() != -1) {
			if (NetworkUtil.isConnected(this)) {
				if (scanRequest == null) {
					scanRequest = new ScanResultRequest(resultListener);
				}
				scanRequest.requestScanResult();
			} else {
				AppUtils.showToast(this, R.drawable.tips_warning, R.string.please_online_fault);
			}
		}

	}

	/**
	 * 控制显示扫描结果
	 */
	private void showResultAndFinish(final boolean hasData) {
		// The result screen opens after 1000 ms and this one closes after 1500 ms. The loading
		// circle therefore stays visible during the switch, and the result screen is already
		// starting when finish runs.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(context, ScanResultActivity.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("hasData", hasData);
				bundle.putSerializable("scanResult", scanResult);
				intent.putExtras(bundle);
				startActivity(intent);

			}
		}, 1000);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 1500);
	}

	/**
	 * 异步回调
	 */
	private ScanCallback resultListener = new ScanCallback() {
		@Override
		public void onMessage(Message msg) {
			// Code 0 carries the ScanContent in obj. Codes -1 and -2 both open the result screen
			// with hasData false and scanResult left as it was. Other codes are ignored, leaving
			// the loading screen open.
			switch (msg.what) {
			case 0:
				scanResult = (ScanContent) msg.obj;
				showResultAndFinish(true);
				break;
			case -1:
				showResultAndFinish(false);
				break;
			case -2:
				showResultAndFinish(false);
				break;
			}
		}
	};
}
