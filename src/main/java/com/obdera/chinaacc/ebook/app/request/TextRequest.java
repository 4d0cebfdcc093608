/*
 * Issues an HTTP GET through Volley and reports completion to a String listener. The body is never
 * turned into text. parseNetworkResponse always succeeds with a null result plus cache headers, so
 * the listener gets null on every success, while failures go to the error listener.
 */
package com.obdera.chinaacc.ebook.app.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayInputStream;

public class TextRequest extends Request {

	@Override
	protected void deliverResponse(Object arg0) {
		deliverString((String) arg0);
	}

	private Listener<String> listener;

	public TextRequest(String url, Listener<String> listener,
			ErrorListener errorListener) {
		super(Method.GET, url, errorListener);
		this.listener = listener;
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		if (response != null) {
			new ByteArrayInputStream(response.data);
		}
		return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
	}

	protected void deliverString(String response) {
		if (listener != null) {
			listener.onResponse(response);
		}
	}
}
