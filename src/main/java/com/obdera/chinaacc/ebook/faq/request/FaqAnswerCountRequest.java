/*
 * Fetches per-product FAQ counts with a Volley request and turns the JSON reply into a list of
 * FaqAnswer objects. Volley calls parseNetworkResponse to decode the body and build the list
 * through parseAnswerCounts. deliverResponse then passes that list through notifyResult to the
 * listener given at construction. parseNetworkResponse returns a success on every path, so a bad
 * body reaches the listener as null or a short list rather than through the error listener.
 */
package com.obdera.chinaacc.ebook.faq.request;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obdera.chinaacc.ebook.faq.entity.FaqAnswer;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaqAnswerCountRequest extends Request {
    private String logTag = "FaqAnswerCountRequest";
    private Response.Listener<List<FaqAnswer>> listener;
    /**
     * Despite its name, this map is what getParams returns; callers fill it through getParams
     * before the request is queued.
     */
    Map<String, String> headers = null;

    @Override
    protected void deliverResponse(Object o) {
        // The cast is unchecked; the value is whatever parseNetworkResponse built, which may be
        // null.
        notifyResult((List<FaqAnswer>) o);

    }

    public FaqAnswerCountRequest(String url,
                          Response.Listener<List<FaqAnswer>> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);

        this.listener = listener;
        headers = new HashMap<String, String>();
    }

    @Override
    protected Response<List<FaqAnswer>> parseNetworkResponse(NetworkResponse response) {
        String jsonString = null;
        try {
            // The charset comes from the Content-Type header; if it is unsupported, jsonString
            // stays null and the listener later gets null.
            jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            Logger.log(logTag, "response result = " + jsonString);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        List<FaqAnswer> list = null;
        if (!TextUtils.isEmpty(jsonString)) {
            list = parseAnswerCounts(jsonString);
        }
        return Response.success(list, HttpHeaderParser.parseCacheHeaders(response));
    }

    protected void notifyResult(List<FaqAnswer> faqAnswers) {
        if (this.listener != null) {
            this.listener.onResponse(faqAnswers);
        }
    }

    @Override
    public Map<String, String> getParams() throws AuthFailureError {
        return headers;
    }

    /**
     * Returns null when code is not "1", an empty list when code is "1" but faqCntList is absent,
     * and on a JSON error whatever items were added before it. For a reply holding code "1" and
     * one faqCntList entry with productID 179719 and faqCnt 1, the result is one FaqAnswer with
     * bookId 179719 and count 1.
     */
    private  List<FaqAnswer> parseAnswerCounts(String jsonString){
        List<FaqAnswer> list = new ArrayList<FaqAnswer>();
        if (StringUtil.isNotEmpty(jsonString)) {
            try {
                JSONObject jsonObj = new JSONObject(jsonString);
                String code = jsonObj.optString("code");
                if (code != null && code.equals("1")) {
                    /*{"productID":"179719","faqCnt":"1"}*/
                    if(jsonObj.has("faqCntList")){
                        JSONArray jsonArray = jsonObj.getJSONArray("faqCntList");
                        int size = jsonArray.length();
                        for (int i = 0; i < size; i++) {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            FaqAnswer faqAnswer = new FaqAnswer();
                            // optString yields an empty string when a key is missing, so entries
                            // are kept even when fields are absent.
                            faqAnswer.setBookId(obj.optString("productID"));
                            faqAnswer.setFaqCnt(obj.optString("faqCnt"));
                            list.add(faqAnswer);
                        }
                    }
                } else {
                    list = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }
}
