/*
 * Fetches card payment figures for an order with a GET request and delivers them as a map of
 * strings. parseNetworkResponse decodes the body and passes it to parseCardMoney, and
 * deliverResponse forwards the map to the listener through notifyListener.
 */
package com.obdera.chinaacc.ebook.shopping.request2;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CardMoneyRequest extends Request<Map<String, Object>> {
	/**
	 * Receives the result map; may be null, in which case results are dropped.
	 */
	private Listener<Map<String, Object>> listener;

	@Override
	protected void deliverResponse(Map<String, Object> response) {
		notifyListener(response);
	}

	public CardMoneyRequest(String url, Listener<Map<String, Object>> listener,
			ErrorListener errorListener) {
		super(Method.GET, url, errorListener);

		this.listener = listener;
	}

	@Override
	protected Response<Map<String, Object>> parseNetworkResponse(NetworkResponse response) {
		String parsed;
		// Null only for an unsupported charset, and that null is delivered as a success.
		Map<String, Object> map = null;

		try {
			parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			map = parseCardMoney(parsed);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return Response.success(map, HttpHeaderParser.parseCacheHeaders(response));
	}

	protected void notifyListener(Map<String, Object> result) {
		if (listener != null) {
			listener.onResponse(result);
		}
	}

	/**
	 * Bad JSON or a missing code is caught and leaves the map empty, so the listener must handle a
	 * map with no "code" key.
	 */
	private Map<String, Object> parseCardMoney(String result) {
		String code = "";
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			JSONObject dataJson = new JSONObject(result);
			code = dataJson.getString("code");
			if (code != null && code.equals("1")) {
				// All five fields are required on success: each is read before the first put, so
				// one missing field leaves the map empty. The order id is stored under the
				// lowercase key "orderid".
				String cardMoney = dataJson.getString("cardMoney");
				String countMoney = dataJson.getString("countMoney");
				String payMoney = dataJson.getString("payMoney");
				String cardNo = dataJson.getString("usercard");
				String orderID = dataJson.getString("orderID");
				map.put("code", code);
				map.put("cardMoney", cardMoney);
				map.put("countMoney", countMoney);
				map.put("payMoney", payMoney);
				map.put("usercard", cardNo);
				map.put("orderid", orderID);
			} else {
				// msg is read before code is put, so a failure reply without msg also yields an
				// empty map.
				map.put("msg", dataJson.getString("msg"));
				map.put("code", code);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}
}
