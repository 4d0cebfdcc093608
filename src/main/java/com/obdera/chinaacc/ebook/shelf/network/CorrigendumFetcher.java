/*
 * Downloads the corrigendum entries of one book from the member API and stores them locally. fetch
 * signs a GET request with a hash over the product id, platform, app version, current time and a
 * personal key, then queues it on the shared Volley queue. The reply goes to saveCorrigendums,
 * which parses it inside a database transaction, saves the server date in preferences, hands the
 * entries to the Callback and writes them under the current user id. With no network, fetch only
 * shows a toast and the Callback is never invoked.
 */
package com.obdera.chinaacc.ebook.shelf.network;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.shelf.db.BookShelfDao;
import com.obdera.chinaacc.ebook.shelf.model.BookItem;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.db.DatabaseManager;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.util.VersionUtil;
import com.obdera.frame.widget.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * ClassName: CorrigendumFetcher <br/>
 * Function: 获取某本电子书的勘误数据.并对此进行持久化. <br/>
 */
public class CorrigendumFetcher {

	private Context context;
	private Callback callback;
	private BookShelfDao shelfDao;
	private RequestQueue requestQueue;
	private SQLiteDatabase database;
	private String productId;
	private String pageExtra;
	private String corrigendumTime;//勘误时间点

	public interface Callback {

		/**
		 * 获取结果之后的回调.
		 * 
		 * @param code
		 *            "0": 请求失败;"1": 请求成功,但是没有数据;"2": 请求成功,有数据.
		 * @param msg
		 *            代码:详细描述
		 */
		public void onResult(String code, String msg, List<BookItem> result);
	}

	/**
	 * 构造方法.
	 */
	public CorrigendumFetcher(Context context, String productId,String corrigendumTime, Callback callback) {
		this.context = context;
		this.callback = callback;
		this.productId = productId;
		// The user id is read once, here; saveCorrigendums writes to the database only when it is
		// non-empty.
		this.pageExtra = PageExtra.getUserId();
		this.corrigendumTime = corrigendumTime;
		shelfDao = new BookShelfDao(context);
		requestQueue = BaseApplication.getInstance().getRequestQueue();
		database = DatabaseManager.getInstance().getDatabase();
	}

	/**
	 * fetch:(开始获取数据). <br/>
	 */
	public void fetch() {

		if (!NetworkUtil.isNetworkAvailable(context)) {
			ToastUtil.show(context, "网络连接失败，请联网重试!");
			return;
		}

		Map<String, String> paramsMap = new HashMap<String, String>();
		final String time = DateUtils.currentDateTime();
		String sourceStr = productId
				+ AppConfig.getPlatformSource() + VersionUtil.getVersionName(context)
				+ time + AppConfig.getPersonalKey();
		// One captured time string feeds both the hash input and the time parameter, so the two
		// always agree within one request.
		String pkey = HashUtil.hash(sourceStr);
		//如果页面传过来的时间错为空，则也把该时间错置为空
		if(StringUtil.isEmpty(corrigendumTime)) {
			corrigendumTime = "";
		}
		
		paramsMap.put("pkey", pkey);
		paramsMap.put("time", time);
		paramsMap.put("productID", productId);
		paramsMap.put("corrigendumTime", corrigendumTime);
		paramsMap.put("platformSource", AppConfig.getPlatformSource());
		paramsMap.put("version", VersionUtil.getVersionName(context));
		String url = StringUtil.buildUrl(AppConfig.getMemberApi()
				+ AppConstants.CORRIGENDUM_FETCH_PATH, paramsMap);

		StringRequest request = new StringRequest(url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						saveCorrigendums(response);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Any Volley error reports code "0" and nothing is written.
						callback.onResult("0", "接口异常", null);
					}
				});
		this.requestQueue.add(request);
	}

	/**
	 * saveCorrigendums:(解析请求数据的result,然后保存勘误至数据库). <br/>
	 * 
	 * @param result
	 *            接口返回的json
	 */
	private void saveCorrigendums(String result) {
		if (StringUtil.isNotEmpty(result)) {
			// The cached handle may have been closed or opened read-only since construction, so a
			// fresh one is fetched before the transaction begins.
			if (!database.isOpen() || database.isReadOnly()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			try {
				database.beginTransaction();
				JSONObject obj = new JSONObject(result);
				// getString throws when code is absent, which lands in the catch and reports "0"
				// with the parse-error message.
				String errequestCode = obj.getString("code");
				if ("1".equals(errequestCode)) {
					
					List<BookItem> bookItemList = new ArrayList<BookItem>();

					if (obj.has("currentDate")) {
						String currentDate = obj.getString("currentDate");
						Logger.info("dmh","这本书的勘误时间：："+currentDate);
						// currentDate is saved whenever present, even if the list below is missing
						// or empty.
						AppPreferences.getInstance().setBookShelfErratum(currentDate);
					}

					if (obj.has("corrigendumList")) {
						JSONArray array = obj.getJSONArray("corrigendumList");
						int len = array.length();

						for (int i = 0; i < len; i++) {
							JSONObject jobj = array.getJSONObject(i);
							BookItem bookItem = new BookItem();
							// Each corrigendum field is carried in a BookItem setter by position:
							// pieceID in the book name, pieceName in the cover url, and so on down
							// to hrmlUrl in the update time; anything reading these items back
							// must use the same mapping.
							bookItem.setBookId(jobj.optString("productID"));
							bookItem.setBookName(jobj.optString("pieceID"));
							bookItem.setCoverUrl(jobj.optString("pieceName"));
							bookItem.setAuthor(jobj.optString("chapterID"));
							bookItem.setPublisher(jobj.optString("chapterName"));
							bookItem.setPublishDate(jobj.optString("sectionID"));
							bookItem.setPageCount(jobj.optString("sectionName"));
							bookItem.setDescription(jobj.optString("contextAfter"));
							bookItem.setPrice(jobj.optString("contextBefore"));
							bookItem.setUpdateTime(jobj.optString("hrmlUrl"));
							bookItemList.add(bookItem);
						}

						if(bookItemList!=null&&!bookItemList.isEmpty()&&!StringUtil.isEmpty(pageExtra)) {
							// The callback gets code "2" before the inserts run. Example: two
							// entries and a non-empty user id give onResult("2", list of 2), then
							// two insertErratum calls inside the same transaction.
							callback.onResult("2", "数据获取成功", bookItemList);
							for(BookItem bookItem:bookItemList) {
								shelfDao.insertErratum(pageExtra, bookItem);
							}
						}else {
							// Reached for an empty list or an empty user id; in the second case
							// the parsed list is still passed along but nothing is stored.
							callback.onResult("1", "无数据返回", bookItemList);
						}
					} else {
						// Code "1" without corrigendumList reports "1" with a null list, unlike
						// the empty-list branch above, which passes a list.
						callback.onResult("1", "数据获取成功", null);
					}
				} else {
					callback.onResult("0", "code值不为1", null);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				callback.onResult("0", "数据解析异常", null);
			} finally {
				// Runs on every path, including the error branches, so the transaction always ends
				// and any inserted rows are committed.
				database.setTransactionSuccessful();
				database.endTransaction();
			}

		} else {
			callback.onResult("0", "result为空", null);
		}
	}

}
