// Stands in for the maker's in-house framework (com.obdera.frame.request.RegisterRequest):
// registers a new member from the app's own form. Reply fields: code ("0" ok, "-1" refused,
// "-2" user name taken), msg, uid, sid.
package com.obdera.frame.request;

import android.content.ContentValues;
import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.obdera.frame.util.VersionUtil;

public class RegisterRequest extends FrameRequest<ContentValues> {

	public RegisterRequest(Context context, String userName, String password, String trueName,
			String phone, ErrorListener errorListener, Listener<ContentValues> listener) {
		this(context, userName, password, trueName, phone, now(), errorListener, listener);
	}

	private RegisterRequest(Context context, String userName, String password, String trueName,
			String phone, String time, ErrorListener errorListener,
			Listener<ContentValues> listener) {
		super(REGISTER_PATH,
				params("time", time, "pkey", sign(userName + phone, time, "login_personal_key")),
				params("userName", userName, "passWord", password, "trueName", trueName,
						"mobile", phone, "mid", VersionUtil.getMid(context),
						"platformSource", property("platformsource")),
				errorListener, listener);
	}

	@Override
	protected Response<ContentValues> parseNetworkResponse(NetworkResponse response) {
		return parseValues(response);
	}
}
