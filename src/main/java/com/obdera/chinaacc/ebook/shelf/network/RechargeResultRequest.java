/*
 * Volley GET request that turns a recharge reply into a map of strings. parseNetworkResponse runs
 * on Volley's worker thread, decodes the body with the charset from the headers and builds the
 * map. Volley then calls deliverResponse on its delivery thread, which forwards the map to the
 * listener unless the listener is null.
 */
package com.obdera.chinaacc.ebook.shelf.network;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

// 获取充值成功后返回信息
public class RechargeResultRequest extends Request {

    @Override
    protected void deliverResponse(Object obj) {
        notifyListener((Map<String, Object>) obj);
    }

    private Response.Listener<Map<String, Object>> listener;

    public RechargeResultRequest(String url,
                                     Response.Listener<Map<String, Object>> listener,
                                     Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<Map<String, Object>> parseNetworkResponse(
            NetworkResponse response) {
        Map<String, Object> cardInfo = null;
        try {
            String str = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            if (!TextUtils.isEmpty(str)) {
                cardInfo = parseResult(str);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // An empty body or an unsupported charset still counts as success and delivers a null map,
        // not an error.
        return Response.success(cardInfo,
                HttpHeaderParser.parseCacheHeaders(response));
    }

    protected void notifyListener(Map<String, Object> object) {
        if (listener != null) {
            listener.onResponse(object);
        }
    }

    private Map<String, Object> parseResult(String json) {
        Map<String, Object> bookMap = new HashMap<String, Object>();
        try {
            JSONObject obj = new JSONObject(json);
            String errequestCode = obj.getString("code");
            // On code "1" the map gets code, cardMoney and recharegeMoney; otherwise it gets code
            // and msg. Every getString runs before any put, so a missing field leaves the map
            // empty, and a missing code does too.
            if (errequestCode != null && errequestCode.equals("1")){
                String result = obj.getString("code");
                String cardMoney = obj.getString("cardMoney");
                String recharegeMoney = obj.getString("recharegeMoney");
                bookMap.put("code", result);
                bookMap.put("cardMoney", cardMoney);
                bookMap.put("recharegeMoney", recharegeMoney);
            }else{
                String result = obj.getString("msg");
                bookMap.put("code", errequestCode);
                bookMap.put("msg", result);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bookMap;
    }

}
