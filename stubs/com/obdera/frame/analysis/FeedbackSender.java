// Stands in for the maker's in-house framework (not served by any registry): only the members the app calls.
package com.obdera.frame.analysis;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.model.Feedback;
import com.obdera.frame.util.VersionUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Uploads a feedback in the background: a POST to memberapi + AnalysisConfig.FEEDBACK_PATH with the
 * form fields content, contact, version (the app's versionName) and platform ("android").
 */
public class FeedbackSender {

	private final Context context;

	public FeedbackSender(Context context) {
		this.context = context;
	}

	public void send(final Feedback feedback) {
		final String version = VersionUtil.getVersionName(context);
		StringRequest request = new StringRequest(com.android.volley.Request.Method.POST,
				AnalysisConfig.memberApi() + AnalysisConfig.FEEDBACK_PATH, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("FeedbackSender", "feedback sent: " + response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.w("FeedbackSender", "feedback not sent: " + error);
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("content", feedback.getContent() == null ? "" : feedback.getContent());
				params.put("contact", feedback.getContact() == null ? "" : feedback.getContact());
				params.put("version", version);
				params.put("platform", "android");
				return params;
			}
		};
		BaseApplication.getInstance().getRequestQueue().add(request);
	}
}
