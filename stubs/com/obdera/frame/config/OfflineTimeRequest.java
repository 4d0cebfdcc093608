// Stands in for the maker's in-house framework (com.obdera.frame.config.OfflineTimeRequest): asks
// how long (in minutes) the app may be used offline. Reply fields: code ("1" ok), result (minutes).
package com.obdera.frame.config;

import android.content.ContentValues;
import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.obdera.frame.request.FrameRequest;
import com.obdera.frame.util.VersionUtil;

public class OfflineTimeRequest extends FrameRequest<ContentValues> {

	public OfflineTimeRequest(Context context, ErrorListener errorListener,
			Listener<ContentValues> listener) {
		this(context, now(), errorListener, listener);
	}

	private OfflineTimeRequest(Context context, String time, ErrorListener errorListener,
			Listener<ContentValues> listener) {
		super(OFFLINE_TIME_PATH,
				params("appKey", VersionUtil.getAppKey(context),
						"platformSource", property("platformsource"),
						"time", time, "pkey", sign("", time, "personal_key")),
				errorListener, listener);
	}

	@Override
	protected Response<ContentValues> parseNetworkResponse(NetworkResponse response) {
		return parseValues(response);
	}
}
