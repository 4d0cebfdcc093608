/*
 * Background task that resolves paths for resources missing on disk. doInBackground casts its
 * argument to a list of ResourceInfo and runs fetchResults, which sends a signed request for each
 * missing resource and writes the returned path into localPath. onPostExecute passes the same list
 * to dispatchResults, which calls onResults for a non-empty list and onEmpty otherwise.
 */
package com.obdera.chinaacc.ebook.read.task;

import android.text.TextUtils;

import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.app.util.FileUploader;
import com.obdera.chinaacc.ebook.app.util.ScreenUtil;
import com.obdera.chinaacc.ebook.read.data.ResourceInfo;
import com.obdera.chinaacc.ebook.shelf.network.BackgroundTask;
import com.obdera.frame.config.ConfigManager;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.util.StringUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通过FAQ接口逐项查询资源路径
 */
public class RemoteQuery extends BackgroundTask {

	public Callback callback;

	public interface Callback {
		void onResults(List<ResourceInfo> result);

		void onEmpty();
	}

	public RemoteQuery(Callback callback) {
		this.callback = callback;
	}

	@Override
	public void onPreExecute() {
	}

	@Override
	public Object doInBackground(Object obs) {
		List<ResourceInfo> remotePaths = (List<ResourceInfo>) obs;
		return fetchResults(remotePaths);
	}

	@Override
	public void onPostExecute(Object rtn) {
		List<ResourceInfo> results = (List<ResourceInfo>) rtn;
		dispatchResults(results);
	}

	public void dispatchResults(List<ResourceInfo> results) {
		if (null != callback && null != results && results.size() > 0) {
			callback.onResults(results);
		} else {
			callback.onEmpty();
		}
	}

	/**
	 * 对本地不存在的资源请求FAQ接口，写入返回的路径；请求无结果的资源从列表中移除
	 */
	public List<ResourceInfo> fetchResults(List<ResourceInfo> results) {
		if (null != results && results.size() > 0) {
			Iterator<ResourceInfo> iterator = results.iterator();
			while (iterator.hasNext()) {
				ResourceInfo path = iterator.next();
				// Resources whose local file exists, or whose url is empty, are kept unchanged and
				// never requested.
				if (!ScreenUtil.fileExists(path.localPath)
						&& StringUtil.isNotEmpty(path.url)) {
					// 请求FAQ接口，获取资源路径
					String response = FileUploader.upload(
							buildRequestUrl(),
							buildParams(), path.url);
					// An empty response removes the resource from the list in place through the
					// iterator. A response with no non-empty result, or with JSON that cannot be
					// parsed, keeps the resource with its old localPath.
					if (!TextUtils.isEmpty(response)) {
						try {
							JSONObject json = new JSONObject(response);
							if (json.has("result")) {
								if (!TextUtils.isEmpty(json.getString("result"))) {
									path.localPath = json.optString("result");
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						iterator.remove();
					}
				}
			}
		}
		return results;
	}

	/**
	 * 
	 * @return FAQ接口的请求地址
	 */
	public String buildRequestUrl() {
		// pkey hashes the unencoded date with the configured personal key, while the query copy
		// escapes only spaces, as %20.
		String date = DateUtils.formatDateTime(new Date());
		String personal_key = ConfigManager.getInstance().getConfig().getProperty("personal_key");
		String encodedDate = date.replace(" ", "%20");
		String pkey = HashUtil.hash(date + personal_key);

		String path = AppConstants.MEMBER_API_PATH;
		String memberapi = ConfigManager.getInstance().getConfig().getProperty("memberapi");
		String str = memberapi + path + "?" + "pkey=" + pkey
				+ "&time=" + encodedDate;
		return str;
	}

	/**
	 * 构建请求参数
	 */
	private Map<String, String> buildParams() {
		Map<String, String> params = new HashMap<String, String>();
		// This time comes from its own new Date, so it can differ from the URL's time if the
		// second changes between the two calls; each request also gets a fresh random long.
		String time = DateUtils.formatDateTime(new Date());

		String appkey = "YOUR_FAQ_KEY";

		String securecode = HashUtil.hash(appkey + time, 16);
		params.put("origin", "FAQ");
		params.put("time", time);
		params.put("securecode", securecode);
		params.put("random", String.valueOf(new Random().nextLong()));
		return params;
	}

}
