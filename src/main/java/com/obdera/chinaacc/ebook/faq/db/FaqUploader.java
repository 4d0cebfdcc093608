/*
 * Reports locally unread FAQ ids to the server and marks them read locally once the server
 * accepts. uploadFaqIds loads getUnreadFaqs() from UserFaqDao and joins their ids with commas. It
 * signs the ids and the time with the personal key and posts them as form fields.
 * handleUploadResponse marks exactly that list as read when the JSON reply has code "1". Nothing
 * is sent when logged out, offline, or when nothing is unread.
 */
package com.obdera.chinaacc.ebook.faq.db;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.app.request.FormStringRequest;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.faq.entity.Faq;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.util.NetworkUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FaqUploader
{

	/**
	 * Unlike FaqFetcher's instance, this one is never reset, so it keeps the context it was first
	 * created with.
	 */
	private static FaqUploader instance;

	private Context context;

	private UserFaqDao faqStore;

	public FaqUploader(Context context)
	{
		this.context = context;
		this.faqStore = new UserFaqDao();
	}

	public static FaqUploader getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new FaqUploader(context);
		}
		return instance;
	}

	public void uploadFaqIds()
	{
		boolean login = PageExtra.isLoggedIn();

		if (!login)
		{
			return;
		}

		// final so the response listener captures the same list whose ids were sent; only those
		// are marked read.
		final List<Faq> faqs;
		try
		{
			faqs = faqStore.getUnreadFaqs();
			if (faqs == null)
			{
				return;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			return;
		}

		if (faqs.size() == 0)
		{
			return;
		}

		StringBuilder faqIds = new StringBuilder();
		// Ids "a", "b" and "c" become "a,b,c", with no trailing comma.
		for (int i = 0, count = faqs.size(); i < count; i++)
		{
			faqIds.append(faqs.get(i).getBookId());
			if (i != count-1)
			{
				faqIds.append(",");
			}
		}

		if (NetworkUtil.isConnected(context.getApplicationContext()))
		{
			String time = DateUtils.formatDateTime(new Date());
			// The hash covers the joined id string and the time, not the user id.
			String pkey = HashUtil.hash(faqIds.toString() + time
					+ AppConfig.getPersonalKey());
			String url = AppConfig.getMemberApi() + AppConstants.FAQ_MARK_READ;
			FormStringRequest request = new FormStringRequest(
					Request.Method.POST,
					url,
					new Response.Listener<String>()
					{
						@Override
						public void onResponse(String response)
						{
							handleUploadResponse(faqs, response);
						}

					}, new Response.ErrorListener()
					{
						@Override
						public void onErrorResponse(VolleyError error)
						{
							error.printStackTrace();
						}
					});
			// The fields are added to the map returned by getParams. If that call throws
			// AuthFailureError, the request is still queued.
			try
			{
				Map<String, String> params = request.getParams();
				params.put("pkey", pkey);
				params.put("time", time);
				params.put("faqIDs", faqIds.toString());
			} catch (AuthFailureError e)
			{
				e.printStackTrace();
			}
			BaseApplication.getInstance().getRequestQueue().add(request);
		}
	}

	private void handleUploadResponse(List<Faq> faqs, String response)
	{
		JSONObject obj;
		try
		{
			obj = new JSONObject(response);
			String responseCode = obj.optString("code");
			// Any other code, a failed request or malformed JSON leaves the questions unread, so a
			// later call sends their ids again.
			if ("1".equals(responseCode))
			{
				for (Faq faq : faqs)
				{
					faqStore.markAsRead(faq.getBookId());
				}
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
}
