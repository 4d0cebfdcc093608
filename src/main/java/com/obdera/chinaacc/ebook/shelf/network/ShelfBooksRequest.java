/*
 * Volley GET request that parses a shelf reply into two lists of Book, keyed by string.
 * parseNetworkResponse decodes the body with the header charset, logs it and calls parseBooks on
 * Volley's worker thread. deliverResponse casts the result and hands it to the listener, skipping
 * a null listener. Key "1" holds recommended books with isBuy 0, and key "0" holds the user's
 * ordered books with isBuy 1.
 */
package com.obdera.chinaacc.ebook.shelf.network;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obdera.chinaacc.ebook.shelf.model.Book;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 获取多本图书数据
public class ShelfBooksRequest extends Request {

	@Override
	protected void deliverResponse(Object obj) {
		notifyListener((Map<String, List<Book>>) obj);
	}
	/**
	 * Kept with its full generic type so deliverResponse can cast the raw Object result back
	 * before calling it.
	 */
	private Response.Listener<Map<String, List<Book>>> listener;

	public ShelfBooksRequest(String url,
			Response.Listener<Map<String, List<Book>>> listener,
			Response.ErrorListener errorListener) {
		super(Method.GET, url, errorListener);
		this.listener = listener;
	}

	@Override
	protected Response<Map<String, List<Book>>> parseNetworkResponse(
			NetworkResponse response) {
		Map<String, List<Book>> books = null;
		try {
            String str = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
			Logger.debug("BookShelfRequest", str);
			if (!TextUtils.isEmpty(str)) {
				books = parseBooks(str);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// A null map is still delivered as success; that happens on an empty body, an unsupported
		// charset, a code other than "1", or a parse error before the map exists.
		return Response.success(books,
                HttpHeaderParser.parseCacheHeaders(response));
	}

	protected void notifyListener(Map<String, List<Book>> object) {
		if (listener != null) {
			listener.onResponse(object);
		}
	}

	private Map<String, List<Book>> parseBooks(String json) {

		if (StringUtil.isNotEmpty(json)){
			// Stays null unless code is "1". A null map therefore means failure, while an empty
			// map means code "1" with neither list present.
			Map<String, List<Book>> bookMap = null;

            try {
                JSONObject obj = new JSONObject(json);
                String errequestCode = obj.getString("code");
                if ("1".equals(errequestCode)){

                    bookMap = new HashMap<String, List<Book>>();
                    List<Book> books_order = new ArrayList<Book>();
                    List<Book> books_recommend = new ArrayList<Book>();

                    // Each key is added only when its array exists, and only after its loop ends,
                    // so an element that fails getJSONObject leaves that key out but keeps any key
                    // already added. Example: code "1" with only a two-item userOrderList gives
                    // {"0": [2 books]} and no "1" key.
                    if(obj.has("recommendList")){
                        JSONArray array = obj.getJSONArray("recommendList");
                        int length = array.length();

                        for (int i = 0; i < length; i++) {
                            JSONObject jobj = array.getJSONObject(i);
                            Book bookItem = new Book();

                            bookItem.setBookId(jobj.optString("productID"));
                            bookItem.setMajorId(jobj.optString("classID"));
                            bookItem.setTopicId(jobj.optString("smallClassID"));
                            // majorName and publisher both come from the publisher field;
                            // optString gives an empty string for an absent field, so these
                            // setters never receive null.
                            bookItem.setMajorName(jobj.optString("publisher"));
                            bookItem.setName(jobj.optString("productName"));
                            bookItem.setUrl(jobj.optString("picPath"));
                            bookItem.setAuthor(jobj.optString("author"));
                            bookItem.setIntroAuthor(jobj.optString("introAuthor"));
                            bookItem.setPublisher(jobj.optString("publisher"));
                            bookItem.setPublishDate(jobj.optString("publishDate"));
                            bookItem.setPage(jobj.optString("page"));
                            bookItem.setContent(jobj.optString("content"));
                            bookItem.setInitPrice(jobj.optString("initPrice"));
                            bookItem.setPrice(jobj.optString("price"));
                            bookItem.setRecommend(jobj.optString("recommend"));
                            // optBoolean is false when the field is absent or is neither a boolean
                            // nor a "true"/"false" string, so canUseCard and oos default to 0.
                            if (jobj.optBoolean("canUseCard")) {
                                bookItem.setCanUseCard(1);
                            } else {
                                bookItem.setCanUseCard(0);
                            }
                            if (jobj.optBoolean("oos")) {
                                bookItem.setOos(1);
                            } else {
                                bookItem.setOos(0);
                            }
                            bookItem.setIsbn(jobj.optString("isbn"));
                            // priceText comes from accountRat only for recommended books; ordered
                            // books leave it unset.
                            bookItem.setPriceText(jobj.optString("accountRat"));
                            // Recommended books are marked not bought; the ordered books below get
                            // isBuy 1.
                            bookItem.setIsBuy(0);

                            books_recommend.add(bookItem);
                        }
                        bookMap.put("1", books_recommend);
                    }

                    if(obj.has("userOrderList")) {
                        JSONArray array = obj.getJSONArray("userOrderList");
                        int length = array.length();

                        for (int i = 0; i < length; i++) {
                            JSONObject jobj = array.getJSONObject(i);
                            Book bookItem = new Book();

                            bookItem.setBookId(jobj.optString("productID"));
                            bookItem.setMajorId(jobj.optString("classID"));
                            bookItem.setTopicId(jobj.optString("smallClassID"));
                            bookItem.setMajorName(jobj.optString("publisher"));
                            bookItem.setName(jobj.optString("productName"));
                            bookItem.setUrl(jobj.optString("picPath"));
                            bookItem.setAuthor(jobj.optString("author"));
                            bookItem.setIntroAuthor(jobj.optString("introAuthor"));
                            bookItem.setPublisher(jobj.optString("publisher"));
                            bookItem.setPublishDate(jobj.optString("publishDate"));
                            bookItem.setPage(jobj.optString("page"));
                            bookItem.setContent(jobj.optString("content"));
                            bookItem.setInitPrice(jobj.optString("initPrice"));
                            bookItem.setPrice(jobj.optString("price"));
                            bookItem.setRecommend(jobj.optString("recommend"));
                            // Only ordered books read closeDate, which goes into closeTime.
                            bookItem.setCloseTime(jobj.optString("closeDate"));
                            if (jobj.optBoolean("canUseCard")) {
                                bookItem.setCanUseCard(1);
                            } else {
                                bookItem.setCanUseCard(0);
                            }
                            if (jobj.optBoolean("oos")) {
                                bookItem.setOos(1);
                            } else {
                                bookItem.setOos(0);
                            }
                            bookItem.setIsbn(jobj.optString("isbn"));
                            bookItem.setIsBuy(1);

                            books_order.add(bookItem);
                        }
                        bookMap.put("0", books_order);
                    }

                }
            } catch (JSONException e) {
                // The exception is only printed; the method returns whatever bookMap holds at that
                // point, either null or partly filled.
                e.printStackTrace();
            }

            return bookMap;
        }

        // Empty input returns null, the same result as a failed code check.
        return null;
	}
}
