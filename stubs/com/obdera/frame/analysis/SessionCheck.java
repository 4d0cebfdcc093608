// Stands in for the maker's in-house framework (not served by any registry): only the members the app calls.
package com.obdera.frame.analysis;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.config.ConfigManager;
import com.obdera.frame.util.StringUtil;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The one periodic task behind WatchDog, AnalysisThread and SessionTimer: while it runs it asks the
 * server every interval whether the logged-in session (uid, sid) is still valid, at
 * memberapi + SESSION_CHECK_PATH?uid=..&sid=.. . A reply {"code":"-1","msg":".."} means the user was
 * logged in elsewhere: the task sends the kick broadcast (KICK_ACTION, extras "pakagename" and
 * "WatchDog_message") and stops. It runs on the main looper and can be started again after stop().
 */
final class SessionCheck {

	static final String SESSION_CHECK_PATH = "/api/session/check";
	static final String KICK_ACTION = "android.intent.action.BRAOADCAST_ACTION_KICK";
	private static final String TAG = "WatchDog";
	private static final long DEFAULT_INTERVAL = 2 * 60 * 1000;

	private static final SessionCheck INSTANCE = new SessionCheck();

	private Handler handler;
	private long interval = DEFAULT_INTERVAL;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (!running) {
				return;
			}
			check();
			synchronized (SessionCheck.this) {
				if (running) {
					handler.postDelayed(this, interval);
				}
			}
		}
	};

	static SessionCheck get() {
		return INSTANCE;
	}

	synchronized void setInterval(long millis) {
		if (millis > 0) {
			interval = millis;
		}
	}

	/** Starts the checks (the first one after one interval); a running task is restarted with the current interval. */
	synchronized void start() {
		if (handler != null) {
			handler.removeCallbacks(tick);
		}
		handler = new Handler(Looper.getMainLooper());
		running = true;
		handler.postDelayed(tick, interval);
	}

	synchronized void stop() {
		running = false;
		if (handler != null) {
			handler.removeCallbacks(tick);
		}
	}

	/** The logged-in user, as the app's session (PageExtra) holds it: uid in bookId, sid in chapterId. */
	private void check() {
		String uid = PageExtra.getUserId();
		String sid = PageExtra.getSessionId();
		if (StringUtil.isEmpty(uid)) {
			return;
		}
		BaseApplication app = BaseApplication.getInstance();
		String memberApi = ConfigManager.getInstance().getProperties().getProperty("memberapi");
		if (app == null || StringUtil.isEmpty(memberApi)) {
			return;
		}
		final Context context = app.getApplicationContext();
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		params.put("sid", sid == null ? "" : sid);
		String url = StringUtil.buildUrl(memberApi + SESSION_CHECK_PATH, params);
		app.getRequestQueue().add(new StringRequest(url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject json = new JSONObject(response);
					if ("-1".equals(json.optString("code"))) {
						String msg = json.optString("msg");
						if (StringUtil.isEmpty(msg)) {
							msg = "您的账号已在其他设备登录";
						}
						stop();
						Intent intent = new Intent(KICK_ACTION);
						intent.putExtra("pakagename", context.getPackageName());
						intent.putExtra("WatchDog_message", msg);
						context.sendBroadcast(intent);
					}
				} catch (Exception e) {
					Log.w(TAG, "bad session reply: " + response);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.w(TAG, "session check failed: " + error);
			}
		}));
	}
}
