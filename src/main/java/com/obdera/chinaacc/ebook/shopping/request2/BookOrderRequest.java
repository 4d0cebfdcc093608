/*
 * Queries the books a user has ordered and delivers a map holding an integer "code" and, on
 * success, a "books" list of strings. parseNetworkResponse decodes the body, reads the server's
 * "code" and maps it to its own code. It calls parseBookOrders only when the server reports
 * success. deliverResponse hands the map to the listener.
 */
package com.obdera.chinaacc.ebook.shopping.request2;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询已订购图书
 */
public class BookOrderRequest extends Request<HashMap<String, Object>> {

	/**
	 * Receives the result map; may be null, in which case results are dropped.
	 */
	private Listener<HashMap<String, Object>> listener;

	@Override
	protected void deliverResponse(HashMap<String, Object> response) {
		notifyListener(response);
	}

	public BookOrderRequest(String url, Listener<HashMap<String, Object>> listener,
			ErrorListener errorListener) {
		super(Method.GET, url, errorListener);

		this.listener = listener;
	}

	/**
	 * The delivered code is set here, not passed through from the server. It is 18 with books when
	 * the server sends "1" (the list may be empty), and 39 for server code "-1". It is 19
	 * otherwise, including unreadable JSON. An unsupported charset delivers an empty map.
	 */
	@Override
	protected Response<HashMap<String, Object>> parseNetworkResponse(NetworkResponse response) {
		String parsed;
		HashMap<String, Object> map = new HashMap<String, Object>();
		try {
			parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			if (parsed != null) {
				JSONObject json = null;
				// The empty default makes a reply that is not JSON or lacks code fall through to
				// 19.
				String code = "";
				try {
					json = new JSONObject(parsed);
					code = json.getString("code");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Reaching here with code "1" means the JSON parsed, so parseBookOrders gets a
				// non-null object.
				if ("1".equals(code)) {
					List<String> books = parseBookOrders(json);
					if (books != null) {
						map.put("code", 18);
						map.put("books", books);
					} else {
						map.put("code", 19);
					}
				} else if ("-1".equals(code)) {
					map.put("code", 39);
				} else {
					map.put("code", 19);
				}

			} else {
				map.put("code", 19);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return Response.success(map, HttpHeaderParser.parseCacheHeaders(response));
	}

	protected void notifyListener(HashMap<String, Object> result) {
		if (listener != null) {
			listener.onResponse(result);
		}
	}

	/**
	 * Reads each element of "bookOrderList" as text. It never returns null: a missing array gives
	 * an empty list, and an error part way through keeps the entries read so far.
	 */
	private List<String> parseBookOrders(JSONObject json) {
		List<String> list = new ArrayList<String>();
		try {
			JSONArray array = json.getJSONArray("bookOrderList");
			for (int i = 0; i < array.length(); i++) {
				list.add(array.optString(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
}
