/*
 * Posts a user's help question about a scanned question or knowledge point and reports the
 * server's reply through a ScanCallback. The constructor captures the target objects, the topic id
 * when replying into an existing topic, and a title from cardInfo. upload picks the signing fields
 * from type and useTopic, adds card details for some types and queues the request. parseResponse
 * turns the JSON reply into a Message: what is 0 with a ScanFaq, 1 with the server's msg, and -2
 * on unreadable JSON or a network error.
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
import com.obdera.chinaacc.ebook.scan.model.ScanContent;
import com.obdera.chinaacc.ebook.scan.model.ScanFaq;
import com.obdera.chinaacc.ebook.scan.model.ScanPoint;
import com.obdera.chinaacc.ebook.scan.model.ScanQuestion;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.util.VersionUtil;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传求助
 * 
 */
public class FaqUploadRequest {

	private ScanFaq faqItem;
	private ScanQuestion questionInfo;
	private ScanPoint pointInfo;
	private String type;
	private Context context;
	/**
	 * When true, the post goes into the existing topic taken from faqItem instead of being tied to
	 * a question or point id.
	 */
	private boolean useTopic;
	private String topicId;
	private ScanCallback listener;
	/**
	 * Holds the last server msg; the JSON failure path sends whatever is here, which is null until
	 * a non-success reply has arrived.
	 */
	private String errorMsg;
	/**
	 * Stays empty when no cardInfo is given, so the title sent is then just the suffix.
	 */
	private String title = "";
	private ScanContent cardInfo;

	public FaqUploadRequest(Context context, ScanFaq faqItem, String type,
			ScanQuestion questionInfo, ScanPoint pointInfo, boolean useTopic,
			ScanCallback listener, ScanContent cardInfo) {
		this.faqItem = faqItem;
		this.questionInfo = questionInfo;
		this.pointInfo = pointInfo;

		this.type = type;
		this.useTopic = useTopic;

		if (useTopic)
			topicId = faqItem.getTopicId();
		this.cardInfo = cardInfo;
		if (cardInfo != null) {
			this.title = cardInfo.getTitle();
		}
		this.context = context;
		this.listener = listener;
	}

	public void upload() {
		String url = AppConfig.getMemberApi()
				+ AppConstants.FAQ_UPLOAD_URL;
		FormStringRequest request = new FormStringRequest(
				StringRequest.Method.POST,
				url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Logger.log("ScanFaqUploadRequest", response);
						if (listener != null) {
							parseResponse(response);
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
			String pkey = "";
			String time = DateUtils.formatDateTime(new Date());
			// Only "3" takes the question branch; every other type, including "4", signs with
			// pointInfo, which must then be non-null.
			if ("3".equals(type)) {
				// 问答_问题
				if (useTopic) {
					// 使用topicId
					pkey = HashUtil.hash(PageExtra.getUserId()
							+ questionInfo.getCorrectCount() + time + "1"
							+ AppConfig.getPersonalKey());
					params.put("topicID", topicId);
				} else {
					// A new question adds the question option value between uid and the board
					// value, and qpFlag 1 marks a question post.
					pkey = HashUtil.hash(PageExtra.getUserId()
							+ questionInfo.getOption() + questionInfo.getCorrectCount()
							+ time + "1" + AppConfig.getPersonalKey());
					params.put("questionID", "" + questionInfo.getOption());
					params.put("qpFlag", "1");
				}

				params.put("boardID", "" + questionInfo.getCorrectCount());

			} else {
				// 问答_知识点
				if (useTopic) {
					// 使用topicId
					pkey = HashUtil.hash(PageExtra.getUserId()
							+ pointInfo.getBoardId() + time + "1"
							+ AppConfig.getPersonalKey());
					params.put("topicID", topicId);
				} else {
					// Both point branches hash the same fields: uid, board id, time, "1" and key.
					// They differ only in sending topicID versus pointID with qpFlag 2.
					pkey = HashUtil.hash(PageExtra.getUserId()
							+ pointInfo.getBoardId() + time + "1"
							+ AppConfig.getPersonalKey());
					params.put("pointID", "" + pointInfo.getPointId());
					params.put("qpFlag", "2");
				}
				params.put("boardID", "" + pointInfo.getBoardId());
			}

			params.put("pkey", pkey);
			params.put("time", time);

			params.put("uid", PageExtra.getUserId());
			params.put("userName", PageExtra.getUserName());
			params.put("content", faqItem.getContent());

			// Types "5" and "6" send peakCardFlag 2 and types "3" and "4" send 1; any other type
			// sends neither the flag nor a title.
			if ("6".equals(type) || "5".equals(type)) {
				params.put("peakCardFlag", "2");
				// The suffix is appended unless the title already ends with it, e.g. "Ch1" becomes
				// "Ch1" plus the suffix, while a title already ending in it is sent unchanged.
				if (StringUtil.isEmpty(title) || !title.endsWith("蜂博士知识点")) {
					params.put("title", title + "蜂博士知识点");
				} else {
					params.put("title", title);
				}
			}
			else if ("3".equals(type) || "4".equals(type)) {
				params.put("peakCardFlag", "1");
				if (StringUtil.isEmpty(title) || !title.endsWith("二维码扫描")) {
					params.put("title", title + "二维码扫描");

				} else {
					params.put("title", title);
				}
				if (cardInfo != null) {
					// cardId
					if (!StringUtil.isEmpty(cardInfo.getTitle())
							&& !cardInfo.getTitle().equals("0")) {
						params.put("cardID", "" + cardInfo.getTitle());
					}
					// pageNum
					if (!StringUtil.isEmpty("" + cardInfo.getTotalCount())
							&& cardInfo.getTotalCount() != 0) {
						params.put("pageNum", "" + cardInfo.getPaperId());
						params.put("totleNum", "" + cardInfo.getTotalCount());
					}
				}
			}
			params.put("platformSource", "1");
			params.put("version", VersionUtil.getVersionName(context));

			Logger.log("ScanFaqUploadRequest", StringUtil.buildUrl(url, params));
		} catch (AuthFailureError e) {
			e.printStackTrace();
		}
		BaseApplication.getInstance().getRequestQueue().add(request);
	}

	/**
	 * Called only when a listener exists; the returned ScanFaq is filled only on code "1".
	 */
	private ScanFaq parseResponse(String content) {
		ScanFaq faq = new ScanFaq();
		Message msg = Message.obtain();
		try {
			JSONObject obj = new JSONObject(content);
			if (obj != null) {
				if ("1".equals(obj.optString("code"))) {
					faq.setTopicId(obj.optString("topicID"));
					faq.setFaqId(obj.optString("faqID"));
					faq.setCreateTime(obj.optString("createTime"));
					msg.what = 0;
					msg.obj = faq;
				} else {
					msg.what = 1;
					// The msg is kept in errorMsg as well as sent in obj.
					errorMsg = obj.optString("msg");
					msg.obj = errorMsg;
				}
				listener.onMessage(msg);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			// Malformed JSON is reported with the same -2 code as a network error.
			msg.what = -2;
			msg.obj = errorMsg;
			listener.onMessage(msg);
		}

		return faq;
	}
}
