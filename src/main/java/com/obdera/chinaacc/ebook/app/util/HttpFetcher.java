/*
 * Fetches a URL as UTF-8 text over HttpURLConnection; getRequestWithParams builds a query string
 * and delegates to getRequest. Retries are driven by the per-instance retryCount: an IOException
 * increments it and recurses, and getRequest returns an empty string once it reaches 2. One call
 * therefore makes at most two attempts before the counter is reset. Because the counter lives on
 * the instance, all calls on one HttpFetcher share it.
 */
package com.obdera.chinaacc.ebook.app.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Map.Entry;

/**************************************************
 * 抓取器，不能用来下载图片和文件
 * 
 */

public class HttpFetcher {
	private final static String TAG = HttpFetcher.class.getSimpleName();
	private int retryCount = 0;


	/** 使用HttpUrlConnection */
	public String getRequest(String url) {
		// Trace: the first failure sets the count to 1 and retries; a second failure sets it to 2,
		// and the recursive call then resets it and returns "".
		if (retryCount >= 2) {
			retryCount = 0;
			return "";
		}
		if (url == null) {
			return "";
		}
		HttpURLConnection conn = null;
		BufferedReader in = null;
		try {
			conn = (HttpURLConnection) new URL(url)
					.openConnection();
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(10 * 1000);
			in = new BufferedReader(new InputStreamReader(
					conn.getInputStream(), "UTF-8"));
			String inputLine = null;
			StringBuffer resultData = new StringBuffer();
			while ((inputLine = in.readLine()) != null) {
				resultData.append(inputLine);
				// Every line, the last included, is followed by a newline character, so a
				// non-empty body always ends with one, and CRLF line endings come back as LF.
				resultData.append("\n");
			}
			retryCount = 0;
			return resultData.toString();
		} catch (MalformedURLException e) {
			if (url == null) {
				return TAG + ":getRequest(),参数url为null!";
			} else {
				return TAG + ":" + e.toString();
			}
		} catch (IOException e) {
			retryCount++;
			return getRequest(url);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String encodeParam(String value) {
		try {
			// URLEncoder encodes spaces as "+", which is turned into %20; a null value is encoded
			// as the text "null".
			return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}

	/** 带参数 */
	public String getRequestWithParams(String url, Map<String, String> params) {
		String paramUrl = "";
		for (Entry<String, String> p : params.entrySet()) {
			String param = "&" + p.getKey() + "=" + encodeParam(p.getValue());
			paramUrl += param;
		}
		// Each pair was prefixed with "&", so swapping the first one for "?" starts the query,
		// e.g. base plus {q: "a b"} gives base?q=a%20b; keys are not encoded, and pair order
		// follows the map's iteration order.
		paramUrl = paramUrl.replaceFirst("&", "?");
		paramUrl = url + paramUrl;
		// Replaces raw spaces left in the base url or the keys; encoded values hold none by now.
		paramUrl = paramUrl.replaceAll(" ", "%20");
		return getRequest(paramUrl);
	}

}
