/*
 * Loads the user's full FAQ list over a Volley POST and maps each JSON entry onto a Faq object.
 * parseNetworkResponse decodes the body and calls parseFaqList, and deliverResponse forwards the
 * result through notifyResult to the listener. Parse problems surface as a null or partial list,
 * not through the error listener. parseFaqList also takes the product name from the title for some
 * entry types and infers faqFlag from it, using isBlank to treat the text "null" as empty.
 */
package com.obdera.chinaacc.ebook.faq.request;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obdera.chinaacc.ebook.faq.entity.Faq;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaqGetAllListRequest extends Request {
    private String logTag = "FaqGetAllListRequest";
    private Response.Listener<List<Faq>> listener;
    /**
     * Returned by getParams, so whatever is put here is sent as the request's form fields.
     */
    Map<String, String> headers = null;

    @Override
    protected void deliverResponse(Object o) {
        notifyResult((List<Faq>) o);

    }

    public FaqGetAllListRequest(String url,
                          Response.Listener<List<Faq>> listener, Response.ErrorListener errorListener) {
        // 1 is Volley's Method.POST, so the getParams map is form-encoded into the body.
        super(1, url, errorListener);

        this.listener = listener;
        headers = new HashMap<String, String>();
    }

    @Override
    protected Response<List<Faq>> parseNetworkResponse(NetworkResponse response) {
        String jsonString = null;
        try {
            jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            Logger.log(logTag, "response result = " + jsonString);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        List<Faq> list = null;
        if (!TextUtils.isEmpty(jsonString)) {
             list = parseFaqList(jsonString);
        }
        return Response.success(list, HttpHeaderParser.parseCacheHeaders(response));
    }

    protected void notifyResult(List<Faq> faqList) {
        if (this.listener != null) {
            this.listener.onResponse(faqList);
        }
    }

    @Override
    public Map<String, String> getParams() throws AuthFailureError {
        return headers;
    }

    /**
     * Returns null when code is not "1" and an empty list when faqList is missing. It returns a
     * partial list if an entry fails to parse, because the catch sits outside the loop and keeps
     * the entries already added.
     */
    private  List<Faq> parseFaqList(String jsonString){
        List<Faq> list = new ArrayList<Faq>();
        if (StringUtil.isNotEmpty(jsonString)) {
            try {
                JSONObject jsonObj = new JSONObject(jsonString);
                String code = jsonObj.optString("code");
                if (code != null && code.equals("1")) {
                    if(jsonObj.has("faqList")){
                        JSONArray jsonArray = jsonObj.getJSONArray("faqList");
                        int size = jsonArray.length();
                        for (int i = 0; i < size; i++) {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            Faq faq = new Faq();
                            // FaqSubmitter mirrors this key-to-setter pairing: it sends these
                            // getters back under the same keys, for example getIsRead as
                            // productName and getFaqType as chapterID. A change to the mapping
                            // must be made on both sides.
                            faq.setBookName(obj.optString("createTime"));
                            faq.setAnswerer(obj.optString("answerer"));
                            faq.setBookId(obj.optString("faqID"));
                            faq.setFaqContent(obj.optString("content"));
                            faq.setIsTopic(obj.optString("isTopic"));
                            faq.setBoardId(obj.optString("boardID"));
                            faq.setTopicId(obj.optString("topicID"));
                            faq.setCategoryId(obj.optString("categoryID"));
                            faq.setIsAnswer(obj.optString("isAnswer"));
                            faq.setQuestionId(obj.optString("productID"));
                            faq.setIsRead(obj.optString("productName"));
                            faq.setFaqType(obj.optString("chapterID"));
                            faq.setChapterName(obj.optString("chapterName"));
                            faq.setSectionId(obj.optString("sectionID"));
                            faq.setSectionName(obj.optString("selectionName"));
                            faq.setQuestionIdValue(obj.optString("questionID"));
                            faq.setQuoteContent(obj.optString("pointContext"));
                            faq.setIsReadFlag(obj.optString("isRead"));
                            faq.setAnswerDate(obj.optString("answerTime"));
                            faq.setFaqTypeValue(obj.optString("faqFlag"));
                            faq.setAnswerContent(obj.optString("answer1"));
                            faq.setStartPtag(obj.optString("startPtag"));
                            faq.setStartPosition(obj.optString("startPosition"));
                            faq.setEndPtag(obj.optString("endPtag"));
                            faq.setEndPosition(obj.optString("endPosition"));
                            faq.setPieceId(obj.optString("pieceID"));
                            faq.setPieceName(obj.optString("pieceName"));
                            // Entries from the server are marked "0" here, and FaqSubmitter treats
                            // only "1" as an existing local row to update.
                            faq.setIsDraft("0");
                            faq.setOldContent(obj.optString("preContext"));
                            //faqFlag为空或为3、4、5、6时用title作为productName，为空时再按title结尾推断faqFlag
                            if(isBlank(faq.getFaqTypeValue())||"3456".contains(faq.getFaqTypeValue())){

                                // The condition is a substring test on "3456", so flags 3 to 6
                                // qualify, while "1" or "2" keep productName from the entry. The
                                // title then replaces productName, and the branch below inspects
                                // that new value.
                                faq.setIsRead(obj.optString("title"));
                                // Example: with faqFlag "" and a title ending in the scan suffix,
                                // productName becomes the title and faqFlag becomes "4". A title
                                // with neither ending leaves faqFlag blank.
                                if(isBlank(faq.getFaqTypeValue())){
                                    if(faq.getIsRead()!=null&&faq.getIsRead().endsWith("二维码扫描")){
                                        faq.setFaqTypeValue("4");
                                    }else if(faq.getIsRead()!=null&&faq.getIsRead().endsWith("蜂博士知识点")){
                                        faq.setFaqTypeValue("6");
                                    }
                                }

                            }
                            list.add(faq);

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

    /**
     * Treats null, the literal text "null" (what org.json's optString returns for a JSON null),
     * and strings made only of spaces, tabs, carriage returns or newlines as blank. Other
     * whitespace, such as a full-width space, counts as content. Example: " \t" is blank and " a"
     * is not.
     */
    public boolean isBlank(String str) {
        int strLen;
        // The length is assigned inside the condition so the loop can reuse it; that assignment is
        // reached only for non-null input.
        if (str == null || "".equals(str) || "null".equals(str) || (strLen = str.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            if (str.charAt(i) != ' ' && str.charAt(i) != '\t' && str.charAt(i) != '\r'  && str.charAt(i) != '\n') {
                return false;
            }
        }
        return true;
    }
}
