/*
 * Builds signed GET requests for the order and payment endpoints, queues them on the application's
 * Volley request queue, and turns each response into a Message for the caller's Handler. Every
 * signature hashes request fields together with a time string that is also sent as "time" and with
 * AppConfig's personal key. request, getAlipayInfo and orderResultCheck report with 10 on failure
 * and 11 on success, the codes BackgroundRequest's ResponseHandler maps to onError and onSuccess.
 * getExternalPay uses 21 and 20 instead. Each handler is used without a null check.
 */
package com.obdera.chinaacc.ebook.shopping.request;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.shopping.request2.CardMoneyRequest;
import com.obdera.chinaacc.ebook.shopping.request2.ResultCheckRequest;
import com.obdera.chinaacc.ebook.shopping.util.CommonParams;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.util.VersionUtil;
import com.obdera.pay.PayApi;
import com.obdera.pay.PayTask;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * @ClassName: OrderApi
 * @Description: 本类主要为订单相关信息请求接口
 * 
 */
@SuppressWarnings("rawtypes")
public class OrderApi implements PayApi.OrderRequests, PayTask.TaskRequester,
		BackgroundRequest.Requester {
	/** 类名 **/
	private static final String tag = OrderApi.class.getName();

	/**
	 * 获取第三方支付的相关信息
	 * 
	 * @param context
	 * @param handler
	 * @param uid
	 * @param externalId
	 */
	@Override
	public void getExternalPay(final Context context, final Handler handler,
			String uid, String externalId) {
		// The signature input is uid, time, externalId and the personal key concatenated in that
		// order and passed through HashUtil.hash; the time value is computed once, so the hashed
		// and sent copies match.
		String time = DateUtils.formatDateTime(new Date());
		StringBuilder pkey = new StringBuilder();
		pkey.append(uid);
		pkey.append(time);
		pkey.append(externalId);
		pkey.append(AppConfig.getPersonalKey());
		String key = HashUtil.hash(pkey.toString());
		Map<String, String> map = CommonParams.build(null);
		map.put("pkey", key);
		map.put("time", time);
		map.put("sid", uid);
		map.put("exterNalId", externalId);
		String url = StringUtil
				.buildUrl(AppConfig.getMemberApi()
						+ AppConstants.EXTERNAL_ORDER_PATH, map);
		// Success posts 21 with the raw response string in obj; any Volley error posts 20.
		StringRequest stringRequest = new StringRequest(
				com.android.volley.Request.Method.GET, url, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Message msg = Message.obtain();
						msg.what = 21;
						msg.obj = response;
						handler.sendMessage(msg);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						handler.sendEmptyMessage(20);
					}
				});
		BaseApplication.getInstance().getRequestQueue().add(stringRequest);

	}

	/**
	 * 获取订单支付的相关信息
	 */
	@Override
	public void getAlipayInfo(Context context, final Handler handler,
			String uid, String title, String totalFee) {

		// Here the input order is title, totalFee, uid, time and key, and it goes through
		// HashUtil.digest rather than hash. The title argument is sent as orderID.
		String time = DateUtils.formatDateTime(new Date());
		StringBuilder pkey = new StringBuilder();
		pkey.append(title);
		pkey.append(totalFee);
		pkey.append(uid);
		pkey.append(time);
		pkey.append(AppConfig.getPersonalKey());
		String key = HashUtil.digest(pkey.toString());
		Map<String, String> map = new HashMap<String, String>();
		map.put("pkey", key);
		map.put("time", time);
		map.put("sid", uid);
		map.put("orderID", title);
		map.put("totalMoney", totalFee);
		map.put("version", VersionUtil.getVersionName(context));
		map.put("platformSource", "1");

		String url = StringUtil.buildUrl(AppConfig.getMemberApi()
				+ AppConstants.PAY_ORDER_PATH, map);
		StringRequest stringRequest = new StringRequest(url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						// A body that StringUtil reports as empty counts as failure (10);
						// otherwise the raw string is sent with 11.
						if (StringUtil.isNotEmpty(response)) {
							Message msg = Message.obtain();
							msg.what = 11;
							msg.obj = response;
							handler.sendMessage(msg);
						} else {
							handler.sendEmptyMessage(10);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						handler.sendEmptyMessage(10);
					}
				});
		BaseApplication.getInstance().getRequestQueue().add(stringRequest);

	}

	/**
	 * 提交图书订单
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void request(Context context, final Handler handler,
			String sid, String bookIds) {
		// The sid argument is not used. PageExtra.getSessionId() supplies the uid that is hashed
		// and sent as sid.
		Map<String, String> map = new HashMap<String, String>();
		String uid = PageExtra.getSessionId();
		StringBuilder sb = new StringBuilder();
		String time = DateUtils.formatDateTime(new Date());
		// The hash input is bookIds first, then uid, time and key, passed through HashUtil.hash.
		sb.append(bookIds);
		sb.append(uid);
		sb.append(time);
		sb.append(AppConfig.getPersonalKey());
		String key = HashUtil.hash(sb.toString());
		map.put("pkey", key);
		map.put("time", time);
		map.put("sid", uid);
		map.put("bookIDs", bookIds);
		map.put("phoneType", "1");
		map.put("version", VersionUtil.getVersionName(context));
		map.put("platformSource", "1");
		String url = StringUtil.buildUrl(AppConfig.getMemberApi()
				+ AppConstants.BOOK_ORDER_PATH, map);
		CardMoneyRequest request = new CardMoneyRequest(url,
				new Response.Listener<Map<String, Object>>() {

					@Override
					public void onResponse(Map<String, Object> response) {
						// The message starts as failure (10) and becomes 11 only when the response
						// map has code "1"; a null map or any other code stays 10. On success, obj
						// is an OrderResult holding code "1" and the whole response map under
						// "map", which ResponseHandler passes on as ResultData.
						String code = null;
						Message msg = Message.obtain();
						msg.what = 10;
						if (response != null) {
							OrderResult result = new OrderResult();
							code = (String) response.get("code");
							if ("1".equals(code)) {

								result.put("code", "1");
								result.put("map", response);
								msg.what = 11;
								msg.obj = result;
							}
						}

						handler.sendMessage(msg);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("获取订单发生异常:", error.toString());
						handler.sendEmptyMessage(10);
					}
				});
		BaseApplication.getInstance().getRequestQueue().add(request);
	}

	/**
	 * 查询订单是否支付成功
	 */
	@Override
	public void orderResultCheck(Context context, final Handler handler,
			String sid) {
		String time = DateUtils.formatDateTime(new Date());
		String uid = PageExtra.getSessionId();
		// This hash omits the order id and uses only uid, time and key through HashUtil.digest;
		// the sid argument is sent as orderID.
		StringBuilder sb = new StringBuilder();
		sb.append(uid);
		sb.append(time);
		sb.append(AppConfig.getPersonalKey());
		String key = HashUtil.digest(sb.toString());
		Map<String, String> map = new HashMap<String, String>();
		map.put("pkey", key);
		map.put("time", time);
		map.put("sid", uid);
		map.put("orderID", sid);
		String url = StringUtil.buildUrl(AppConfig.getMemberApi()
				+ AppConstants.CHECK_ORDER_PATH, map);
		ResultCheckRequest request = new ResultCheckRequest(url,
				new Response.Listener<Boolean>() {

					@Override
					public void onResponse(Boolean response) {
						Message msg = Message.obtain();
						msg.what = 10;
						// A true result from ResultCheckRequest posts 11; false posts 10.
						if (response) {
							msg.what = 11;
						}
						handler.sendMessage(msg);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						handler.sendEmptyMessage(10);
					}
				});
		BaseApplication.getInstance().getRequestQueue().add(request);
	}
}
