/*
 * Fetches a list of BookInfo items over HTTP GET with Volley and builds them from an XML response
 * body. Volley calls parseNetworkResponse off the main thread. That method logs the body and hands
 * its bytes to parseMajors. The resulting list, or null when parsing fails, then reaches
 * deliverResponse, which casts it back and forwards it to the listener stored at construction. A
 * null listener means the result is dropped.
 */
package com.obdera.chinaacc.ebook.app.request;

import android.util.Xml;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obdera.chinaacc.ebook.app.entity.BookInfo;
import com.obdera.frame.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class MajorListRequest extends Request {

	@SuppressWarnings("unchecked")
	@Override
	protected void deliverResponse(Object arg0) {
		// The cast holds because parseNetworkResponse only ever produces a List<BookInfo> or null.
		deliverMajors((List<BookInfo>) arg0);
	}

	private Listener<List<BookInfo>> listener;

	public MajorListRequest(String url, Listener<List<BookInfo>> listener,
			ErrorListener errorListener) {
		super(Method.GET, url, errorListener);
		this.listener = listener;
	}

	@Override
	protected Response<List<BookInfo>> parseNetworkResponse(NetworkResponse response) {
		try {
			// The log decodes the body with the charset named in the response headers, while
			// parseMajors below always reads the bytes as UTF-8.
			Logger.debug("LeadMajorRequest", new String(response.data,
					HttpHeaderParser.parseCharset(response.headers)));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		List<BookInfo> codes = null;
		InputStream stream = null;
		if (response != null) {
			stream = new ByteArrayInputStream(response.data);
			if (stream != null) {
				codes = parseMajors(stream);
			}
		}
		// Success is reported even when codes is null, so listeners must handle a null list; cache
		// headers come from the same response.
		return Response.success(codes, HttpHeaderParser.parseCacheHeaders(response));
	}

	protected void deliverMajors(List<BookInfo> response) {
		if (listener != null) {
			listener.onResponse(response);
		}
	}

	@SuppressWarnings("unchecked")
	private List<BookInfo> parseMajors(InputStream inputStream) {
		XmlPullParser parser = Xml.newPullParser();
		List<BookInfo> majors = null;
		BookInfo major = null;
		try {
			parser.setInput(inputStream, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					majors = new ArrayList<BookInfo>();
					break;
				// The first start tag that is not res enters the inner loop, which consumes events
				// until a res tag, normally the closing one, is reached. When the root itself is
				// res, its start tag skips the inner loop and the next start tag enters it
				// instead.
				case XmlPullParser.START_TAG:
					// 读取到</res>为止
					while (eventType == XmlPullParser.TEXT
							|| parser.getName() == null || !parser.getName()
									.equalsIgnoreCase("res")) {
						switch (eventType) {
						case XmlPullParser.START_TAG:
							if (parser.getName() == null) {
								parser.next();
								continue;
							}
							// Each classType start opens a new BookInfo, and the child tags fill
							// it: classID to bookId, className to bookName, classbgcolor to
							// coverUrl, orderNum to pageCount, picUrl to filePath. A child seen
							// before any classType, or a non-numeric orderNum, throws and makes
							// the whole result null.
							if (parser.getName().equalsIgnoreCase("classType")) {
								major = new BookInfo();
							} else if (parser.getName().equalsIgnoreCase(
									"classID")) {
								// nextText leaves the parser on this element's end tag, so the
								// next() below steps past it and these child end tags never reach
								// the END_TAG branch.
								major.setBookId(parser.nextText());
							} else if (parser.getName().equalsIgnoreCase(
									"className")) {
								major.setBookName(parser.nextText());
							} else if (parser.getName().equalsIgnoreCase(
									"classbgcolor")) {
								major.setCoverUrl(parser.nextText());
							} else if (parser.getName().equalsIgnoreCase(
									"orderNum")) {
								major.setPageCount(Integer
										.valueOf(parser.nextText()));
							} else if (parser.getName().equalsIgnoreCase(
									"picUrl")) {
								major.setFilePath(parser.nextText());
							}
							break;
						case XmlPullParser.END_TAG:
							if (parser.getName().equalsIgnoreCase("classType")) {
								// An item joins the list only when its classType closes, so list
								// order follows document order.
								majors.add(major);
							}
						}
						eventType = parser.next();
					}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			// Any exception discards every item parsed so far and returns null rather than a
			// partial list.
			e.printStackTrace();
			majors = null;
		}
		return majors;
	}

}
