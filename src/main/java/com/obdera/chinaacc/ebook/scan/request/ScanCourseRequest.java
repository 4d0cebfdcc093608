/*
 * Fetches knowledge points and teaching entries for a named point over a row range from the member
 * API, parses the JSON reply into a ScanResult and reports it to a ScanCallback as an android
 * Message. setPointAndRow must be called before requestCoursePoints, because the request
 * parameters and signature are built from pointName and rowStart. requestCoursePoints sends a form
 * request through the application's Volley queue. The success listener hands the body to
 * parseCourseResponse, and both listeners post a Message whose what is 0 (result in obj), -1
 * (unusable reply) or -2 (network error).
 */
package com.obdera.chinaacc.ebook.scan.request;

import android.os.Message;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.app.request.FormStringRequest;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.scan.callback.ScanCallback;
import com.obdera.chinaacc.ebook.scan.model.ScanPoint;
import com.obdera.chinaacc.ebook.scan.model.ScanResult;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.DigestUtil;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.UrlUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScanCourseRequest {
	
	/**
	 * Optional receiver of every outcome message; when null, replies are still parsed but nothing
	 * is reported.
	 */
	private ScanCallback callback;
	
	private String pointName;
	
	/**
	 * Start of the requested row range; the end value sent is always this plus 4.
	 */
	private int rowStart;
	
	public ScanCourseRequest(ScanCallback callback){
		this.callback = callback;
	}
	
	public void setPointAndRow(String pointName, int rowStart){
		this.pointName = pointName;
		this.rowStart = rowStart;
	}
	
	/**
	 * Builds the form request, fills its parameters and signature, then queues it; the reply
	 * arrives later on the listeners, so the outcome is only visible through the callback.
	 */
	public void requestCoursePoints(){
		String url = AppConfig.getMemberApi() + AppConstants.SCAN_COURSE_PATH;
		FormStringRequest request = new FormStringRequest(url, new Response.Listener<String>() {
			@Override
			public void onResponse(String s) {
				Logger.log("ScanCourseRequest", "response: " + s);
				ScanResult result = parseCourseResponse(s);
				if (callback != null) {
					Message message = Message.obtain();
					// A null result covers both a body that is not JSON and a reply code other
					// than 1 or 2.
					if (result == null) {
						message.what = -1;
					} else {
						message.what = 0;
						message.obj = result;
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
			// The time string is computed once so the signed and sent values match. The digest
			// input is the sent values concatenated without separators, followed by the time and
			// the personal key; for pointName "A" and rowStart 1 it starts with "A15" and then the
			// time.
			String pkey = DigestUtil.digest(pointName + String.valueOf(rowStart) + String.valueOf(rowStart + 4) + time + AppConfig.getPersonalKey());
			request_param.put("pointName", pointName);
			request_param.put("rowNumStart", String.valueOf(rowStart));
			request_param.put("rowNumEnd", String.valueOf(rowStart + 4));
			request_param.put("platformSource", "1");
			request_param.put("version", PageExtra.getVersionName());
			request_param.put("time", time);
			request_param.put("pkey", pkey);
			Logger.log("ScanCourseRequest", UrlUtil.buildUrl(url, request_param));
		} catch (AuthFailureError e) {
			e.printStackTrace();
		}
		BaseApplication.getInstance().getRequestQueue().add(request);
	}
	
	/**
	 * Returns null unless the reply code is 1 or 2; otherwise it returns a ScanResult whose total
	 * holds that code, with point and item lists that may be empty. A missing array leaves its
	 * list empty, entries that are not JSON objects are skipped, and missing numeric fields read
	 * as 0 through optInt.
	 */
	private ScanResult parseCourseResponse(String result){
		ScanResult scanResult = null;
		ArrayList<ScanPoint> pointList = new ArrayList<ScanPoint>();
		ArrayList<ScanResult.Item> itemList = new ArrayList<ScanResult.Item>();
		try {
			JSONObject object = new JSONObject(result);
			int code = object.optInt("code");
			if (code == 1 || code == 2) {
				// only handed out once parsing has finished
				ScanResult parsed = new ScanResult();
				parsed.setTotal(code);
				JSONArray pointListArray = object.optJSONArray("pointList");
				if (pointListArray != null) {
					for (int i = 0; i < pointListArray.length(); i++) {
						JSONObject pointObject = pointListArray.optJSONObject(i);
						if (pointObject == null) {
							continue;
						}
						ScanPoint scanPoint = new ScanPoint();
						scanPoint.setPointName(pointObject.optString("pointName"));
						// Numeric ids are read with optInt and then turned into strings, so an
						// absent boardID becomes "0" rather than an empty string.
						scanPoint.setBoardId(String.valueOf(pointObject.optInt("boardID")));
						scanPoint.setCreateTime(pointObject.optString("createTime"));
						scanPoint.setCourseId(pointObject.optInt("courseID"));
						scanPoint.setTotalCount(pointObject.optInt("faqCnt"));
						scanPoint.setPointLevel(pointObject.optInt("pointLevel"));
						scanPoint.setPointId(String.valueOf(pointObject.optInt("pointID")));
						scanPoint.setChapterID(String.valueOf(pointObject.optInt("chapterID")));
						scanPoint.setDoCount(pointObject.optInt("ebookCnt"));
						scanPoint.setPointYear(pointObject.optInt("pointYear"));
						scanPoint.setCourseName(pointObject.optString("courseName"));
						scanPoint.setSortNo(pointObject.optInt("courseCnt"));
						pointList.add(scanPoint);
					}
				}
				JSONArray pointTeachListArray = object.optJSONArray("pointTeachList");
				if (pointTeachListArray != null) {
					for (int i = 0; i < pointTeachListArray.length(); i++) {
						JSONObject teachObject = pointTeachListArray.optJSONObject(i);
						if (teachObject == null) {
							continue;
						}
						// Item is an inner class, so each one is created through the result
						// instance it belongs to. Its name holds the pointID as text, and its
						// value holds the raw teacherList string.
						ScanResult.Item item = parsed.new Item();
						item.setName(String.valueOf(teachObject.optInt("pointID")));
						item.setValue(teachObject.optString("teacherList"));
						itemList.add(item);
					}
				}
				parsed.setPoints(pointList);
				parsed.setItems(itemList);
				scanResult = parsed;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.log("SearchPointRequest", e.toString());
		}
		return scanResult;
	}

}
