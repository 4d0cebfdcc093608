// Stands in for the maker's in-house framework (not served by any registry): only the members the app calls.
package com.obdera.frame.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.config.ConfigManager;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.util.VersionUtil;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the server for a newer version: GET memberapi + UPDATE_PATH with appKey, version (the app's
 * versionName), platform=android and source. The reply {"code":"1","version":"x.y.z","url":"..",
 * "msg":".."} names the latest version; when it is newer than the installed versionName a dialog
 * offers the download url, otherwise a toast says the app is up to date.
 */
public class UpdateChecker {

	public static final String UPDATE_PATH = "/api/app/version";

	private final Activity activity;
	private final String source;

	public UpdateChecker(Activity activity, String source) {
		this.activity = activity;
		this.source = source;
	}

	public void check() {
		final String current = VersionUtil.getVersionName(activity);
		Map<String, String> params = new HashMap<String, String>();
		params.put("appKey", VersionUtil.getAppKey(activity));
		params.put("version", current);
		params.put("platform", "android");
		params.put("source", source == null ? "" : source);
		String url = StringUtil.buildUrl(
				ConfigManager.getInstance().getProperties().getProperty("memberapi") + UPDATE_PATH, params);
		BaseApplication.getInstance().getRequestQueue().add(new StringRequest(url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						onReply(response, current);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						toast("检查更新失败，请稍后再试");
					}
				}));
	}

	private void onReply(String response, String current) {
		try {
			JSONObject json = new JSONObject(response);
			String latest = json.optString("version");
			if (!"1".equals(json.optString("code")) || compare(latest, current) <= 0) {
				toast("当前已是最新版本");
				return;
			}
			if (activity.isFinishing()) {
				return;
			}
			final String downloadUrl = json.optString("url");
			String msg = json.optString("msg");
			new AlertDialog.Builder(activity).setTitle("发现新版本 " + latest)
					.setMessage(StringUtil.isEmpty(msg) ? "是否下载新版本？" : msg)
					.setPositiveButton("下载", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (StringUtil.isNotEmpty(downloadUrl)) {
								activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
							}
						}
					}).setNegativeButton("以后再说", null).show();
		} catch (Exception e) {
			toast("检查更新失败，请稍后再试");
		}
	}

	private void toast(String text) {
		if (!activity.isFinishing()) {
			Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
		}
	}

	/** Compares dotted version names part by part as numbers (a part that is no number counts as 0). */
	static int compare(String a, String b) {
		String[] pa = (a == null ? "" : a).split("\\.");
		String[] pb = (b == null ? "" : b).split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int x = i < pa.length ? number(pa[i]) : 0;
			int y = i < pb.length ? number(pb[i]) : 0;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s.replaceAll("[^0-9]", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
