/*
 * Loads the analysis data for one ScanQuestion and writes it into that same question. setQuestion
 * must run before execute, which sends the question's option value as questionid, signs it
 * together with the time and the personal key, and adds the request to the application's Volley
 * queue. When the reply carries code 1, parseResponse fills the analysis, answer, error-prone
 * option, attempt count, accuracy, parent content and related points. The callback then gets what
 * 0 with the question as obj, what -1 for another code or a body that cannot be parsed, and what
 * -2 on a network error.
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
import com.obdera.chinaacc.ebook.scan.model.ScanQuestion;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 试题解析请求
 */
public class QuestionAnalysisRequest {
    private ScanQuestion question;
    private ScanCallback callback;
    public QuestionAnalysisRequest(ScanCallback callback) {
        this.callback = callback;
    }

    public void setQuestion(ScanQuestion question) {
        this.question = question;
    }

    public void execute() {
        String url = AppConfig.getMemberApi() + AppConstants.QUESTION_ANALYSIS_PATH;
        FormStringRequest request = new FormStringRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.log("QuestionAnalysisRequest",
                                "response: " + response);
                        if (null != callback) {
                            Message msg = Message.obtain();
                            // Any non-null result is the question itself, because parseResponse
                            // updates it in place.
                            if (parseResponse(response) == null) {
                                msg.what = -1;
                            } else {
                                msg.what = 0;
                                msg.obj = question;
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

        try {
            Map<String, String> param = request.getParams();
            String time = DateUtils.formatDateTime(new Date());
            // The option value serves as the id here: for example, option "1024" and time T give
            // pkey = hash("1024" + T + key) and questionid "1024".
            String questionBundle = question.getOption();
            String pkeyEncrypt = questionBundle + time + AppConfig.getPersonalKey();
            String pkey = HashUtil.hash(pkeyEncrypt);
            param.put("questionid", "" + question.getOption());
            param.put("version", PageExtra.getVersionName());
            param.put("platformSource","1");
            param.put("time", time);
            param.put("pkey", pkey);
            Logger.log("QuestionAnalysisRequest",
                    StringUtil.buildUrl(url, param));
        } catch (AuthFailureError e) {
            // If getParams throws, the request is still queued below without the remaining
            // parameters.
            e.printStackTrace();
        }
        BaseApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * 解析响应
     *
     * @param response 请求响应
     * @return 解析成功返回试题，否则返回null
     */
    private ScanQuestion parseResponse(String response) {
        ScanQuestion scanQuestion = null;
        List<ScanPoint> points = new ArrayList<>();
        try {
            JSONObject obj = new JSONObject(response);
            int code = obj.optInt("code");
            // A missing or non-numeric code reads as 0 and takes the failure branch, which leaves
            // the question untouched.
            if (code != 1) {
                //返回值为错误
            } else {
                // The keys must match the response exactly, including case; a key that does not
                // match yields "" or 0 from the opt getters instead of an error.
                question.setAnalysis(obj.optString("Analysist"));
                question.setFallibilityOption(obj.optString("fallibilityOption"));
                question.setDoCount(obj.optInt("DoQuestionCount"));
                question.setAnswer(obj.optString("answer"));
                question.setAccuracy(obj.optString("Accuracy"));
                JSONObject parentQuestionBundle = obj.optJSONObject("parentQuestion");
                // Writing "" when parentQuestion is absent replaces any parent content left from
                // an earlier call rather than keeping it.
                if(parentQuestionBundle != null){
                    question.setParentContent(parentQuestionBundle.optString("content"));
                }else {
                    question.setParentContent("");
                }
                // If ralatePoint is absent, no points are read and the list stays empty.
                JSONArray pointsArray = obj.optJSONArray("ralatePoint");
                // The null check in the loop condition covers a missing array; with three entries
                // of which one is not an object, two points are added.
                for (int i = 0; pointsArray != null && i < pointsArray.length(); i++) {
                    JSONObject bundle = pointsArray.optJSONObject(i);
                    if (bundle != null) {
                        ScanPoint point = new ScanPoint();
                        point.setPointName(bundle.optString("pointname"));
                        // pointid is read as an int and then turned into text, so a missing or
                        // non-numeric value becomes "0".
                        point.setPointId(String.valueOf(bundle.optInt("pointid")));
                        point.setPointYear(bundle.optInt("pointYear"));
                        point.setCourseId(bundle.optInt("courseid"));
                        // The related point's analysis text goes into describe, not into
                        // ScanPoint's analysis field.
                        point.setDescribe(bundle.optString("analysis"));
                        point.setPointLevel(bundle.optInt("pointlevel"));
                        point.setBoardId(bundle.optString("boardID"));
                        points.add(point);
                    }
                }
                // The points are replaced only on success; on the failure branch the question
                // keeps its earlier list.
                question.setPoints(points);
                scanQuestion = question;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("QuestionAnalysisRequest", e.toString());
        }

        return scanQuestion;
    }
}
