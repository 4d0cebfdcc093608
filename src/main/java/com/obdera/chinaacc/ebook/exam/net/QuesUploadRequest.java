/*
 * Volley POST request that passes the server's JSON reply to a listener as a map of code and msg.
 * parseNetworkResponse decodes the body with the charset from the headers and always returns a
 * success, so the reply code is never routed to the error listener; callers must check code
 * themselves.
 */
package com.obdera.chinaacc.ebook.exam.net;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obdera.frame.log.Logger;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class QuesUploadRequest extends Request {

	@Override
	protected void deliverResponse(Object response) {
		// Unchecked cast; the object is the map built in parseNetworkResponse, or null.
		Map<String, Object> respMap = (Map<String, Object>) response;
		notifyListener(respMap);
	}

	/**
	 * 成功的监听器
	 */
	private Response.Listener<Map<String, Object>> listener = null;

	/**
	 * 请求头
	 */
	private Map<String, String> headers = null;

	public QuesUploadRequest(String url,
			Response.Listener<Map<String, Object>> listener,
			Response.ErrorListener errorListener) {
		super(Method.POST, url, errorListener);
		this.listener = listener;
		// Headers start empty and nothing here adds to them.
		headers = new HashMap<String, String>();
	}

	@Override
	protected Response<Map<String, Object>> parseNetworkResponse(
			NetworkResponse response) {
		String ba = null;
		Map<String, Object> info = null;
		try {
			ba = new String(response.data, HttpHeaderParser
					.parseCharset(response.headers));
			Logger.info("ExamQuesUploadRequest", ba);
			// An empty body leaves info null, and the listener then receives null.
			if (!TextUtils.isEmpty(ba)) {
				info = parseResult(ba);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Every decoded reply, whatever its code, arrives as a success; the error listener sees
		// only failures Volley raises outside this method.
		return Response.success(info,
				HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	public void deliverError(VolleyError error) {
		super.deliverError(error);
	}

	private Map<String, Object> parseResult(String str) {
		Map<String, Object> jsonMap = new HashMap<String, Object>();
		try {
			// A non-JSON body throws here and an empty map is returned, holding neither code nor
			// msg.
			JSONObject json = new JSONObject(str);			
			String code= json.optString("code");
			jsonMap.put("code", code);

			// optString never returns null, so msg is always stored next to code, as "" when
			// missing.
			if (code != null) {
				String msg = json.optString("msg");
				jsonMap.put("msg",msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonMap;
	}

	/**
	 * 通知监听器
	 */
	protected void notifyListener(Map<String, Object> response) {
		// With no listener the parsed result is dropped.
		if (listener != null) {
			listener.onResponse(response);
		}
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return headers;
	}
}
