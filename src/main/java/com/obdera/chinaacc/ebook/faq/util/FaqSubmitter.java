/*
 * Saves a question in the local user FAQ table, then sends it to the server with a
 * FaqSubmitRequest if the network is up. submitFaq first updates or inserts the local row and
 * builds the signed form fields into the request's params map. It then queues the request on the
 * application's Volley queue, and the listener later receives the server's reply map. The returned
 * row id lets the caller tie that reply to the local record.
 */
package com.obdera.chinaacc.ebook.faq.util;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.app.util.ScreenUtil;
import com.obdera.chinaacc.ebook.faq.db.UserFaqDao;
import com.obdera.chinaacc.ebook.faq.entity.Faq;
import com.obdera.chinaacc.ebook.faq.request.FaqSubmitRequest;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;

import java.util.Date;
import java.util.Map;

public class FaqSubmitter {

    // 提问
    public static String submitFaq(Context context, Faq faq, Response.Listener<Map<String, Object>> listener,
                                 Response.ErrorListener errorListener) {
        // Starts as the faq's own row id; only a new type "1" question replaces it with the id
        // read back after the insert. Other new inserts return whatever rowId the faq already had,
        // possibly null.
        String questId = null;
        if (faq.getRowId() != null) {
            questId = faq.getRowId();
        }
        UserFaqDao userDao = new UserFaqDao();
        if ("1".equals(faq.getIsDraft())) {// isDraft为"1"时按id更新
            userDao.updateByRowId(faq);
        } else {
            // 插入数据到用户表
            faq.setIsDraft("1");
            // Marking the faq "1" before the insert means a later resubmit of the same object
            // takes the update branch instead of inserting again.
            userDao.insert(faq);
            // 重新查询插入后的行id
            if ("1".equals(faq.getFaqTypeValue())) {
                questId = new UserFaqDao().getDraftByQuestionId(faq.getQuestionIdValue())
                        .getRowId();
            }
        }
        if (NetworkUtil.isNetworkAvailable(context)) {
            String time = DateUtils.formatDateTime(new Date());
            // The signature hashes the user id, the time string and the personal key. The same
            // time value is sent as a field below, so both must come from this one call.
            String pkey = HashUtil.hash(PageExtra.getUserId() + time + AppConfig.getPersonalKey());
            String url = AppConfig.getMemberApi() + AppConstants.FAQ_SUBMIT;
            FaqSubmitRequest request = new FaqSubmitRequest(url, listener, errorListener);
            try {
                // getParams returns the request's own map, so these puts become the POST body;
                // they must happen before the request is added to the queue.
                Map<String, String> headers = request.getParams();
                headers.put("pkey", pkey);
                headers.put("time", time);
                headers.put("uid", PageExtra.getUserId());
                headers.put("userName", PageExtra.getUserName());
                headers.put("productID", faq.getQuestionId());
                headers.put("platformSource", "1");
                headers.put("content", faq.getFaqContent());
                headers.put("title",buildTitle(faq));
                // topicID is sent only when isTopic is "0", and selectionID only when a section id
                // is present.
                if("0".equals(faq.getIsTopic())){
                    headers.put("topicID", faq.getTopicId());
                }
                headers.put("productName", faq.getIsRead());
                headers.put("chapterID", faq.getFaqType());
                headers.put("chapterName", faq.getChapterName());
                if(!StringUtil.isEmpty(faq.getSectionId())){
                    headers.put("selectionID", faq.getSectionId());
                }
                headers.put("selectionName", faq.getSectionName());
                // Type "1" questions send questionID; every other type sends the start and end
                // position fields and the piece fields instead.
                if("1".equals(faq.getFaqTypeValue())){
                    headers.put("questionID", faq.getQuestionIdValue());
                }else{
                    headers.put("startPtag",faq.getStartPtag());
                    headers.put("startPosition",faq.getStartPosition());
                    headers.put("endPtag",faq.getEndPtag());
                    headers.put("endPosition",faq.getEndPosition());
                    headers.put("pieceID", faq.getPieceId());
                    headers.put("pieceName", faq.getPieceName());
                }
                headers.put("pointContext", faq.getQuoteContent());
                headers.put("faqFlag", faq.getFaqTypeValue());
                Logger.log("uploadFaq", "FaqSubmitRequest url = " + ScreenUtil.buildUrl(url, headers));
            } catch (AuthFailureError e) {
                e.printStackTrace();
            }
            BaseApplication.getInstance().getRequestQueue().add(request);
        } else {
            // Offline, the error listener is called at once with a null error, after the local
            // save above has already happened.
            errorListener.onErrorResponse(null);
        }
        return questId;
    }

    /**
     * Joins the product name, chapter name and, when present, section name with the 》 separator; a
     * section that is null, "null" or empty is left out. Example: product "A", chapter "B" and
     * section "" give "A》B".
     */
    private static String buildTitle(Faq faq){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(faq.getIsRead()).append("》").append(faq.getChapterName());
        if(faq.getSectionName()!=null&&!"null".equals(faq.getSectionName())&&!StringUtil.isEmpty(faq.getSectionName())){
            stringBuilder.append("》").append(faq.getSectionName());
        }

        return stringBuilder.toString();
    }


}
