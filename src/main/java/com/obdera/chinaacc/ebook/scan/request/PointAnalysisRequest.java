/*
 * Fetches the description of one ScanPoint from the member API and writes it into that same point.
 * setPoint must run before execute, because execute reads the point's id for both the pointid
 * parameter and the pkey hash; a null point throws there. When the reply carries code 1,
 * parseResponse updates the point and the callback gets what 0 with the point as obj; any other
 * code or a body that cannot be parsed gives what -1, and a network error gives what -2.
 */
package com.obdera.chinaacc.ebook.scan.request;

import android.os.Message;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.app.request.FormStringRequest;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.scan.callback.ScanCallback;
import com.obdera.chinaacc.ebook.scan.model.ScanPoint;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtil;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

/**
 * 考点解析请求
 */
public class PointAnalysisRequest {
    private ScanPoint point;
    private ScanCallback callback;

    public PointAnalysisRequest(ScanCallback callback) {
        this.callback = callback;
    }

    public void setPoint(ScanPoint point) {
        this.point = point;
    }

    public void execute() {
        String url = AppConfig.getMemberApi() + AppConstants.POINT_ANALYSIS_PATH;
        FormStringRequest request = new FormStringRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.log("PointAnalysisRequest",
                                "response: " + response);
                        if (null != callback) {
                            Message msg = Message.obtain();
                            // parseResponse changes point before returning it, so obj is the very
                            // instance the caller passed to setPoint, now with describe filled in.
                            if (parseResponse(response) == null) {
                                msg.what = -1;
                            } else {
                                msg.what = 0;
                                msg.obj = point;
                            }
                            callback.onMessage(msg);
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (null != callback) {
                    Message msg = Message.obtain();
                    msg.what = -2;
                    callback.onMessage(msg);
                }
            }
        });
        // Declared outside the try so the log call below can use it; if getParams throws, param is
        // still null there.
        Map<String, String> param = null;
        try {
            param = request.getParams();
            String time = DateUtils.formatDateTime(new Date());
            String pointBundle = point.getPointId();
            // The signature input is the point id, then the time, then the personal key; for
            // example, id "35" and time T give hash("35" + T + key).
            String pkeyEncrypt = pointBundle + time + AppConfig.getPersonalKey();
            String pkey = HashUtil.hash(pkeyEncrypt);
            // The empty-string prefix turns a null id into the text "null" instead of throwing.
            param.put("pointid", "" + point.getPointId());
            // The version comes from PageExtra here, whereas CheckSupportRequest takes it from
            // VersionUtil with the Context.
            param.put("version", PageExtra.getVersionName());
            param.put("platformSource","1");
            param.put("time", time);
            param.put("pkey", pkey);
        } catch (AuthFailureError e) {
            e.printStackTrace();
        }
        Logger.log("PointAnalysisRequest",
                StringUtil.buildUrl(url, param));
        BaseApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * 解析响应
     *
     * @param response 请求响应
     * @return 解析成功返回考点，否则返回null
     */
    private ScanPoint parseResponse(String response) {
        ScanPoint resultPoint = null;
        try {
            JSONObject obj = new JSONObject(response);
            // optInt gives 0 when code is missing or not numeric, and that counts as failure like
            // any value other than 1.
            int code = obj.optInt("code");
            if (code != 1) {
                //返回值为错误
            } else {
                // optString turns a missing pointDescribe into an empty string, so a success can
                // still leave describe empty.
                point.setDescribe(obj.optString("pointDescribe"));
                resultPoint = point;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("QuestionAnalysisRequest", e.toString());
        }

        return resultPoint;
    }
}
