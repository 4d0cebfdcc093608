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

/**
 * POST request whose parsed result is a map holding "code" and, when code is "1", the raw JSON
 * under "result".
 */
public class CheckQuesIdRequest extends Request {

	private Map<String, String> headers = null;

	private Response.Listener<Map<String, Object>> listener = null;

	public CheckQuesIdRequest(String url, Response.Listener<Map<String, Object>> listener,
			Response.ErrorListener errorListener) {
		super(Method.POST, url, errorListener);
		this.listener = listener;
		// This map stays empty, so getHeaders adds no headers.
		headers = new HashMap<String, String>();
	}

	protected void notifyListener(Map<String, Object> result) {
		if (listener != null) {
			listener.onResponse(result);
		}
	}

	@Override
	protected void deliverResponse(Object t) {
		notifyListener((Map<String, Object>) t);
	}

	@Override
	protected Response<Map<String, Object>> parseNetworkResponse(NetworkResponse response) {
		String result;
		Map<String, Object> map = null;
		try {
			// The charset comes from the Content-Type header, with Volley's default used when none
			// is given.
			result = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			Logger.info("CheckQuesID",result);
			if (!TextUtils.isEmpty(result)) {
				map = parseJson(result);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Success is returned even when the body was empty or parsing failed. In that case the
		// listener receives a null map. A code other than "1" goes to the error listener only.
		if (map != null && !"1".equals(map.get("code"))) {
			return Response.error(new VolleyError("code " + map.get("code")));
		}
		return Response.success(map, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	public void deliverError(VolleyError error) {
		super.deliverError(error);
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return headers;
	}

	private Map<String, Object> parseJson(String jsonString) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		String code;
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			code = jsonObject.optString("code");
			resultMap.put("code", code);
			// optString never returns null, so this check always passes. Only code "1" keeps the
			// result; parseNetworkResponse hands any other code to the error listener.
			if (code != null) {
				if ("1".equals(code)) {
					resultMap.put("result", jsonString);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultMap;
	}
}
