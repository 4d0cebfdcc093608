/*
 * Extends Volley's StringRequest with a form field map owned by the request. Callers put fields
 * into the map returned by getParams() before queueing. Volley reads that same map when it builds
 * a body, and getUrl() reads it to build a query string for GET.
 */
package com.obdera.chinaacc.ebook.app.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * A string request whose form fields callers fill through getParams(). A POST sends them as its
 * body; a GET appends them to its URL.
 */
public class FormStringRequest extends StringRequest {

	/**
	 * Created once per request; getParams() returns this map itself, so entries added by callers
	 * persist.
	 */
	private final Map<String, String> params = new HashMap<String, String>();

	public FormStringRequest(int method, String url, Listener<String> listener,
			ErrorListener errorListener) {
		super(method, url, listener, errorListener);
	}

	public FormStringRequest(String url, Listener<String> listener, ErrorListener errorListener) {
		super(url, listener, errorListener);
	}

	@Override
	public Map<String, String> getParams() throws AuthFailureError {
		return params;
	}

	@Override
	public String getUrl() {
		String url = super.getUrl();
		// Any method other than GET, or a GET with no fields, keeps the URL as given.
		if (getMethod() != Method.GET || params.isEmpty()) {
			return url;
		}
		StringBuilder query = new StringBuilder(url);
		// Example: "/list?page=1" with field size=20 becomes "/list?page=1&size=20", and "/list"
		// becomes "/list?size=20".
		char separator = url.indexOf('?') < 0 ? '?' : '&';
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				query.append(separator).append(URLEncoder.encode(entry.getKey(), getParamsEncoding()))
						.append('=').append(URLEncoder.encode(String.valueOf(entry.getValue()), getParamsEncoding()));
				separator = '&';
			}
		} catch (UnsupportedEncodingException e) {
			// Rethrown unchecked, because getUrl() cannot declare a checked exception.
			throw new RuntimeException("Encoding not supported: " + getParamsEncoding(), e);
		}
		return query.toString();
	}
}
