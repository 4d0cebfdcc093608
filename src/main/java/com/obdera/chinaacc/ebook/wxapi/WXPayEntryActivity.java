/*
 * Receives the WeChat SDK callback intent after a payment, shows whether the payment succeeded,
 * and reports the outcome when the user leaves. onCreate and onNewIntent pass the current intent
 * to the IWXAPI, which calls back onResp. onResp records the result in paySuccess, and
 * onBackPressed broadcasts that flag locally.
 */
package com.obdera.chinaacc.ebook.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.frame.config.ConfigManager;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付结果处理
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	private static final String TAG = "WXPayEntryActivity";
	/**
	 * Read once when the class is initialised, from the wxapppayid config property.
	 */
	private static final String appId = ConfigManager.getInstance().getProperties().getProperty("wxapppayid");
	/**
	 * Stays false until a successful response arrives, so leaving before any response reports
	 * failure.
	 */
	private boolean paySuccess;

	private IWXAPI wxApi;

	private TextView titleView;
	private Button backButton;
	private TextView resultView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.order_pay_result);

		titleView = (TextView) findViewById(R.id.titleText);
		backButton = (Button) findViewById(R.id.backButton);
		resultView = (TextView) findViewById(R.id.tvWXPayResult);

		titleView.setText("微信支付结果");

		wxApi = WXAPIFactory.createWXAPI(this, appId);
		wxApi.handleIntent(getIntent(), this);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WXPayEntryActivity.this.onBackPressed();
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls see this newest callback.
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		Log.d(TAG, String.format("openId=%s,transaction=%s.", req.openId, req.transaction));
	}

	@Override
	public void onResp(BaseResp resp) {
		// Only responses of type 5 change the view and paySuccess; any other response is only
		// logged.
		Log.d(TAG, "onPayFinish, errCode = " + resp.errCode);

		// 5 为微信支付的返回类型
		if (resp.getType() == 5) {
			// Any nonzero code is shown with its number, e.g. -2 displays as 错误码:-2.
			if (resp.errCode == 0) {
				resultView.setText("微信支付成功!");
				paySuccess = true;
			} else {
				resultView.setText("微信支付失败!错误码:" + String.valueOf(resp.errCode));
				paySuccess = false;
			}

		}
	}

	@Override
	public void onBackPressed() {
		// Sent before super.onBackPressed so listeners get the result; the back button routes here
		// too.
		Intent intent = new Intent(getPackageName() + ".action.WXPayResult");
		intent.putExtra("WXPayResult", paySuccess);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
		super.onBackPressed();
	}

}
