/*
 * Asks the member API for the recorded wrong answers to one question and hands them to an
 * ErrorRecordCallback. The constructor captures the context, the current user id, the question id
 * and the application's shared Volley queue. requestErrorRecords then signs a query, queues it,
 * and the response listener turns the errorList array into TimeSpan objects before calling back.
 * When the device is offline only a toast is shown and the callback is not invoked.
 */
package com.obdera.chinaacc.ebook.exam.net;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.app.util.ScreenUtil;
import com.obdera.chinaacc.ebook.exam.model.progress.TimeSpan;
import com.obdera.common.util.DeviceInfo;
import com.obdera.common.util.Encryptor;
import com.obdera.common.util.NetworkChecker;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.widget.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ErrorRecordTask {
    private Context context;
    private String userId;
    private String questionId;
    private ErrorRecordCallback callback;
    private RequestQueue requestQueue;

    public ErrorRecordTask(Context context, String questionId,
                           ErrorRecordCallback callback) {
        this.context = context;
        // userId holds the value of PageExtra.getUserId().
        this.userId = PageExtra.getUserId();
        this.questionId = questionId;
        this.callback = callback;
        requestQueue = BaseApplication.getInstance().getRequestQueue();
    }

    public void requestErrorRecords() {
        if (NetworkChecker.isConnected(context)) {
            Map<String, String> paramsMap = new HashMap<String, String>();
            String time = DateUtils.currentDateTime();
            // The signature hashes userId, questionId, platform source, app version, time and the
            // personal key in that order. The same time is also sent as its own parameter, so both
            // must come from the single currentDateTime call above.
            String pkey = Encryptor.encrypt(userId + questionId
                    + AppConfig.getPlatformSource() + DeviceInfo.getVersion(context)
                    + time + AppConfig.getPersonalKey());
            paramsMap.put("pkey", pkey);
            paramsMap.put("time", time);
            paramsMap.put("userID", userId);
            paramsMap.put("platformSource", AppConfig.getPlatformSource());
            paramsMap.put("version", DeviceInfo.getVersion(context));
            paramsMap.put("questionID", questionId);
            // buildUrl appends paramsMap to the member API base plus the error-record path. The
            // parameters travel in the query string because the StringRequest below uses the
            // url-only constructor, which Volley sends as GET.
            String url = StringUtil.buildUrl(AppConfig.getMemberApi()
                    + AppConstants.ERROR_RECORD_PATH, paramsMap);

            StringRequest request = new StringRequest(
                    url, new Response.Listener<String>() {
                @Override
                public void onResponse(String result) {
                    Logger.log("QuestionErrorRecordTask", result);
                    ArrayList<TimeSpan> recordArray = null;
                    // A null or empty body is ignored entirely, so the callback is not called.
                    if (StringUtil.isNotEmpty(result)) {
                        try {
                            JSONObject obj = new JSONObject(result);
                            String code = obj.getString("code");
                            String msg = obj.optString("msg");
                            // Only code "1" produces a list. Any other code calls back with a null
                            // list and the server's msg, which is an empty string when absent
                            // because of optString.
                            if ("1".equals(code)) {
                                // If errorList is missing, recordArray stays null even on success;
                                // if it is present but empty, the callback receives an empty list.
                                JSONArray array = obj.optJSONArray("errorList");
                                if (array != null) {
                                    recordArray = new ArrayList<TimeSpan>();
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject json = array.optJSONObject(i);
                                        if (json != null) {
                                            // Each entry is packed into a TimeSpan: the question
                                            // id goes into startDate, the given answer into
                                            // endDate and the entry's time into durationText.
                                            TimeSpan timeSpan = new TimeSpan();
                                            timeSpan.setStartDate(questionId);
                                            timeSpan.setEndDate(json
                                                    .optString("userAnswer"));// 错误的答案
                                            timeSpan.setDurationText(json
                                                    .optString("time"));
                                            // Entries whose answer fails ScreenUtil.isValid are
                                            // dropped, so the list can be shorter than errorList.
                                            if (ScreenUtil.isValid(timeSpan
                                                    .getEndDate())) {
                                                recordArray.add(timeSpan);
                                            }
                                        }
                                    }
                                }
                                callback.onResult(code, recordArray, msg);
                            } else {
                                callback.onResult(code, null, msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            },
                    null);
            requestQueue.add(request);
        } else {
            ToastUtil.show(context, "网络连接失败，请联网重试!");
        }

    }

    public interface ErrorRecordCallback {
        public void onResult(String status, ArrayList<TimeSpan> records,
                             String msg);
    }
}
