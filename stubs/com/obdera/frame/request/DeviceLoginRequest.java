// Stands in for the maker's in-house framework (com.obdera.frame.request.DeviceLoginRequest):
// frees one of the devices a member is logged in on (the "-12" device limit of LoginRequest), so
// that the caller can log in again. Reply fields: code ("1" freed), msg.
package com.obdera.frame.request;

import android.content.ContentValues;
import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.obdera.frame.util.VersionUtil;

public class DeviceLoginRequest extends FrameRequest<ContentValues> {

	public DeviceLoginRequest(Context context, String ssoUid, String deviceMid,
			ErrorListener errorListener, Listener<ContentValues> listener) {
		this(context, ssoUid, deviceMid, now(), errorListener, listener);
	}

	private DeviceLoginRequest(Context context, String ssoUid, String deviceMid, String time,
			ErrorListener errorListener, Listener<ContentValues> listener) {
		super(DEVICE_LOGIN_PATH,
				params("ssouid", ssoUid, "mid", deviceMid, "newMid", VersionUtil.getMid(context),
						"time", time, "pkey", sign(ssoUid + deviceMid, time, "login_personal_key")),
				errorListener, listener);
	}

	@Override
	protected Response<ContentValues> parseNetworkResponse(NetworkResponse response) {
		return parseValues(response);
	}
}
