/*
 * Fetches answer counts for the logged-in user and caches them in FaqPrefs. requestFaqAnswers
 * signs the user id and the current time with the personal key and queues a FaqAnswerCountRequest
 * on the shared Volley queue. The listener field stores each entry's count under its getBookId()
 * key and stores their sum under "faq_all_answer_count". The static instance is dropped on a
 * request error and after a non-empty response, so the next getInstance builds a fetcher with the
 * context it is then given.
 */
package com.obdera.chinaacc.ebook.faq.db;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.faq.entity.FaqAnswer;
import com.obdera.chinaacc.ebook.faq.prefs.FaqPrefs;
import com.obdera.chinaacc.ebook.faq.request.FaqAnswerCountRequest;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FaqFetcher
{

	/**
	 * Created lazily without synchronization. It keeps the context of the caller that created it
	 * until the instance is reset.
	 */
	private static FaqFetcher instance;

	private Context context;

	public FaqFetcher(Context context)
	{
		this.context = context;
	}

	/**
	 * Once an instance exists, the context passed here is ignored.
	 */
	public static FaqFetcher getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new FaqFetcher(context);
		}
		return instance;
	}

	public void requestFaqAnswers()
	{
		String userId = PageExtra.getUserId();
		boolean login = PageExtra.isLoggedIn();
		// Sends nothing when offline or logged out; the instance is kept in that case.
		if (NetworkUtil.isConnected(context) && login)
		{
			Logger.debug("main", "TimeTask");
			String time = DateUtils.formatDateTime(new Date());
			// The same time string goes into the hash and into the "time" parameter, so the
			// receiver can recompute pkey from uid, time and the personal key.
			String pkey = HashUtil.hash(userId + time
					+ AppConfig.getPersonalKey());

			Map<String, String> params = new HashMap<String, String>();
			params.put("uid", userId);
			params.put("pkey", pkey);
			params.put("time", time);

			String url = StringUtil.buildUrl(
					AppConfig.getMemberApi() + AppConstants.FAQ_ANSWER_COUNT, params);
			BaseApplication
					.getInstance()
					.getRequestQueue()
					.add(new FaqAnswerCountRequest(url, listener,
							new Response.ErrorListener()
							{

								@Override
								public void onErrorResponse(VolleyError error)
								{
									// Dropping the instance lets the next getInstance call start
									// over with a new object.
									instance = null;
									Logger.debug("main", "error");
								}
							}));
		}
	}

	Response.Listener<List<FaqAnswer>> listener = new Response.Listener<List<FaqAnswer>>()
	{

		@Override
		public void onResponse(List<FaqAnswer> faqAnswers)
		{

			// A null or empty list is only logged. The instance is not reset in these cases, so
			// getInstance keeps returning this object.
			if (faqAnswers == null)
			{
				Logger.debug("main", "参数错误");
			} else
			{
				if (faqAnswers.size() == 0)
				{
					Logger.debug("main", "无数据");
				} else
				{
					// For counts "2", "x" and "3", the stored values are "2", "0" and "3", and the
					// stored total is "5".
					int sum = 0;
					for (FaqAnswer answer : faqAnswers)
					{
						// A non-numeric faqCnt is stored as "0" and left out of the total, since
						// the readers of the stored count parse it.
						String faqCnt = answer.getFaqCnt();
						try
						{
							sum += Integer.parseInt(faqCnt);
						} catch (NumberFormatException e)
						{
							Logger.debug("main", "faqCnt: " + faqCnt);
							faqCnt = "0";
						}
						FaqPrefs.putString(context, answer.getBookId(), faqCnt);
					}
					FaqPrefs.putString(context, "faq_all_answer_count",
							String.valueOf(sum));
					Logger.debug("FaqAnswerSuccessListener", "BaseUI FaqAnswerSuccessListener : " + sum);
					instance = null;
				}
			}
		}
	};
}
