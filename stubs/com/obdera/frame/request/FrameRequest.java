// Stands in for the maker's in-house framework (com.obdera.frame.request): the common part of its
// member-API requests. URL = config key "memberapi" + path, parameters signed with an MD5 "pkey"
// the way the app's own requests sign theirs, the JSON reply handed over as ContentValues.
package com.obdera.frame.request;

import android.content.ContentValues;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obdera.frame.config.ConfigManager;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.util.TimeUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FrameRequest<T> extends Request<T> {

	public static final String LOGIN_PATH = "/api/member/login";
	public static final String DEVICE_LOGIN_PATH = "/api/member/releaseDevice";
	public static final String REGISTER_PATH = "/api/member/register";
	public static final String CHECK_USER_NAME_PATH = "/api/member/checkUserName";
	public static final String OFFLINE_TIME_PATH = "/api/member/offlineTime";

	private final Listener<T> listener;
	private final Map<String, String> bodyParams;

	/** GET: the parameters go into the URL. */
	protected FrameRequest(String path, Map<String, String> params, ErrorListener errorListener,
			Listener<T> listener) {
		super(Method.GET, buildUrl(memberApi() + path, params), errorListener);
		this.listener = listener;
		this.bodyParams = null;
		setShouldCache(false);
	}

	/** POST: time and pkey go into the URL, the other parameters into the form body. */
	protected FrameRequest(String path, Map<String, String> urlParams, Map<String, String> bodyParams,
			ErrorListener errorListener, Listener<T> listener) {
		super(Method.POST, buildUrl(memberApi() + path, urlParams), errorListener);
		this.listener = listener;
		this.bodyParams = bodyParams;
		setShouldCache(false);
	}

	public String getRequestUrl() {
		return getUrl();
	}

	@Override
	protected Map<String, String> getParams() {
		return bodyParams;
	}

	@Override
	protected void deliverResponse(T response) {
		if (listener != null) {
			listener.onResponse(response);
		}
	}

	protected static String property(String key) {
		return ConfigManager.getInstance().getProperties().getProperty(key);
	}

	protected static String memberApi() {
		return property("memberapi");
	}

	protected static String now() {
		return TimeUtil.format(new Date());
	}

	/** pkey = MD5 of the fields (in the caller's order), the time and the key. */
	protected static String sign(String fields, String time, String keyName) {
		return HashUtil.hash(fields + time + property(keyName));
	}

	protected static Map<String, String> params(String... pairs) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			map.put(pairs[i], pairs[i + 1] == null ? "" : pairs[i + 1]);
		}
		return map;
	}

	private static String buildUrl(String url, Map<String, String> params) {
		StringBuilder sb = new StringBuilder(url);
		char sep = url.indexOf('?') < 0 ? '?' : '&';
		for (Map.Entry<String, String> e : params.entrySet()) {
			try {
				sb.append(sep).append(e.getKey()).append('=')
						.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			} catch (UnsupportedEncodingException ex) {
				throw new IllegalStateException(ex);
			}
			sep = '&';
		}
		return sb.toString();
	}

	protected static String bodyOf(NetworkResponse response) throws UnsupportedEncodingException {
		return new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
	}

	/** Every top-level field of the JSON reply as a String (nested objects as their JSON text). */
	protected Response<ContentValues> parseValues(NetworkResponse response) {
		try {
			JSONObject obj = new JSONObject(bodyOf(response));
			ContentValues values = new ContentValues();
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				values.put(key, obj.optString(key));
			}
			return Response.success(values, HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException e) {
			return Response.error(new ParseError(e));
		}
	}
}
