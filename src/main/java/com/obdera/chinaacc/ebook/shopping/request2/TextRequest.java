/*
 * Fetches a URL with a GET request and delivers the body as text decoded with the charset from the
 * response headers, or null if that charset is unsupported.
 */
package com.obdera.chinaacc.ebook.shopping.request2;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

public class TextRequest extends Request<String> {

	/**
	 * May be null; then the text is discarded.
	 */
	private Listener<String> listener;

	@Override
	protected void deliverResponse(String response) {
		notifyListener(response);
	}

	public TextRequest(String url, Listener<String> listener, ErrorListener errorListener) {
		super(Method.GET, url, errorListener);

		this.listener = listener;
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		String parsed;
		try {
			parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			parsed = null;
		}
		// The reply is cached as its HTTP headers allow, and a null body is still delivered as a
		// success.
		return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
	}

	protected void notifyListener(String result) {
		if (listener != null) {
			listener.onResponse(result);
		}
	}
}
