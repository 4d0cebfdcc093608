/*
 * Asks the member API for the content behind the current scan code and page. It parses the reply
 * into a ScanContent holding exercises, questions and knowledge points, then reports it to a
 * ScanCallback. Every request input comes from PageExtra's shared state (scan code, scan id, login
 * status and user id), read at the moment requestScanResult runs, so that state must be set first.
 * The request goes through the application's Volley queue. The success listener parses the body
 * with parseScanResult, and both listeners post a Message with what 0 (content in obj), -1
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
import com.obdera.chinaacc.ebook.scan.model.ScanContent;
import com.obdera.chinaacc.ebook.scan.model.ScanExercise;
import com.obdera.chinaacc.ebook.scan.model.ScanPoint;
import com.obdera.chinaacc.ebook.scan.model.ScanQuestion;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.DigestUtil;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.UrlUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 扫描识别结果的请求
 */
public class ScanResultRequest {

	/**
	 * Optional receiver of outcome messages; a null callback stops reporting but not parsing.
	 */
	private ScanCallback callback;

	public ScanResultRequest(ScanCallback callback) {
		this.callback = callback;
	}

	/**
	 * Builds, signs and queues the request; the result arrives asynchronously through the
	 * listeners.
	 */
	public void requestScanResult() {
		String url = AppConfig.getMemberApi() + AppConstants.SCAN_RESULT_PATH;
		FormStringRequest request = new FormStringRequest(url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Logger.log("ScanResultRequest", "response: " + response);

				ScanContent scanContent = parseScanResult(response);
				if (callback != null) {
					Message message = Message.obtain();
					// Null here means the body was not JSON or its code was not 1.
					if (scanContent == null) {
						message.what = -1;
					} else {
						message.what = 0;
						message.obj = scanContent;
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
			String pkey = null;
			// Logged-in users sign with their user id placed first and also send it as uid, while
			// anonymous requests omit both. For user "7", scan code "G" and scan id 3, the digest
			// input is "7G3" followed by the time and the personal key; when logged out it is "G3"
			// followed by the same.
			if (PageExtra.isLoggedIn()) {
				pkey = DigestUtil.digest(PageExtra.getUserId() + PageExtra.getScanCode()
						+ PageExtra.getScanId() + time + AppConfig.getPersonalKey());
				request_param.put("uid", PageExtra.getUserId());
			} else {
				pkey = DigestUtil.digest(PageExtra.getScanCode() + PageExtra.getScanId()
						+ time + AppConfig.getPersonalKey());
			}
			request_param.put("guid", PageExtra.getScanCode());
			// Appending an empty string turns the scan id into its decimal text, the same text
			// that went into the signature.
			request_param.put("pageid", PageExtra.getScanId() + "");
			request_param.put("platformSource", "1");
			request_param.put("time", time);

			request_param.put("version", PageExtra.getVersionName());
			request_param.put("pkey", pkey);
			Logger.log("ScanResultRequest", UrlUtil.buildUrl(url, request_param));
		} catch (AuthFailureError e) {
			e.printStackTrace();
		}
		BaseApplication.getInstance().getRequestQueue().add(request);
	}

	/**
	 * Returns null unless the code is 1. Otherwise every list is set even when its array is
	 * absent, leaving that list empty. Entries that are not JSON objects are skipped, missing
	 * strings become empty and missing numbers become 0.
	 */
	private ScanContent parseScanResult(String result) {
		ScanContent scanContent = null;
		List<ScanQuestion> questionList = new ArrayList<ScanQuestion>();
		List<ScanExercise> exerciseList = new ArrayList<ScanExercise>();
		List<ScanPoint> pointList = new ArrayList<ScanPoint>();
		try {
			JSONObject object = new JSONObject(result);
			int code = object.optInt("code");
			if (code == 1) {
				// only handed out once parsing has finished
				ScanContent parsed = new ScanContent();
				// Server fields land in differently named setters: page goes to paperId, pageCount
				// to totalCount and scanningCount to lessonId. The title is the local scan code,
				// not a field of the reply.
				parsed.setPaperId(object.optInt("page"));
				parsed.setTotalCount(object.optInt("pageCount"));
				parsed.setLessonId(object.optInt("scanningCount"));
				parsed.setName(object.optString("bookname"));
				parsed.setTitle(PageExtra.getScanCode());
				
				JSONArray paperList = object.optJSONArray("paperList");
				if (paperList != null) {
					for (int i = 0; i < paperList.length(); i++) {
						JSONObject paperObject = paperList.optJSONObject(i);
						if (paperObject == null) {
							continue;
						}
						ScanExercise scanExercise = new ScanExercise();
						scanExercise.setPaperType(paperObject.optInt("paperType"));
						scanExercise.setBoardID(paperObject.optInt("boardID"));
						scanExercise.setCreateTime(paperObject.optString("createTime"));
						scanExercise.setPaperID(paperObject.optInt("paperID"));
						scanExercise.setPaperParam(paperObject.optString("paperParam"));
						scanExercise.setStatus(paperObject.optInt("status"));
						scanExercise.setContestEndTime(paperObject.optString("contestEndTime"));
						scanExercise.setContestTimes(paperObject.optInt("contestTimes"));
						// optBoolean gives false when iscontest is missing or is neither a boolean
						// nor a "true" or "false" string.
						scanExercise.setIsContest(paperObject.optBoolean("iscontest"));
						scanExercise.setCreator(paperObject.optInt("creator"));
						scanExercise.setContestTimeLimit(paperObject.optString("contestTimeLimit"));
						scanExercise.setDescription(paperObject.optString("description"));
						scanExercise.setExplainURL(paperObject.optString("explainURL"));
						scanExercise.setPaperViewCatID(paperObject.optInt("paperViewCatID"));
						scanExercise.setOpenStatus(paperObject.optInt("openStatus"));
						scanExercise.setExplanation(paperObject.optString("paperViewName"));
						scanExercise.setContestStartTime(paperObject.optString("contestStartTime"));
						exerciseList.add(scanExercise);
					}
				}
				parsed.setExercises(exerciseList);
				
				JSONArray questionArray = object.optJSONArray("questionList");
				if (questionArray != null) {
					for (int i = 0; i < questionArray.length(); i++) {
						JSONObject questionObject = questionArray
								.optJSONObject(i);
						if (questionObject == null) {
							continue;
						}
						ScanQuestion scanQuestion = new ScanQuestion();
						// Question fields are remapped: content becomes the name, questionID as
						// text becomes the option, and boardID becomes the correct count.
						scanQuestion
								.setName(questionObject.optString("content"));
						scanQuestion.setQuesTypeID(questionObject.optInt("quesTypeID"));
						scanQuestion.setCreateTime(questionObject.optString("createTime"));
						scanQuestion.setQuesViewType(questionObject.optInt("quesviewtype"));
						scanQuestion.setStatus(questionObject.optInt("status"));
						scanQuestion.setOption(String.valueOf(questionObject
								.optInt("questionID")));
						// score is read as a double and then narrowed, so a server value of 2.5 is
						// stored as 2.5.
						scanQuestion.setScore((float) questionObject.optDouble("score", 0));
						scanQuestion.setAnswer(questionObject.optString("answer"));
						scanQuestion.setAnalysis(questionObject.optString("analysis"));
						scanQuestion.setCorrectCount(questionObject.optInt("boardID"));
						questionList.add(scanQuestion);
					}
				}
				parsed.setQuestions(questionList);

				JSONArray pointArray = object.optJSONArray("pointList");
				if (pointArray != null) {
					for (int i = 0; i < pointArray.length(); i++) {
						JSONObject pointObject = pointArray.optJSONObject(i);
						if (pointObject == null) {
							continue;
						}
						ScanPoint scanPoint = new ScanPoint();
						scanPoint.setPointName(pointObject.optString("pointName"));
						// Here boardID is read with optString, so an absent value gives an empty
						// string, whereas ScanCourseRequest turns it into "0"; courseName is not
						// read for this list.
						scanPoint.setBoardId(pointObject.optString("boardID"));
						scanPoint.setCreateTime(pointObject.optString("createTime"));
						scanPoint.setCourseId(pointObject.optInt("courseID"));
						scanPoint.setTotalCount(pointObject.optInt("faqCnt"));
						scanPoint.setPointLevel(pointObject.optInt("pointLevel"));
						scanPoint.setPointId(String.valueOf(pointObject.optInt("pointID")));
						scanPoint.setDoCount(pointObject.optInt("ebookCnt"));
						scanPoint.setChapterID(String.valueOf(pointObject.optInt("chapterID")));
						scanPoint.setPointYear(pointObject.optInt("pointYear"));
						scanPoint.setSortNo(pointObject.optInt("courseCnt"));
						pointList.add(scanPoint);
					}
				}
				parsed.setPoints(pointList);
				scanContent = parsed;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.log("QuestionAnalysisRequest", e.toString());
		}
		return scanContent;
	}
}
