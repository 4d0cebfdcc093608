/*
 * Fetches the courses tied to a set of scanned point ids and hands the outcome to a ScanCallback
 * as an android Message. setParams must run before request, because request signs and sends the
 * stored pointIds and guid, and parseCourse later writes courseId to preferences. request builds a
 * signed form request and queues it on the application's Volley queue. Its response listener runs
 * parseCourse to turn the JSON into a ScanCwareGroup. Message.what is 0 on success, -1 when
 * parsing yields nothing and -2 on a network error.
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
import com.obdera.chinaacc.ebook.scan.model.ScanCwareGroup;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CourseRequest {

	/**
	 * Point ids sent as pointidStr and also folded into pkey.
	 */
	private String pointIds;
	private String guid;
	private String courseId;
	/**
	 * Receives every outcome; when it is null, responses and errors are dropped silently.
	 */
	private ScanCallback listener;

	public CourseRequest(ScanCallback listener) {
		this.listener = listener;
	}

	/**
	 * The second argument is stored in courseId, which is the value parseCourse writes to
	 * preferences when an item is paid.
	 */
	public void setParams(String pointIds, String userId, String guid) {
		this.pointIds = pointIds;
		this.courseId = userId;
		this.guid = guid;
	}

	public void request() {
		String url = AppConfig.getMemberApi()
				+ AppConstants.SCAN_COURSE_URL;
		FormStringRequest request = new FormStringRequest(
				url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Logger.log("ScanCourseRequest", "response: " + response);
						// A null group covers invalid JSON, a code other than 1 and any exception
						// during parsing.
						ScanCwareGroup group = parseCourse(response);
						if (listener != null) {
							Message message = Message.obtain();
							if (group == null) {
								message.what = -1;
							} else {
								message.what = 0;
								// Success messages carry the fixed arg1 value 1000 and the group
								// in obj.
								message.arg1 = 1000;
								message.obj = group;
							}
							listener.onMessage(message);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						if (listener != null) {
							Message message = Message.obtain();
							// -2 separates transport failures from the -1 parse failure and
							// carries no payload.
							message.what = -2;
							listener.onMessage(message);
						}
					}
				});
		try {
			// The request's parameter map is filled in place before queueing; if getParams throws
			// AuthFailureError, the request is still queued without these fields.
			Map<String, String> params = request.getParams();
			String time = DateUtils.formatDateTime(new Date());
			// The signature concatenates uid, guid, pointIds, time and the personal key in that
			// order, e.g. uid "12", guid "g", pointIds "5" and time T hash "12g5"+T+key; one time
			// string feeds both the hash and the time parameter.
			String pkey = HashUtil.hash(PageExtra.getUserId() + guid
					+ pointIds + time + AppConfig.getPersonalKey());
			params.put("uid", PageExtra.getUserId());
			params.put("guid", guid);
			params.put("pointidStr", pointIds);
			params.put("platformSource", "1");
			params.put("version", PageExtra.getVersionName());
			params.put("time", time);
			params.put("pkey", pkey);
			Logger.log("ScanCourseRequest", StringUtil.buildUrl(url, params));
		} catch (AuthFailureError e) {
			e.printStackTrace();
		}
		BaseApplication.getInstance().getRequestQueue().add(request);
	}

	/**
	 * Returns a group only when code is 1; optInt gives 0 for a missing code, so an absent field
	 * also yields null.
	 */
	private ScanCwareGroup parseCourse(String content) {
		ScanCwareGroup group = null;
		JSONObject obj;
		List<ScanCware> cwareList = new ArrayList<ScanCware>();
		try {
			obj = new JSONObject(content);
			if (obj.optInt("code") == 1) {
				ScanCwareGroup parsed = new ScanCwareGroup();
				parsed.setTotal(obj.optInt("videocount")); // 可看的课程数量
				// Preferences are written before the list is parsed, so the count is stored even
				// if a later step throws and null is returned.
				AppPreferences.getInstance().setScanCourseVideoCount(parsed.getTotal());
				parsed.setIndex(obj.optInt("cwarecount"));
				parsed.setTitle(obj.optString("skipurl"));

				JSONArray array = obj.optJSONArray("cwareList");
				JSONObject cobj;
				if (array != null) {
					// Entries that are not JSON objects are skipped, so the list can be shorter
					// than the array.
					for (int i = 0; i < array.length(); i++) {
						cobj = array.optJSONObject(i);
						if (cobj != null) {
							ScanCware item = new ScanCware();
							item.setCwareImg(cobj.optString("cwareImg")); // 图片地址
							item.setRowNum(cobj.optInt("rownum")); // 序号
							item.setVideoID(cobj.optInt("VideoID")); // 视频资源ID
							item.setInnerCwareID(cobj.optInt("innerCwareID")); // 课程号
							item.setTeacherList(cobj.optString("TeacherList")); // 讲师
							item.setVideoLen(cobj.optInt("VideoLen")); // 视频长度
							item.setMobileClass(cobj.optInt("IsMobileClass")); // 是否移动课程
							item.setVideoName(cobj.optString("VideoName")); // 课程名称
							item.setCYearName(cobj.optString("CYearName")); // 考试年份
							item.setPointID(cobj.optInt("pointID")); // 知识点id
							item.setCwareHomeName(cobj.optString("cwareHomeName")); // 主页名
							item.setTimeStart(cobj.optString("timeStart")); // 开课时间

							int paystas = cobj.optInt("paystas");
							if (1 == paystas) {
								// 已购买
								item.setBuy(true);
								// Every paid item writes the same courseId, so several paid items
								// just repeat one write.
								AppPreferences.getInstance().setQuestPointBought(courseId);
							}
							cwareList.add(item);
						}
					}
				}
				parsed.setCwares(cwareList);
				// 只返回完整解析的结果
				group = parsed;
			}
		} catch (Exception e) {
			// Any exception, including malformed JSON, is swallowed and leaves group null.
			e.printStackTrace();
			Logger.log("QuestionAnalysisRequest", e.toString());
		}
		return group;
	}
}
