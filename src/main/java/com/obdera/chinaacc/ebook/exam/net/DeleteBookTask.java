/*
 * Deletes one e-book on the member service for the current session and reports the outcome to a
 * ScanCallback as an android Message. deleteBook builds a signed URL and posts it through the
 * application's shared Volley queue. The callback runs when the response or error is delivered:
 * what 100 with the book id in obj on code "1", and what 101 otherwise.
 */
package com.obdera.chinaacc.ebook.exam.net;

import android.os.Message;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.config.ConfigManager;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.DateUtil;
import com.obdera.frame.util.StringUtil;
import com.obdera.chinaacc.ebook.scan.callback.ScanCallback;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 删除电子书
 */
public class DeleteBookTask {

	private ScanCallback callback;

	private String bookId;

	public DeleteBookTask(String bookId, ScanCallback callback) {
		this.bookId = bookId;
		this.callback = callback;
	}

	public void deleteBook() {
		Map<String, String> params = new HashMap<String, String>();
		String time = DateUtil.format(new Date());
		String personalKey = ConfigManager.getInstance().getProperties()
				.getProperty("personal_key");
		String sid = PageExtra.getSessionId();
		// The signature hashes session id, book id, time and personal key concatenated in this
		// order. The same time string has to go into both the hash and the time parameter, or pkey
		// no longer matches the request.
		String pkey = HashUtil.hash(sid + bookId + time + personalKey);
		String memberUrl = AppConfig.getMemberApi();
		String bindeUrl = memberUrl + AppConstants.DELETE_BOOK;
		params.put("bookID", bookId);
		params.put("time", time);
		params.put("pkey", pkey);
		params.put("sid", sid);
		String url = StringUtil.buildUrl(bindeUrl, params);
		Logger.info("DeleteBook", url);
		// All parameters travel in the query string built above; the request body is null.
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, (JSONObject) null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject json) {
						if (json.optString("code")
								.equals("1")) {
							Message msg = new Message();
							msg.what = 100;
							msg.obj = bookId;
							callback.onMessage(msg);
						} else {
							// Any code other than "1", including a missing one (optString then
							// yields ""), is reported as 101 with no obj.
							Message msg = new Message();
							msg.what = 101;
							callback.onMessage(msg);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// A network or HTTP failure is reported exactly like a rejected code, so
						// the callback cannot tell the two apart.
						Message msg = new Message();
						msg.what = 101;
						callback.onMessage(msg);
					}

				});
		BaseApplication.getInstance().addToRequestQueue(request);
	}
}
