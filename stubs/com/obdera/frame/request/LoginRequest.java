// Stands in for the maker's in-house framework (com.obdera.frame.request.LoginRequest): logs a
// member in on this device. Reply fields: code ("0" ok, "-1"/"-4" wrong password, "-5" no such
// user, "-12" too many devices with result = {ssouid, mlist:[{mname, mid}]}, "-18" bad device),
// uid, sid, imgurl, msg.
package com.obdera.frame.request;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.obdera.frame.util.VersionUtil;

public class LoginRequest extends FrameRequest<ContentValues> {

	public LoginRequest(Context context, String userName, String password,
			ErrorListener errorListener, Listener<ContentValues> listener) {
		this(context, userName, password, now(), errorListener, listener);
	}

	private LoginRequest(Context context, String userName, String password, String time,
			ErrorListener errorListener, Listener<ContentValues> listener) {
		super(LOGIN_PATH,
				params("time", time, "pkey", sign(userName, time, "login_personal_key")),
				params("userName", userName, "passWord", password,
						"mid", VersionUtil.getMid(context), "mname", Build.MODEL,
						"appKey", VersionUtil.getAppKey(context),
						"platformSource", property("platformsource")),
				errorListener, listener);
	}

	@Override
	protected Response<ContentValues> parseNetworkResponse(NetworkResponse response) {
		return parseValues(response);
	}
}
