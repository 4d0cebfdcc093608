/*
 * Asks the server whether a result is valid and delivers one Boolean. It is true only when the
 * body is non-empty, contains "code", parses as JSON and that code equals "1".
 * parseNetworkResponse does the whole check and deliverResponse forwards the outcome to the
 * listener.
 */
package com.obdera.chinaacc.ebook.shopping.request2;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obdera.frame.util.StringUtil;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 校验网络结果是否合法请求
 */
public class ResultCheckRequest extends Request<Boolean> {

	/**
	 * Receives the outcome; may be null, in which case results are dropped.
	 */
	private Listener<Boolean> listener;

	@Override
	protected void deliverResponse(Boolean response) {
		notifyListener(response);
	}

	public ResultCheckRequest(String url, Listener<Boolean> listener,
			ErrorListener errorListener) {
		super(Method.GET, url, errorListener);

		this.listener = listener;
	}

	@Override
	protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
		String parsed;
		// Both catch branches leave this false, so an unsupported charset or bad JSON delivers
		// false rather than an error.
		boolean isSuc = false;
		try {
			parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			// The text check skips JSON parsing for bodies that cannot hold a code field.
			if (StringUtil.isNotEmpty(parsed) && parsed.contains("code")) {
				JSONObject json = null;
				String code = "";
				json = new JSONObject(parsed);
				// getString throws when "code" appears only inside other text and not as a key;
				// the JSON catch turns that into false.
				code = json.getString("code");
				if ("1".equals(code)) {
					isSuc = true;
				} else {
					isSuc = false;
				}

			} else {
				isSuc = false;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return Response.success(isSuc, HttpHeaderParser.parseCacheHeaders(response));
	}

	protected void notifyListener(Boolean result) {
		if (listener != null) {
			listener.onResponse(result);
		}
	}
}
