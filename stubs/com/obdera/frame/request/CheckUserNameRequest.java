// Stands in for the maker's in-house framework (com.obdera.frame.request.CheckUserNameRequest):
// asks whether a user name is still free. Hands the reply's code to the listener ("-2" = taken,
// "0" = free).
package com.obdera.frame.request;

import android.content.ContentValues;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;

public class CheckUserNameRequest extends FrameRequest<String> {

	public CheckUserNameRequest(String userName, ErrorListener errorListener,
			Listener<String> listener) {
		this(userName, now(), errorListener, listener);
	}

	private CheckUserNameRequest(String userName, String time, ErrorListener errorListener,
			Listener<String> listener) {
		super(CHECK_USER_NAME_PATH,
				params("userName", userName, "time", time,
						"pkey", sign(userName, time, "login_personal_key")),
				errorListener, listener);
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		Response<ContentValues> values = parseValues(response);
		if (!values.isSuccess()) {
			return Response.error(values.error);
		}
		return Response.success(values.result.getAsString("code"),
				HttpHeaderParser.parseCacheHeaders(response));
	}
}
