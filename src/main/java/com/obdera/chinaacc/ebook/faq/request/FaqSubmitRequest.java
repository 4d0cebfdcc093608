/*
 * Posts a question to the server and reduces the JSON reply to a map of result fields for the
 * listener. The caller fills the form fields through getParams before queuing. Volley then calls
 * parseNetworkResponse, which hands the body to parseSubmitResponse, and deliverResponse forwards
 * the resulting map to the listener.
 */
package com.obdera.chinaacc.ebook.faq.request;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obdera.frame.log.Logger;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FaqSubmitRequest extends Request {
    private Response.Listener<Map<String, Object>> listener;
    /**
     * Returned by getParams, so fields put here become the POST body.
     */
    Map<String, String> headers = null;

    @Override
    protected void deliverResponse(Object o) {
        this.notifyResult((Map<String, Object>) o);

    }

    public FaqSubmitRequest(String url,
                            Response.Listener<Map<String, Object>> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.listener = listener;
        headers = new HashMap<String, String>();

    }

    @Override
    protected Response<Map<String, Object>> parseNetworkResponse(NetworkResponse response) {
        String jsonString = null;
        Map<String, Object> map = null;
        try {
            jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            Logger.log(FaqSubmitRequest.class.getSimpleName(), jsonString);
            // An empty body leaves map null, and the listener then receives null rather than an
            // error.
            if (!TextUtils.isEmpty(jsonString)) {
                map = this.parseSubmitResponse(jsonString);
        }
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return Response.success(map, HttpHeaderParser.parseCacheHeaders(response));
    }

    protected void notifyResult(Map<String, Object> map) {
        if (this.listener != null) {
            this.listener.onResponse(map);
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        // Only delegates, so network and HTTP failures still reach the error listener given at
        // construction.
        super.deliverError(error);
    }

    @Override
    public Map<String, String> getParams() throws AuthFailureError {
        return headers;
    }

    /**
     * For valid JSON, the map holds code plus either createTime, topicID and faqID when code is
     * "1", or msg otherwise. Missing keys come back as empty strings. If the body is not JSON, the
     * map is returned empty, with no code entry.
     */
    private Map<String, Object> parseSubmitResponse(String jsonString) {
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            String code = jsonObj.optString("code");
            if (code != null && code.equals("1")) {
                /*{"code":"1","createTime":"","faqID":"","topicID":""} */
                String createTime = jsonObj.optString("createTime");
                String topicId = jsonObj.optString("topicID");
                String faqId = jsonObj.optString("faqID");

                map.put("createTime", createTime);
                map.put("topicID", topicId);
                map.put("faqID", faqId);
                map.put("code", code);

            } else {
                // 失败
                map.put("msg", jsonObj.optString("msg"));
                map.put("code", code);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }
}
