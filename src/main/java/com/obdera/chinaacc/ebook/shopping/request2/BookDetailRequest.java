/*
 * Fetches one book's detail with a GET request and turns the JSON reply into a map for the
 * listener. Volley runs parseNetworkResponse on its worker thread, which decodes the body with the
 * charset named in the headers and hands it to parseBookDetail. The resulting map goes through
 * deliverResponse to notifyListener. The map carries "is_success" as "1" or "0", plus "msg" on
 * failure, or "book", "comments" and "alikebooks" on success.
 */
package com.obdera.chinaacc.ebook.shopping.request2;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obdera.chinaacc.ebook.shelf.model.Book;
import com.obdera.chinaacc.ebook.shopping.model.BookInfo;
import com.obdera.frame.log.Logger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取书详情页面
 */
public class BookDetailRequest extends Request<HashMap<String, Object>> {

	/**
	 * Receives the parsed map; may be null, in which case results are dropped.
	 */
	private Listener<HashMap<String, Object>> listener;

	@Override
	protected void deliverResponse(HashMap<String, Object> response) {
		notifyListener(response);
	}

	/**
	 * The errorListener gets Volley's network and HTTP errors, while failures the server reports
	 * in its JSON arrive as normal results with is_success "0".
	 */
	public BookDetailRequest(String url, Listener<HashMap<String, Object>> listener,
			ErrorListener errorListener) {
		super(Method.GET, url, errorListener);

		this.listener = listener;
	}

	@Override
	protected Response<HashMap<String, Object>> parseNetworkResponse(NetworkResponse response) {
		String parsed;
		// Stays null if the charset is unsupported, and that null is still delivered as a success.
		HashMap<String, Object> map = null;
		try {
			parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			map = parseBookDetail(parsed);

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
	 * Never returns null. getJSONArray throws when a key is missing, and the catch then sets
	 * is_success "0" with a fixed message but keeps entries already added. So a reply lacking
	 * "reviewList" still holds "book", and one lacking "likeBookList" also holds "comments".
	 */
	private HashMap<String, Object> parseBookDetail(String result) {
		Logger.info("BookDetailRequest", result);
		HashMap<String, Object> map = new HashMap<String, Object>();
		try {
			JSONObject dataJson = new JSONObject(result);
			// optString yields "" when code is absent, so a missing code takes the failure branch
			// with the server's msg, which is also "" if absent.
			String code = dataJson.optString("code");
			if (code != null && "1".equals(code)) {
				// Set before the product check; an empty productList overwrites it with "0" below.
				map.put("is_success", "1");

				JSONArray JSONArray = dataJson.getJSONArray("productList");
				// Only the first product is used. If the array is empty, a failure with a fixed
				// message is reported and the review and recommendation arrays are not read.
				if (JSONArray != null && JSONArray.length() != 0) {
					JSONObject json = JSONArray.getJSONObject(0);
					if (json != null) {
						Book book = new Book();
						book.setBookId(json.optString("productID"));
						book.setMajorId(json.optString("classID"));
						// The publisher value is stored both as the major name and as the
						// publisher.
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
						// optBoolean is false for a missing key or any value other than a boolean
						// true or the text "true", so the flag becomes 1 only then.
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
						book.setIsbn(json.optString("isbn"));
						book.setCommentCount(json.optString("accountSal"));
						book.setGoodRepPer(json.optString("accountDeg"));
						map.put("book", book);
					}

					// 书评列表
					JSONArray CommentJsonArray = dataJson.getJSONArray("reviewList");
					if (CommentJsonArray != null) {
						List<BookInfo> lists = new ArrayList<BookInfo>();

						// Each review becomes a BookInfo, with the four review fields stored
						// through the setters paired below, so readers of "comments" must use the
						// same pairing.
						for (int i = 0; i < CommentJsonArray.length(); i++) {
							JSONObject jsonObject = new JSONObject();
							BookInfo bookInfo = new BookInfo();
							jsonObject = CommentJsonArray.getJSONObject(i);

							bookInfo.setIsbn(jsonObject.optString("title"));
							bookInfo.setCoverUrl(jsonObject.optString("context"));
							bookInfo.setTitle(jsonObject.optString("memberid"));
							bookInfo.setAuthor(jsonObject.optString("iconUrl"));
							lists.add(bookInfo);
						}
						map.put("comments", lists);
					}
					// 为您推荐
					JSONArray aLikeJsonArray = dataJson.getJSONArray("likeBookList");
					if (aLikeJsonArray != null) {
						List<Book> lists = new ArrayList<Book>();
						// Recommended books carry only listing fields; the review count is stored
						// as the comment count.
						for (int i = 0; i < aLikeJsonArray.length(); i++) {
							JSONObject jsonObject = aLikeJsonArray.getJSONObject(i);
							Book book = new Book();

							book.setUrl(jsonObject.optString("picPath"));
							book.setName(jsonObject.optString("productName"));
							book.setBookId(jsonObject.optString("productID"));
							book.setMajorId(jsonObject.optString("classID"));
							book.setPrice(jsonObject.optString("price"));
							book.setCommentCount(jsonObject.optString("reviewCnt"));
							book.setGoodRepPer(jsonObject.optString("accountDeg"));

							lists.add(book);
						}
						map.put("alikebooks", lists);
					}
				} else {
					map.put("is_success", "0");
					map.put("msg", "该书籍暂时无相关详情介绍");
				}
			} else {
				// Server-side failure: the server's msg is passed on unchanged.
				map.put("is_success", "0");
				map.put("msg", dataJson.optString("msg"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			map.put("is_success", "0");
			map.put("msg", "获取图书详情失败");
		}
		return map;
	}
}
