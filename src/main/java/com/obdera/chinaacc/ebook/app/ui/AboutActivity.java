/*
 * Shows the About screen: a title, the app's version name, text read from the about.txt asset, a
 * row that dials the configured phone number, and a logo that turns on a hidden setting when
 * tapped six times within one second. The setup hooks (initLayout, initData, initViews,
 * initListeners and loadData) fill the fields used later. onClick sends back taps, dial taps and
 * logo taps to their handlers, then passes every click on to the superclass.
 */
package com.obdera.chinaacc.ebook.app.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.frame.widget.ToastUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 关于我们
 *
 */

@SuppressWarnings("unused")
public class AboutActivity extends AppBaseActivity {
	private AboutActivity activity;
	private ImageView backButton; // 返回
	private TextView titleText; // 标题
	private TextView versionText;
	private TextView aboutText;// 关于内容
	private String phoneNumber;
	private ImageView logoView;
	private View callCompanyView;
	/**
	 * Uptimes of the last six logo taps, oldest first. The array starts as zeros, so the trigger
	 * cannot fire until six real taps have been recorded.
	 */
	long[] timeCounts = new long[6];

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_left:// 返回
			this.finish();
			// The animation pair has to be set right after finish() so that it applies to this
			// exit.
			activity.overridePendingTransition(R.anim.activity_anim,
					R.anim.activity_right_in);
			break;
		case R.id.ll_call_company:// 拨打电话
			callCompany();
			break;
		// Shifts the window left, stores the current tap last, and fires when the oldest of the
		// six is at most 1000 ms old. For example, taps at 5000, 5150, 5300, 5450, 5600 and 5750
		// give 5750 − 5000 = 750, so proxy play is switched off.
		case R.id.iv_logo:
			// 一秒内连续点击六次开启隐藏功能
			System.arraycopy(timeCounts, 1, timeCounts, 0, timeCounts.length -1);
			timeCounts[timeCounts.length -1 ] = SystemClock.uptimeMillis();
			if(SystemClock.uptimeMillis() - timeCounts[0] <= 1000){
				ToastUtil.showToast(this, "已开启隐藏功能");
				AppPreferences.getInstance();
				AppPreferences.setProxyPlay(false);
			}
			break;
		default:
			break;
		}
		super.onClick(v);
	}

	/**
	 * 拨打电话
	 */
	private void callCompany() {
		boolean isSimReady = AppUtils.isSimReady(context);
		if (!isSimReady) {
			Toast.makeText(this, "手机SIM卡不可用", Toast.LENGTH_SHORT).show();
		} else {
			// Any failure to start the dialer, such as a missing call permission or no app that
			// handles ACTION_CALL, is shown to the user as a toast instead of crashing.
			try {
				// 调用系统自带的电话拨号器拨打电话
				startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
						+ phoneNumber)));
			} catch (Exception e) {
				Toast.makeText(this, "启动自动拨号失败，请您手动拨打电话",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 返回键
			this.finish();
			activity.overridePendingTransition(R.anim.activity_anim,
					R.anim.activity_right_in);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.setting_about_layout);
	}

	@Override
	protected void initData() {
		activity = this;
		phoneNumber = AppConfig.getPhoneCode();
	}

	@Override
	protected void initViews() {
		aboutText = (TextView) findViewById(R.id.about_text);
		backButton = (ImageView) findViewById(R.id.head_left);
		titleText = (TextView) findViewById(R.id.head_title);
		logoView = (ImageView) findViewById(R.id.iv_logo);
		callCompanyView = (View) findViewById(R.id.ll_call_company);
		versionText = (TextView) (findViewById(R.id.version_info));
		// Fills the version_info format string with versionName. If the package lookup fails, the
		// version view keeps its layout text.
		try {
			PackageInfo packageInfo = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			versionText.setText(String.format(getResources().getString(
					R.string.version_info), packageInfo.versionName));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void initListeners() {
		backButton.setOnClickListener(this); // 返回
		callCompanyView.setOnClickListener(this);
		logoView.setOnClickListener(this);
	}

	@Override
	protected void loadData() {
		titleText.setText(R.string.aboutus);
		try {
			// Copies the asset one byte at a time into memory, then decodes it with the platform's
			// default charset. On an IOException the about text keeps its layout text.
			InputStream is = getResources().getAssets().open("about.txt");
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int i = -1;
			while ((i = is.read()) != -1) {
				bos.write(i);
			}
			aboutText.setText(bos.toString()); 
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}
}
