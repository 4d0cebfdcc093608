// Stands in for the maker's in-house framework (not served by any registry): only the members the app calls.
package com.obdera.frame.util;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/** String checks and URL building. */
public class StringUtil {

	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/** Same check as isNotEmpty. */
	public static boolean isNotNull(String s) {
		return isNotEmpty(s);
	}

	/** Not empty and not the text "null". */
	public static boolean isValidString(String s) {
		return isNotEmpty(s) && !"null".equalsIgnoreCase(s.trim());
	}

	/**
	 * Appends the parameters to the url as a query string (values URL-encoded in UTF-8, a space as %20).
	 * The maps the app passes already hold their signature ("pkey").
	 */
	public static String buildUrl(String url, Map<String, String> params) {
		StringBuilder sb = new StringBuilder(url == null ? "" : url);
		if (params == null || params.isEmpty()) {
			return sb.toString();
		}
		char sep = sb.indexOf("?") >= 0 ? '&' : '?';
		for (Map.Entry<String, String> e : params.entrySet()) {
			sb.append(sep).append(encode(e.getKey())).append('=').append(encode(e.getValue()));
			sep = '&';
		}
		return sb.toString();
	}

	public static String buildSignedUrl(String url, Map<String, String> params) {
		return buildUrl(url, params);
	}

	public static String appendParams(String url, Map<String, String> params) {
		return buildUrl(url, params);
	}

	/** Puts the given host (an IP, optionally with a port) in place of the url's host. */
	public static String replaceHost(String url, String host) {
		try {
			URL u = new URL(url);
			String authority = u.getAuthority();
			int at = url.indexOf(authority);
			if (at < 0 || isEmpty(host)) {
				return url;
			}
			return url.substring(0, at) + host + url.substring(at + authority.length());
		} catch (Exception e) {
			return url;
		}
	}

	private static String encode(String s) {
		if (s == null) {
			return "";
		}
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}
}
