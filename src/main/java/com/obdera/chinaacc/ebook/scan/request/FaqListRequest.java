/*
 * Loads a page of question-and-answer entries for either a question (type "0") or a knowledge
 * point (type "1") and reports them through a ScanCallback. The constructor picks the endpoint and
 * keeps only the matching info object. request signs the parameters for that type and queues the
 * call. On a response, parseFaqList fills the faqList and resultCode fields, and the listener
 * message then reads them. what is 0 with the list and the code on success, -1 when parsing fails
 * and -2 on a network error.
 */
package com.obdera.chinaacc.ebook.scan.request;

import android.content.Context;
import android.os.Message;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obdera.chinaacc.ebook.app.request.FormStringRequest;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.scan.callback.ScanCallback;
import com.obdera.chinaacc.ebook.scan.model.ScanFaq;
import com.obdera.chinaacc.ebook.scan.model.ScanPoint;
import com.obdera.chinaacc.ebook.scan.model.ScanQuestion;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.util.VersionUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaqListRequest {

	/**
	 * Chooses both the endpoint and the signing branch; values other than "0" and "1" leave url
	 * null and pkey null.
	 */
	public String type;
	private ScanQuestion questionInfo;
	private ScanPoint pointInfo;
	private String startIndex;
	private String endIndex;
	private ScanCallback listener;
	private Context context;
	private String url;
	/**
	 * Written only by parseFaqList, and only when the returned array is non-empty.
	 */
	private ArrayList<ScanFaq> faqList;
	/**
	 * Server code as an int, passed in arg1 so the caller can tell code 1 from code 2.
	 */
	private int resultCode;

	public FaqListRequest(Context context, String type,
			ScanQuestion questionInfo, ScanPoint pointInfo, String startIndex,
			String endIndex, ScanCallback listener) {
		this.type = type;

		// Only the info object matching the type is stored; the other stays null, so request reads
		// only the one for its type.
		if ("0".equals(type)) {
			// 问答列表-问题详情
			url = AppConfig.getMemberApi()
					+ AppConstants.FAQ_QUESTION_LIST_URL;
			this.questionInfo = questionInfo;

		} else if ("1".equals(type)) {
			// 问答列表-知识点详情
			url = AppConfig.getMemberApi()
					+ AppConstants.FAQ_POINT_LIST_URL;
			this.pointInfo = pointInfo;
		}

		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.context = context;
		this.listener = listener;
	}

	public void request() {
		FormStringRequest request = new FormStringRequest(
				StringRequest.Method.POST,
				url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Logger.log("ScanFaqGetListRequest", response);
						if (listener != null) {
							Message msg = Message.obtain();
							// Parsing runs only when a listener exists, so without one the faqList
							// and resultCode fields are never updated.
							boolean isSuc = parseFaqList(response);
							if (!isSuc) {
								msg.what = -1;
							} else {
								msg.what = 0;
								msg.obj = faqList;
								msg.arg1 = resultCode;
							}
							listener.onMessage(msg);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (listener != null) {
							Message msg = Message.obtain();
							msg.what = -2;
							listener.onMessage(msg);
						}
					}
				});

		try {
			Map params = request.getParams();
			String time = DateUtils.formatDateTime(new Date());
			String pkey = null;
			// The question branch signs "1", the question option value, time and key, and leaves
			// the paging indexes out of the hash.
			if ("0".equals(type)) {
				pkey = HashUtil.hash("1" + questionInfo.getOption()
						+ time + AppConfig.getPersonalKey());
				params.put("questionID", questionInfo.getOption());
				params.put("boardID", "" + questionInfo.getCorrectCount());
			} else if ("1".equals(type)) {
				// The point branch also hashes startIndex and endIndex, e.g. point "9", indexes
				// "1" and "10" and time T give hash("19110"+T+key).
				pkey = HashUtil.hash("1" + pointInfo.getPointId() + startIndex
						+ endIndex + time + AppConfig.getPersonalKey());
				params.put("pointID", pointInfo.getPointId());
				params.put("boardID", "" + pointInfo.getBoardId());
			}
			params.put("startIndex", startIndex);
			params.put("endIndex", endIndex);
			params.put("pkey", pkey);
			params.put("time", time);

			params.put("platformSource", "1");
			params.put("version", VersionUtil.getVersionName(context));
			// uid is sent only for a logged-in user, and it is not part of either signature.
			if (PageExtra.isLoggedIn()) {
				params.put("uid", PageExtra.getUserId());
			}

			Logger.log("ScanFaqGetListRequest", StringUtil.buildUrl(url, params));
		} catch (AuthFailureError e) {
			e.printStackTrace();
		}
		BaseApplication.getInstance().getRequestQueue().add(request);
	}

	/**
	 * Returns true when code is "1" or "2" and EssentialFaqList exists, even if the array is
	 * empty.
	 */
	private boolean parseFaqList(String content) {
		boolean isHaveHeadList = false;
		try {
			JSONObject obj = new JSONObject(content);
			String code = obj.optString("code");
			try {
				// A non-numeric code leaves resultCode at its previous value, which is 0 on a
				// fresh instance.
				resultCode = Integer.parseInt(code);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if ("1".equals(code) || "2".equals(code)) {
				JSONArray array = obj.optJSONArray("EssentialFaqList");
				if (array != null) {
					int size = array.length();
					// For an empty array faqList is not replaced, so the success message carries
					// null or a list from an earlier call on this instance.
					if (size != 0) {
						JSONObject item;
						faqList = new ArrayList<ScanFaq>();
						for (int i = 0; i < size; i++) {
							// getJSONObject throws on a non-object entry; the catch below then
							// makes the method return false, because the flag is set only after
							// the loop.
							item = array.getJSONObject(i);
							ScanFaq faq = new ScanFaq();
							faq.setFaqId(item.optString("faqID"));
							faq.setContent(item.optString("content"));
							faq.setTitle(item.optString("title"));
							faq.setCategoryId(item.optString("categoryID"));
							faq.setTopicId(item.optString("topicID"));
							faq.setBoardId(item.optString("boardID"));
							faq.setAnswer(item.optString("answer"));
							faq.setAnswerTime(item.optString("answerTime"));
							faq.setAnswererName(item.optString("answererName"));
							faq.setIsAnswer(item.optString("isAnswer"));
							faq.setUserName(item.optString("userName"));
							faqList.add(faq);
						}
					}
					isHaveHeadList = true;
				} 
			} 

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isHaveHeadList;
	}
}
