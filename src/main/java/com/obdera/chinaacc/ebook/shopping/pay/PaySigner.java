/*
 * Obtains a payment signature for one order. sign builds a signed URL with buildPayUrl, queues a
 * Volley StringRequest on the application's request queue and reports the outcome through the
 * callback. parseResponse reduces the JSON reply to code "1" with signBack, or to code "0". Only
 * code "1" reaches onSigned; network errors, unparsable replies and any other code all go to
 * onFailed. The context, order id and total fee are fixed at construction.
 */
package com.obdera.chinaacc.ebook.shopping.pay;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.util.VersionUtil;
import com.obdera.pay.sign.SignContract;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 支付签名,请求签名接口
 * 
 */
public class PaySigner implements SignContract.Signer {
	private Context context = null;
	private String totalFee = null;
	private String orderId = null;


	public PaySigner(Context context, String orderId, String totalFee) {
		this.context = context;
		this.orderId = orderId;
		this.totalFee = totalFee;

	}


	@Override
	public void sign(final SignContract.SignCallback callback) {
		// Always passes type 2, so the request carries the v2 notify URL and versionsdk "2.0".
		String url = buildPayUrl(2);
		StringRequest request = new StringRequest(url, new Response.Listener<String>() {

			@Override
			public void onResponse(String t) {
				// A null response gives an empty map whose code is null, which also ends in
				// onFailed.
				Map<String, String> map = parseResponse(t);
				if ("1".equals(map.get("code"))) {
					String signBack = map.get("signBack");
					callback.onSigned(signBack);
				} else {
					callback.onFailed();
				}

			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				callback.onFailed();
			}
		});

		BaseApplication.getInstance().getRequestQueue().add(request);





	}


	/**
	 * code可空
	 * 
	 * @param response
	 * @return
	 */
	private Map<String, String> parseResponse(String response) {
		Map<String, String> map = new HashMap<String, String>();
		if (response != null) {
			try {
				JSONObject json = new JSONObject(response);
				// A missing code key, or code "1" without signBack, makes getString throw
				// JSONException. That exception is caught below and mapped to code "0".
				if ("1".equals(json.getString("code"))) {
					map.put("code", "1");
					map.put("signBack", json.getString("signBack"));
				} else {
					map.put("code", "0");
				}

			} catch (JSONException e) {
				map.put("code", "0");
				return map;
			}

		}
		return map;
	}


	public String buildPayUrl(int type) {
		String date = DateUtils.formatDate(new Date());
		// The same formatted date string feeds both the hash input and the time parameter. The
		// hash input is the product label, order id, fee, date and the private key from AppConfig,
		// concatenated in that order.
		String pkey = HashUtil.hash("EXAMPLE_PRODUCT" + orderId + totalFee + date + AppConfig.getPrivateKey());
		Map<String, String> map = new HashMap<String, String>();
		map.put("pkey", pkey);
		map.put("time", date);
		map.put("uid", PageExtra.getUserId());

		map.put("orderID", orderId);
		map.put("subject", "EXAMPLE_PRODUCT");
		map.put("body", "EXAMPLE_PRODUCT");
		map.put("totalFee", totalFee);
		// Type 2 selects the v2 notify path and adds versionsdk. Any other value uses the older
		// notify path without versionsdk.
		if (type == 2) {
			map.put("notifyUrl", AppConfig.getApiHost() + AppConstants.PAY_NOTIFY_URL_V2);
			map.put("versionsdk", "2.0");
		} else {
			map.put("notifyUrl", AppConfig.getApiHost() + AppConstants.PAY_NOTIFY_URL);
		}
		// 加入版本
		map.put("version", VersionUtil.getVersionName(context));
		map.put("platformSource", "1");
		return StringUtil.buildUrl(AppConfig.getApiHost() + AppConstants.PAY_SIGN_URL, map);
	}


}
