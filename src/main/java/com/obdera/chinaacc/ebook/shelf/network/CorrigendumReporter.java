/*
 * Sends a corrigendum time for each product in a map to the member API and, when the server
 * answers with code "1", sets the erratum flag of the products it lists in the local database.
 * submit packs the map into a JSON list, signs the request with a hash over platform, version,
 * time and a personal key, and queues it with Volley. handleResponse parses the reply inside a
 * database transaction and then reports through the Callback.
 */
package com.obdera.chinaacc.ebook.shelf.network;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.shelf.db.BookShelfDao;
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
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 上报勘误数据,成功后更新数据库中对应图书的勘误状态
 */
public class CorrigendumReporter {
	private Context context;
	private Callback callback;
	private BookShelfDao shelfDao;
	/**
	 * Keys are product ids and values are corrigendum times; every entry becomes one element of
	 * corrigendumList, and an empty map sends an empty list.
	 */
	private Map<String, String> productTimes;
	private RequestQueue requestQueue;//请求队列
	private SQLiteDatabase database;

	public interface Callback {

		/**
		 * 提交后的回调.
		 * @param code "0":提交失败; "1":提交成功.
		 * @param msg	代码:详细描述
		 */
		public void onResult(String code, String msg);
	}

	/**
	 * 构造方法.
	 */
	public CorrigendumReporter(Context context,Map<String, String> productTimes, Callback callback) {
		this.context = context;
		this.productTimes = productTimes;
		this.callback = callback;
		requestQueue = BaseApplication.getInstance().getRequestQueue();
		database = DatabaseManager.getInstance().getDatabase();
		shelfDao = new BookShelfDao(context);
	}

	/**
	 * submit:(向服务器上报勘误报信息). <br/>
	 * 
	 */
	public void submit() {
		if (!NetworkUtil.isNetworkAvailable(context)) {
			ToastUtil.show(context, "网络连接失败，请联网重试!");
			return;
		}
		
		Map<String, String> paramsMap = new HashMap<String, String>();
		final String time = DateUtils.currentDateTime();
		String sourceStr = AppConfig.getPlatformSource() + VersionUtil.getVersionName(context) + time
				+ AppConfig.getPersonalKey();
		// Unlike the fetch request, no product id goes into the hash input; the product data
		// travels only in corrigendMessage.
		String pkey = HashUtil.hash(sourceStr);
		JSONObject obj = new JSONObject();
		JSONArray array = new JSONArray();
		try {
			Set<Entry<String, String>> entrySet = productTimes.entrySet();
			for (Entry<String, String> entry : entrySet) {
				JSONObject object = new JSONObject();
				object.put("productID", entry.getKey());
				object.put("corrigendumTime", entry.getValue());
				array.put(object);
			}
			// Example: a map {"A": "t1"} becomes
			// {"corrigendumList":[{"productID":"A","corrigendumTime":"t1"}]}, which is sent as the
			// corrigendMessage parameter.
			obj.put("corrigendumList", array);
			Logger.info("dmh", obj.toString());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		paramsMap.put("pkey", pkey);
		paramsMap.put("time", time);
		paramsMap.put("corrigendMessage", obj.toString());
		paramsMap.put("platformSource", AppConfig.getPlatformSource());
		paramsMap.put("version", VersionUtil.getVersionName(context));
		String url = StringUtil.buildUrl(AppConfig.getMemberApi()
				+ AppConstants.CORRIGENDUM_REPORT_PATH, paramsMap);

		StringRequest request = new StringRequest(
				url, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						handleResponse(response);
					}
				}, new Response.ErrorListener() {

					// Network errors are dropped here: the callback is not invoked, so a caller
					// waiting on it gets no result.
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
		this.requestQueue.add(request);
	}

	/**
	 * Code "1" gives ("1") after the listed products are marked. Other codes, a missing code or bad
	 * JSON give ("0"). An empty body gives no callback.
	 */
	private void handleResponse(String result) {
		if (StringUtil.isNotEmpty(result)) {
			// The handle is refreshed for the same reason as in the fetcher: it may have been
			// closed or become read-only.
			if (!database.isOpen() || database.isReadOnly()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			try {
				database.beginTransaction();
				JSONObject obj = new JSONObject(result);
				String errequestCode = obj.getString("code");
				if ("1".equals(errequestCode)) {
					
					List<String> bookItemList = new ArrayList<String>();

					// Product ids come from the server's productList, not from productTimes, so
					// only products the server returns are marked; a missing list still reports
					// success with nothing marked.
					if (obj.has("productList")) {
						JSONArray array = obj.getJSONArray("productList");
						int len = array.length();

						for (int i = 0; i < len; i++) {
							JSONObject jobj = array.getJSONObject(i);
							bookItemList.add(jobj.optString("productID"));
						}
					}

					if(bookItemList!=null&&!bookItemList.isEmpty()) {
						for(String productId:bookItemList) {
							// Flags are set before the callback fires, so the callback already
							// sees the updated rows.
							shelfDao.setErratum(productId, "1");
						}
					}
					callback.onResult("1", "数据获取成功");
				} else {
					callback.onResult("0", "勘误失败 服务器异常");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				callback.onResult("0", "数据解析异常");
			} finally {
				// Commits on every path, so the transaction always closes and any flags already
				// set are kept.
				database.setTransactionSuccessful();
				database.endTransaction();
			}

		}
	}
}
