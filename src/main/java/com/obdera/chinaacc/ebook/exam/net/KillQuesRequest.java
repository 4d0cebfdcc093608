/*
 * Volley POST request whose JSON reply is turned into a map of code and msg. parseNetworkResponse
 * decodes the body with the charset from the headers and parseResult extracts the fields; only a
 * code of "1" or an empty or undecodable body takes the success path, and deliverResponse then
 * hands the map to the listener.
 */
package com.obdera.chinaacc.ebook.exam.net;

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

public class KillQuesRequest extends Request {

  @Override
  protected void deliverResponse(Object response) {
    // Unchecked cast; the object is the map built in parseNetworkResponse, or null.
    Map<String, Object> respMap = (Map<String, Object>) response;
    notifyListener(respMap);
  }

  /**
   * 成功的监听器
   */
  private Response.Listener<Map<String, Object>> listener = null;

  /**
   * 请求头
   */
  private Map<String, String> headers = null;

  public KillQuesRequest(String url, Response.Listener<Map<String, Object>> listener,
                         Response.ErrorListener errorListener) {
    super(Method.POST, url, errorListener);
    this.listener = listener;
    // Headers start empty and nothing here adds to them, so getHeaders supplies no extra headers.
    headers = new HashMap<String, String>();
  }

  @Override
  protected Response<Map<String, Object>> parseNetworkResponse(NetworkResponse response) {
    String ba = null;
    Map<String, Object> info = null;
    try {
      ba = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
      Logger.debug("ExamKillQuesRequest", ba);
      // An empty body leaves info null, which skips the code check and is delivered as a success
      // with a null map.
      if (!TextUtils.isEmpty(ba)) {
        info = parseResult(ba);
      }
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Any code other than "1", including a missing one (read as ""), goes to the error listener
    // only.
    if (info != null && !"1".equals(info.get("code"))) {
      return Response.error(new VolleyError("code " + info.get("code")));
    }
    return Response.success(info, HttpHeaderParser.parseCacheHeaders(response));
  }

  @Override
  public void deliverError(VolleyError error) {
    super.deliverError(error);
  }

  private Map<String, Object> parseResult(String str) {
    Map<String, Object> jsonMap = new HashMap<String, Object>();
    try {
      // A non-JSON body throws here and an empty map is returned, whose code is null, so
      // parseNetworkResponse reports "code null" as an error.
      JSONObject json = new JSONObject(str);
      // optString returns "" for a missing code, so code is never null; msg is stored only when
      // code is "1".
      String code = json.optString("code");
      jsonMap.put("code", code);
      if (code != null) {
        if ("1".equals(code)) {
          String msg = json.optString("msg");
          jsonMap.put("msg", msg);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return jsonMap;
  }

  /**
   * 通知监听器
   *
   */
  protected void notifyListener(Map<String, Object> response) {
    // With no listener the parsed result is dropped.
    if (listener != null) {
      listener.onResponse(response);
    }
  }

  @Override
  public Map<String, String> getHeaders() throws AuthFailureError {
    return headers;
  }
}
