/*
 * Sends a signed form request to the member API to check whether asking is supported for a board
 * and an optional point, then reports the outcome through ScanCallback. execute builds the
 * request, puts the signing and identity parameters into it and adds it to the application's
 * Volley queue. The reply becomes a Message: what 0 with the response code string in obj, and, for
 * board "0", the returned board id in arg1; a JSON failure or a network error gives what -2.
 */
package com.obdera.chinaacc.ebook.scan.request;

import android.content.Context;
import android.os.Message;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obdera.chinaacc.ebook.app.request.FormStringRequest;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.scan.callback.ScanCallback;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.util.VersionUtil;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desctription: 查询是否支持提问
 */
public class CheckSupportRequest {
    private Context context;
    private ScanCallback callback;
    private String boardId;
    private String pointId;
    private String url;

    /**
     * The URL is fixed here from the current member API base, so a later change of that base does
     * not affect this instance.
     */
    public CheckSupportRequest(Context context, String boardId, String pointId, ScanCallback callback) {
        this.boardId = boardId;
        this.pointId = pointId;
        this.context = context;
        this.callback = callback;
        url = AppConfig.getMemberApi() + AppConstants.CHECK_SUPPORT_ASK_PATH;
    }

    public void execute() {
        FormStringRequest request = new FormStringRequest(StringRequest.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.log("CheckIsSupportAskRequest", response);
                if (null != callback) {
                    Message msg = Message.obtain();
                    try {
                        JSONObject object = new JSONObject(response);
                        String code = object.optString("code");
                        object.optString("msg");

                        // The board id is read only when the request was made for board "0". For
                        // example, boardID "12" gives arg1 = 12, while a value that is not a
                        // number prints the exception and leaves arg1 at 0.
                        if("0".equals(boardId) && object.has("boardID")){
                            // 返回的boardID通过arg1传递，obj保存code
                            String resultBoardId = object.optString("boardID");
                            try {
                                msg.arg1 = Integer.parseInt(resultBoardId);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // what 0 only means the body parsed as JSON; whether the server agreed is
                        // carried by the code string in obj, which the caller must inspect.
                        msg.what = 0;
                        msg.obj = code;
                    } catch (JSONException e) {
                        // -2 is shared with the network-error path, so the caller cannot tell a
                        // malformed body from a failed request; obj is not set here.
                        msg.what = -2;
                        e.printStackTrace();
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
            // The parameters go into the map from getParams before the request is added to the
            // queue below.
            Map<String, String> param = request.getParams();
            String time = DateUtils.formatDateTime(new Date());
            // bookId holds the value from PageExtra.getUserId() and is sent as uid.
            String bookId = PageExtra.getUserId();
            // pkey hashes uid, boardID, time and the personal key joined in that order; the same
            // time string is sent as the time parameter, so both come from this one formatting
            // call.
            String pkey = HashUtil.hash(bookId + boardId + time
                    + AppConfig.getPersonalKey());
            param.put("pkey", pkey);
            param.put("time", time);
            param.put("uid", bookId);
            param.put("boardID", boardId);
            // pointID is left out when empty, and it never takes part in the pkey hash.
            if(!StringUtil.isEmpty(pointId)){
                param.put("pointID", pointId);
            }
            param.put("platformSource","1");
            param.put("version", VersionUtil.getVersionName(context));
            Logger.log("CheckIsSupportAskRequest",
                    StringUtil.buildUrl(url, param));
        } catch (AuthFailureError e) {
            e.printStackTrace();
        }
        BaseApplication.getInstance().getRequestQueue().add(request);
    }

}
