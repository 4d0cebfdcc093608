/*
 * Fetches a playable video address for one course video and reports it to a ScanCallback.
 * setVideoInfo must be called before requestVideoUrl, because the signature and the videoID and
 * innerCwareID parameters are all read from that object, and a null one throws before the request
 * is queued. On success, the same object gets its video URL filled in and is returned as the
 * message obj. Replies can also change the stored count of free views in AppPreferences.
 */
package com.obdera.chinaacc.ebook.scan.request;

import android.os.Message;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.app.request.FormStringRequest;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.scan.callback.ScanCallback;
import com.obdera.chinaacc.ebook.scan.model.ScanCware;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.DigestUtil;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.UrlUtil;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class ScanVideoUrlRequest {
	
	private ScanCallback callback;
	
	/**
	 * Shared between building the request and handling its reply; the listener writes the URL into
	 * this same instance.
	 */
	private ScanCware videoInfo;
	
	public ScanVideoUrlRequest(ScanCallback callback){
		this.callback = callback;
	}
	
	public void setVideoInfo(ScanCware info){
		this.videoInfo = info;
	}
	
	public void requestVideoUrl(){
		String url = AppConfig.getMemberApi() + AppConstants.SCAN_VIDEO_URL_PATH;

		FormStringRequest request = new FormStringRequest(url, new Response.Listener<String>() {

			@Override
			public void onResponse(String s) {
				Logger.log("ScanVideoUrlRequest", "response: " + s);
				if (callback != null) {
					Message message = Message.obtain();
					JSONObject jsonObject = null;
					try {
						jsonObject = new JSONObject(s);
						// freeCount is read as a string and only parsed when the code is 1; a
						// value that is not an integer throws NumberFormatException and ends in
						// the catch branch with what -1.
						String freeCount = jsonObject.optString("freeCount");
						int code = jsonObject.optInt("code");
						// Codes 1 and 2 both succeed with what 0 and arg1 10001; only code 1
						// updates the stored free count.
						if (code == 1 || code == 2) {
							JSONObject videoInfoObj = jsonObject.optJSONObject("videoInfo");
							videoInfo.setVideoUrl(videoInfoObj.optString("videourl"));
							if (code == 1) { // 当前用户的免费剩余数
								AppPreferences.getInstance().setScanCourseVideoCount(Integer.parseInt(freeCount));
							}
							message.what = 0;
							message.arg1 = 10001;
							message.obj = videoInfo;
						} else if (jsonObject.optInt("code") == -1){
							message.what = 100;
							message.obj = jsonObject.opt("msg");
							// 将剩余次数置0
							AppPreferences.getInstance().setScanCourseVideoCount(0);
						} else {
							message.what = -1; 
							message.obj = jsonObject.opt("msg");
						}
					} catch (Exception e) {
						e.printStackTrace();
						Logger.log("QuestionAnalysisRequest", e.toString());
						message.what = -1; 
						message.obj = jsonObject != null ? jsonObject.opt("msg") : null;
					}
					callback.onMessage(message);
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError arg0) {
				if (callback != null) {
					Message message = Message.obtain();
					message.what = -2;
					callback.onMessage(message);
				}
			}
		});
		try {
			Map<String, String> request_param = request.getParams();

			String time = DateUtils.formatDateTime(new Date());
			// The digest input is videoID, innerCwareID, the user id, the literal "1", the time
			// and the personal key, concatenated. For videoID 12, innerCwareID 34 and user "7", it
			// starts "123471" and then the time.
			String pkey = DigestUtil.digest(videoInfo.getVideoID() + "" + videoInfo.getInnerCwareID() + PageExtra.getUserId() + "1" + time + AppConfig.getPersonalKey());
			request_param.put("userID", PageExtra.getUserId());
			request_param.put("videoID", videoInfo.getVideoID() + "");
			request_param.put("innerCwareID", videoInfo.getInnerCwareID() + "");
			request_param.put("platformSource", "1");
			request_param.put("version", PageExtra.getVersionName());
			request_param.put("time", time);
			request_param.put("pkey", pkey);
			
			// cdn is sent but is not part of the signature.
			request_param.put("cdn", "1");
			Logger.log("ScanVideoUrlRequest", UrlUtil.buildUrl(url, request_param));
		} catch (AuthFailureError e) {
			e.printStackTrace();
		}
		BaseApplication.getInstance().getRequestQueue().add(request);
	}

}
