/*
 * Fetches recommended books for a knowledge point over a range of indexes and hands them to a
 * ScanCallback. The constructor fixes the endpoint and paging bounds, and request signs and queues
 * the POST. The response listener turns productDetailList into ScanShelfItem objects through
 * parseBooks. what is 0 with a non-empty list, -1 with an optional server message when nothing
 * usable came back, and -2 on a network error.
 */
package com.obdera.chinaacc.ebook.scan.request;

import android.content.Context;
import android.os.Message;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obdera.chinaacc.ebook.app.request.FormStringRequest;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.scan.callback.ScanCallback;
import com.obdera.chinaacc.ebook.scan.model.ScanShelfItem;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取推荐书籍
 * 
 */
public class RecommBooksRequest {

	private String pointId;
	/**
	 * Used without a null check, so it must be non-null before request is called, or any reply
	 * throws.
	 */
	private ScanCallback listener;
	private Context context;
	private String url;
	private String startIndex;
	private String endIndex;

	/**
	 * Set only when a reply's code is not "1" and never cleared, so a later empty reply on this
	 * instance can carry an older message.
	 */
	private String errorMsg;

	public RecommBooksRequest(Context context, String pointId,
			String startIndex, String endIndex, ScanCallback listener) {
		this.context = context;
		this.pointId = pointId;
		this.listener = listener;
		url = AppConfig.getMemberApi()
				+ AppConstants.RECOMMEND_BOOKS_URL;

		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}

	public void request() {
		FormStringRequest request = new FormStringRequest(
				StringRequest.Method.POST,
				url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Logger.log("ScanRecommBooksRequest", response);
						ArrayList<ScanShelfItem> recommList = parseBooks(response);
						Message message = Message.obtain();
						// An empty list counts as failure, so a successful reply with no products
						// still yields -1.
						if (recommList == null || recommList.size() == 0) {
							message.what = -1;
							if (!StringUtil.isEmpty(errorMsg))
								message.obj = errorMsg;
						} else {
							message.what = 0;
							message.obj = recommList;
						}
						listener.onMessage(message);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Message message = Message.obtain();
						message.what = -2;
						listener.onMessage(message);
					}
				});

		try {
			Map<String, String> params = request.getParams();
			String time = DateUtils.formatDateTime(new Date());
			// Only pointId, time and the key are signed, e.g. point "9" at time T gives
			// hash("9"+T+key); the paging bounds are sent unsigned.
			String pkey = HashUtil.hash(pointId + time
					+ AppConfig.getPersonalKey());
			params.put("pkey", pkey);
			params.put("time", time);

			params.put("startIndex", startIndex);
			params.put("endIndex", endIndex);
			params.put("pointID", pointId);

			params.put("platformSource", "1");
			// Version comes from PageExtra here, not from the Context.
			params.put("version", PageExtra.getVersionName());

			Logger.log("ScanRecommBooksRequest", StringUtil.buildUrl(url, params));
		} catch (AuthFailureError e) {
			e.printStackTrace();
		}
		BaseApplication.getInstance().getRequestQueue().add(request);
	}

	/**
	 * Returns null for empty content, malformed JSON, a code other than "1", or a missing or empty
	 * array.
	 */
	private ArrayList<ScanShelfItem> parseBooks(String content) {
		ArrayList<ScanShelfItem> recommList = null;
		if (!StringUtil.isEmpty(content)) {
			try {
				JSONObject obj = new JSONObject(content);
				if (obj != null) {
					if ("1".equals(obj.optString("code"))) {
						JSONArray array = obj
								.optJSONArray("productDetailList");
						if (array != null && array.length() > 0) {
							recommList = new ArrayList<>();
							JSONObject item;
							int size = array.length();
							for (int i = 0; i < size; i++) {
								// Every entry is read with optJSONObject and mapped field by
								// field; optString turns missing keys into empty strings.
								item = array.optJSONObject(i);
								ScanShelfItem shelfItem = new ScanShelfItem();
								shelfItem.setBookId(item
										.optString("productID"));
								shelfItem.setMajorId(item
										.optString("classID"));
								shelfItem.setBookName(item
										.optString("productName"));
								shelfItem.setPrice(item
										.optString("price"));
								shelfItem
										.setInitPrice(item
												.optString("initPrice"));
								shelfItem
										.setGoodRepPer(item
												.optString("accountRat"));
								shelfItem.setCommentCount(item
										.optString("accountSal"));
								shelfItem.setName(item
										.optString("uidCnt"));
								shelfItem.setCoverUrl(item
										.optString("picPath"));
								recommList.add(shelfItem);
							}
						}
					} else {
						// The message is kept on the instance so the listener can attach it to the
						// -1 result.
						errorMsg = obj.optString("msg");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return recommList;
	}
}
