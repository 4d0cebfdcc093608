/*
 * Uploads memberref to the member API on a worker thread and passes the server's "result" field to
 * a Callback. execute(memberref) runs doInBackground on a new thread; it builds a signed URL and
 * signature parameters and calls FileUploader.upload. The raw reply comes back through
 * BackgroundTask's Handler to onPostExecute and then onResult, which parses it.
 */
package com.obdera.chinaacc.ebook.shelf.network;

import android.text.TextUtils;

import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.util.FileUploader;
import com.obdera.frame.config.ConfigManager;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.util.TimeUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberApiTask extends BackgroundTask {

	public Callback callback;

	public void onResult(String result) {

		// An empty string from parseResult, whether from an empty reply, bad JSON or a missing
		// result key, goes to onFailure; a null callback skips both.
		String r = parseResult(result);
		if (callback != null && !TextUtils.isEmpty(r)) {
			callback.onSuccess(r);
		} else if (callback != null) {
			callback.onFailure();
		}
	}

	public interface Callback {

		public void onFailure();

		public void onSuccess(String memberref);
	}

	public MemberApiTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	public void onPreExecute() {

	}

	@Override
	public void onPostExecute(Object result) {
		onResult((String) result);
	}

	@Override
	public Object doInBackground(Object param) {
		return uploadFile((String) param);
	}

	/**
	 * uploadFile:(把文件memberref连同签名参数上传, 返回服务器的应答). <br/>
	 */
	public String uploadFile(String memberref) {

		String url = buildUrl();
		Map<String, String> paramsMap = buildParams();
		return FileUploader.upload(url, paramsMap, memberref);
	}

	/**
	 * buildUrl:(构建用于访问member-api的url). <br/>
	 */
	public String buildUrl() {
		Date date = new Date();
		String now = TimeUtil.format(date);
		String pkey = ConfigManager.getInstance().getProperties().getProperty("personal_key");
		// The URL is built by string concatenation, so spaces in the time are escaped by hand; the
		// hash uses the unescaped time.
		String time = now.replace(" ", "%20");
		String md5 = HashUtil.hash(now + pkey);
		String path = AppConstants.MEMBER_API_PATH;
		String url = ConfigManager.getInstance().getProperties().getProperty("memberapi") + path
				+ "?pkey=" + md5 + "&time=" + time;
		return url;
	}

	/**
	 * buildParams:(用于签名的参数). <br/>
	 */
	private Map<String, String> buildParams() {
		Map<String, String> paramMap = new HashMap<String, String>();
		String time = TimeUtil.format(new Date());
		String origin = "FAQ";
		// securecode hashes a fixed prefix, the origin and the time down to length 16; random is a
		// fresh long on each call.
		String securecode = "SECURE_CODE_KEY" + origin + time;
		securecode = HashUtil.hashToLength(securecode, 16);
		String random = String.valueOf(new Random().nextLong());
		paramMap.put("origin", origin);
		paramMap.put("time", time);

		paramMap.put("securecode", securecode);
		paramMap.put("random", random);
		return paramMap;
	}

	private String parseResult(String result) {

		String r = "";
		if (!TextUtils.isEmpty(result)) {
			try {
				JSONObject response = new JSONObject(result);
				if (response.has("result")) {
					r = response.getString("result");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return r;
	}
}
