/*
 * Fetches a book list with a GET request and delivers it as a map with the keys "code", "msg" and
 * "bookListInfo". parseNetworkResponse decodes and logs the body and hands it to parseBookList.
 * deliverResponse then forwards the map to the listener through notifyListener. The list holds one
 * Book per object in the reply's "bookListInfo" array.
 */
package com.obdera.chinaacc.ebook.shopping.request2;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obdera.chinaacc.ebook.shelf.model.Book;
import com.obdera.frame.log.Logger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookListRequest extends Request<Map<String, Object>> {
	/**
	 * Optional; a null listener discards results.
	 */
	private Listener<Map<String, Object>> listener;

	@Override
	protected void deliverResponse(Map<String, Object> response) {
		notifyListener(response);
	}

	public BookListRequest(String url, Listener<Map<String, Object>> listener,
			ErrorListener errorListener) {
		super(Method.GET, url, errorListener);

		this.listener = listener;
	}

	@Override
	protected Response<Map<String, Object>> parseNetworkResponse(NetworkResponse response) {
		String parsed;
		// Null only when the header charset is unsupported; that null is delivered as a success.
		Map<String, Object> map = null;
		
		try {
			parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			Logger.info("BookListRequest", parsed);
			 map = parseBookList(parsed);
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
	 * All three keys are always present in the result. code is null when the text isn't JSON or
	 * has no "code", and msg is set only for a code other than "1". The catch covers the whole
	 * loop, so any exception, such as an entry that is not an object, stops parsing but keeps the
	 * books read before it.
	 */
	public Map<String, Object> parseBookList(String result) {
		Map<String, Object> map = new HashMap<String, Object>();
		List<Book> list = new ArrayList<Book>();
		String code = null, msg = null;
		JSONArray jsonArray;
		try {
			JSONObject dataJson = new JSONObject(result);
			// getString throws when code is missing, so that case ends in the catch with code left
			// null.
			code = dataJson.getString("code");
			if (code != null && code.equals("1")) {
				// 书的列表
				jsonArray = dataJson.getJSONArray("bookListInfo");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject json = (JSONObject) jsonArray.get(i);
					Book book = new Book();
					book.setBookId(json.optString("productID"));
					book.setMajorId(json.optString("classID"));
					book.setTopicId(json.optString("smallClassID"));
					book.setMajorName(json.optString("publisher"));
					book.setName(json.optString("productName"));
					book.setUrl(json.optString("picPath"));
					book.setAuthor(json.optString("author"));
					book.setIntroAuthor(json.optString("introAuthor"));
					book.setPublisher(json.optString("publisher"));
					book.setPublishDate(json.optString("publishDate"));
					book.setPage(json.optString("page"));
					book.setContent(json.optString("content"));
					book.setInitPrice(json.optString("initPrice"));
					book.setPrice(json.optString("price"));
					book.setRecommend(json.optString("recommend"));
					book.setListNum(json.optString("listNum"));
					book.setRemark(json.optString("saleCnt"));
					book.setDiscountPrice(json.optString("destine"));
					book.setUpdateTime(json.optString("recomMsg"));
					if (json.optBoolean("canUseCard")) {
						book.setCanUseCard(1);
					} else {
						book.setCanUseCard(0);
					}
					if (json.optBoolean("oos")) {
						book.setOos(1);
					} else {
						book.setOos(0);
					}
					// The purchase flag is 1 only when "flag" reads as the number 1; a missing or
					// other value gives 0.
					if (1 == json.optInt("flag")) {
						book.setIsBuy(1);
					} else {
						book.setIsBuy(0);
					}
					book.setIsbn(json.optString("isbn"));
					book.setGoodRepPer(json.optString("accountDeg"));
					book.setPriceText(json.optString("accountRat"));
					list.add(book);
					// Logs the whole reply whenever a book's initial price is the text "0".
					if("0".equals(book.getInitPrice())){
						Logger.info("wll", "result="+result);
					}
				}
			} else {
				// getString throws if msg is missing; the catch then leaves msg null while code
				// keeps its value.
				msg = dataJson.getString("msg");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		map.put("code", code);
		map.put("msg", msg);
		map.put("bookListInfo", list);
		return map;
	}
}
