package com.obdera.chinaacc.ebook.app.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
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
	public String getRequest2(String url) {
		if (retryCount >= 2) {
			return "";
		}
		if (url == null) {
			return "";
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url)
					.openConnection();
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(10 * 1000);
			BufferedReader in = new BufferedReader(new InputStreamReader(
					conn.getInputStream(), "UTF-8"));
			String inputLine = null;
			StringBuffer resultData = new StringBuffer();
			while ((inputLine = in.readLine()) != null) {
				resultData.append(inputLine);
				resultData.append("\n");
			}
			return resultData.toString();
		} catch (MalformedURLException e) {
			if (url == null) {
				return TAG + ":getRequest(),参数url为null!";
			} else {
				return TAG + ":" + e.toString();
			}
		} catch (IOException e) {
			retryCount++;
			return getRequest2(url);
		}
	}

	/** 带参数 */
	public String getRequestWithParams(String url, Map<String, String> params) {
		String paramUrl = "";
		for (Entry<String, String> p : params.entrySet()) {
			String param = "&" + p.getKey() + "=" + p.getValue();
			paramUrl += param;
		}
		paramUrl = paramUrl.replaceFirst("&", "?");
		paramUrl = url + paramUrl;
		paramUrl = paramUrl.replaceAll(" ", "%20");
		return getRequest2(paramUrl);
	}

}
