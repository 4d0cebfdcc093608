/*
 * Requests the download links for e-books and delivers a list of DownLoadBook entries.
 * parseNetworkResponse decodes and logs the body and, when it isn't empty, passes it to
 * parseDownloadPaths. deliverResponse forwards the list to the listener. A null list means the
 * body was empty, the charset was unsupported, the server code was missing or not "1", or the
 * reply was not valid JSON.
 */
package com.obdera.chinaacc.ebook.shopping.request2;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obdera.chinaacc.ebook.shopping.model.DownLoadBook;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取下载路径
 */
public class DownloadPathRequest extends Request<List<DownLoadBook>> {

	/**
	 * Receives the list; may be null, in which case results are dropped.
	 */
	private Listener<List<DownLoadBook>> listener;

	@Override
	protected void deliverResponse(List<DownLoadBook> response) {
		notifyListener(response);
	}

	public DownloadPathRequest(String url, Listener<List<DownLoadBook>> listener,
			ErrorListener errorListener) {
		super(Method.GET, url, errorListener);

		this.listener = listener;
	}

	@Override
	protected Response<List<DownLoadBook>> parseNetworkResponse(NetworkResponse response) {
		String parsed;
		List<DownLoadBook> books = null;
		try {
			parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			Logger.info("DownLoadPathRequest", "result = " + parsed);
			if (!StringUtil.isEmpty(parsed)) {
				books = parseDownloadPaths(parsed);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return Response.success(books, HttpHeaderParser.parseCacheHeaders(response));
	}

	protected void notifyListener(List<DownLoadBook> result) {
		if (listener != null) {
			listener.onResponse(result);
		}
	}

	/**
	 * Returns an empty list, not null, for code "1" without an "ebookList" or with no usable
	 * links. An error inside the loop returns the books added so far.
	 */
	private List<DownLoadBook> parseDownloadPaths(String result) {
		if (StringUtil.isNotEmpty(result)) {
			List<DownLoadBook> books = null;
			try {
				JSONObject dataJson = new JSONObject(result);
				String code = dataJson.getString("code");
				if ("1".equals(code)) {
					books = new ArrayList<DownLoadBook>();
					if (dataJson.has("ebookList")) {
						JSONArray ebookList = dataJson.getJSONArray("ebookList");
						int bookCount = ebookList.length();
						DownLoadBook book;
						JSONObject bookJson;
						for (int i = 0; i < bookCount; i++) {
							book = new DownLoadBook();
							bookJson = ebookList.getJSONObject(i);
							book.setBookId(bookJson.optString("ebookID"));
							book.setBookName(bookJson.optString("ebookName"));
							book.setDownLoadPath(bookJson.optString("downURL"));
							book.setScreenFileUrl(bookJson.optString("videoURL"));
							// Entries are kept only when downURL is non-empty and not the text
							// "null", which optString yields for a JSON null value.
							if (!"null".equals(book.getDownLoadPath())
									&& !StringUtil.isEmpty(book.getDownLoadPath())) {
								books.add(book);
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return books;
		} else {
			return null;
		}
	}
}
