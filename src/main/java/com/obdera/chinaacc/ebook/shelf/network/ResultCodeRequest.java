/*
 * StringRequest that hands its listener only the top-level code field of the JSON reply instead of
 * the whole body.
 */
package com.obdera.chinaacc.ebook.shelf.network;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * ClassName: ResultCodeRequest <br/>
 * Function: 返回code的请求. <br/>
 * Reason: 解析出最外层的code字段, 将其返回给调用者.
 */
public class ResultCodeRequest extends StringRequest {

	public ResultCodeRequest(String url, Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		super(url, listener, errorListener);
	}

	@Override
	protected void deliverResponse(String result) {
		// Bad JSON or a missing code delivers an empty string, never the raw body.
		String r = "";
		try {
			JSONObject response = new JSONObject(result);
			if (response.has("code")) {
				r = response.getString("code");
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.deliverResponse(r);
	}
}
