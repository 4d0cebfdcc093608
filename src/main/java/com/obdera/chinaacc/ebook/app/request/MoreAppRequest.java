/*
 * Fetches a recommended-apps list over HTTP GET with Volley and turns its JSON body into AppInfo
 * objects. parseNetworkResponse decodes the body with the header charset and passes it to
 * parseJson. parseJson also stores the server's preTime in AppPreferences as a side effect.
 * deliverResponse then hands the list, possibly null, to the listener.
 */
package com.obdera.chinaacc.ebook.app.request;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.entity.AppInfo;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreAppRequest extends Request {

	@SuppressWarnings("unchecked")
	@Override
	protected void deliverResponse(Object arg0) {
		deliverMoreApps((List<AppInfo>) arg0);
	}

	private Listener<List<AppInfo>> listener;

	public MoreAppRequest(String url, Listener<List<AppInfo>> listener,
			ErrorListener errorListener) {
		super(Method.GET, url, errorListener);
		this.listener = listener;
	}

	@Override
	protected Response<List<AppInfo>> parseNetworkResponse(NetworkResponse response) {
		List<AppInfo> moreApps = null;
		try {
			String jsonString = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));
			Logger.debug("MoreAppRequest", jsonString);
			// An empty body skips parsing and delivers null.
			if (!TextUtils.isEmpty(jsonString)) {
				moreApps = parseJson(jsonString);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return Response.success(moreApps, HttpHeaderParser.parseCacheHeaders(response));
	}

	protected void deliverMoreApps(List<AppInfo> response) {
		if (listener != null) {
			listener.onResponse(response);
		}
	}

	private List<AppInfo> parseJson(String response) {
		if (StringUtil.isNotEmpty(response)) {
			List<AppInfo> results = null;
			try {
				JSONObject result = new JSONObject(response);
				String flag = result.getString("code");
				// Only code "1" yields a list. Any other code, or a missing code or preTime field,
				// ends in null.
				if ("1".equals(flag)) {
					String preTime = result.getString("preTime");
					// preTime is saved before the items are read, so it is stored even when a
					// later item fails.
					AppPreferences.getInstance().setMoreAppTime(preTime);
					results = new ArrayList<AppInfo>();
					if (result.has("reccommendList")) {
						JSONArray ary = result.getJSONArray("reccommendList");
						int size = ary.length();
						for (int i = 0; i < size; i++) {
							JSONObject obj = ary.getJSONObject(i);
							AppInfo item = new AppInfo();
							// Fields are copied under these exact key-to-setter pairs, for example
							// recomid into appName, appName into versionName and orderShow into
							// versionCode. Missing keys become "" or 0 through optString and
							// optInt.
							item.setAppName(obj.optString("recomid"));
							item.setPackageName(obj.optString("appPackageName"));
							item.setVersionName(obj.optString("appName"));
							item.setIconUrl(obj.optString("appNameRecommend"));
							item.setDescription(obj.optString("platform"));
							item.setCategory(obj.optString("siteName"));
							item.setUrl(obj.optString("downloadlink"));
							item.setRemark(obj.optString("appUrl"));
							item.setVersionCode(obj.optInt("orderShow"));
							results.add(item);
						}
					}
					return results;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// If an element fails after the list was created, the items collected so far are
				// returned; a failure before that point returns null.
				return results;
			}
		}
		return null;
	}
}
