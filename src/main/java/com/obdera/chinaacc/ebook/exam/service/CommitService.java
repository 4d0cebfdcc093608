/*
 * Runs one sync pass for each intent on the IntentService worker thread. onHandleIntent loads the
 * user's questions and sorts them by ebook ID so that collectQuestions can group deletions by
 * ebook. collectQuestions fills the upload list and the delete groups and sets the
 * pendingQuestions and examQuestions fields. deleteOnlineQuestions then queues one signed
 * KillQuesRequest per ebook group, and uploadQuestions queues a single signed QuesUploadRequest
 * for everything to upload. uploadQuestions reads the fields set by collectQuestions, so it must
 * run after it.
 */
package com.obdera.chinaacc.ebook.exam.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.app.util.ScreenUtil;
import com.obdera.chinaacc.ebook.exam.calc.QuestionLoader;
import com.obdera.chinaacc.ebook.exam.data.ExamDao;
import com.obdera.chinaacc.ebook.exam.model.MemberQuesBean;
import com.obdera.chinaacc.ebook.exam.net.KillQuesRequest;
import com.obdera.chinaacc.ebook.exam.net.QuesUploadRequest;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.NetworkUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Syncs the user's question changes with the server for PageExtra.getUserId(). It first sends
 * delete requests for questions marked deleted, then uploads favorite and mistake questions not
 * yet uploaded. Requests run asynchronously on the Volley queue, so local rows are updated only in
 * the callbacks.
 */
public class CommitService extends IntentService {

    /**
     * Created in onCreate; the Volley callbacks use it to change local rows after the server
     * answers.
     */
    private ExamDao questionDao;
    /**
     * These lists are refilled in collectQuestions for each intent this service instance handles.
     */
    private ArrayList<String> favoriteQuestionIds = new ArrayList<String>();
    /**
     * Copy of this pass's own favorite and mistake questions, without exam error records; the
     * upload success callback marks exactly these as uploaded.
     */
    private List<MemberQuesBean> pendingQuestions = new ArrayList<MemberQuesBean>();
    /**
     * Error records from ExamDao for the current user; when this list is non-empty, the upload
     * success callback clears them with deleteErrorRecords.
     */
    private List<MemberQuesBean> examQuestions;

    public CommitService() {
        super("CommitService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        questionDao = new ExamDao();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without a network the pass ends before anything is read, so all local flags stay as they
        // are for a later intent.
        if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            return;
        }
        List<MemberQuesBean> quesToUpload = new ArrayList<MemberQuesBean>();
        List<Map<String, Object>> listToDeleteOnline = new ArrayList<Map<String, Object>>();
        List<MemberQuesBean> questions = QuestionLoader.loadQuestionsByCourse(PageExtra.getUserId(), false);
        // With no questions loaded, the pass ends before exam error records are read.
        if (questions == null || questions.isEmpty()) {
            return;
        }
        // Sorting must come before collectQuestions, because its grouping only merges deletions
        // whose ebook IDs are adjacent.
        sortQuestions(questions);
        collectQuestions(quesToUpload, listToDeleteOnline, questions);
        // The uid sent to the server is the same PageExtra.getUserId() value used to load the
        // questions.
        final String uid = PageExtra.getUserId();
        deleteOnlineQuestions(listToDeleteOnline, uid);
        uploadQuestions(quesToUpload, uid);
    }

    private void deleteOnlineQuestions(List<Map<String, Object>> listToDeleteOnline, final String uid) {
        for (Map<String, Object> tempMap : listToDeleteOnline) {
            // Each group map holds "ebookID" and "questions" exactly as collectQuestions filled
            // them.
            final List<MemberQuesBean> questions = (List<MemberQuesBean>) tempMap.get("questions");
            String time = DateUtils.formatDateTime(new Date());
            String questionID = joinQuestionIds(questions);
            String ebookID = (String) tempMap.get("ebookID");
            // The signature input is uid, the comma-joined ids, the timestamp and the personal
            // key, joined in that order; the same time and questionID values are also sent in the
            // headers below.
            String key = uid + questionID + time + AppConfig.getPersonalKey();
            String pkey = HashUtil.digest(key);
            String strUrl = AppConfig.getMemberApi() + AppConstants.DELETE_QUES_PATH;
            KillQuesRequest killQuesRequest = new KillQuesRequest(strUrl, new Response.Listener<Map<String, Object>>() {

                @Override
                public void onResponse(Map<String, Object> response) {
                    String code = (String) response.get("code");
                    // Only code "1" removes local rows. A question found in the favorite table is
                    // deleted there only; otherwise its mistake-table row is removed, so a
                    // question present in both tables keeps its mistake row.
                    if ("1".equals(code)) {
                        for (MemberQuesBean ebookQuestion : questions) {
                            String mQuestionID = ebookQuestion.getQuestionID();
                            if (questionDao.hasUserQuestion(uid, mQuestionID, "QZ_MEMBER_FAV_QUES")) {
                                questionDao.deleteUserQuestion("QZ_MEMBER_FAV_QUES", uid, mQuestionID);
                            } else {
                                questionDao.deleteUserQuestion("QZ_MEMBER_MIS_QUES", uid, mQuestionID);
                            }
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Logger.warn("killQues", "在线删除题目失败");
                }
            });
            // Headers are set by changing the map that getHeaders returns; an exception here is
            // only printed, and the request is still queued.
            try {
                Map<String, String> headermap = killQuesRequest.getHeaders();
                headermap.put("time", time);
                headermap.put("uid", uid);
                headermap.put("questionID", questionID);
                headermap.put("ebookID", ebookID);
                headermap.put("operateType", "0");
                headermap.put("pkey", pkey);
            } catch (Exception e) {
                e.printStackTrace();
            }
            BaseApplication.getInstance().getRequestQueue().add(killQuesRequest);
        }
    }

    private void uploadQuestions(List<MemberQuesBean> quesToUpload, final String uid) {
        // No request is sent when nothing qualifies; quesToUpload holds pendingQuestions plus any
        // exam records that collectQuestions added.
        if (quesToUpload == null || quesToUpload.isEmpty()) {
            return;
        }
        final String questionsInfo = buildQuestionsJson(quesToUpload);
        Logger.info("CommitService", "uploadQues questionsInfo = " + questionsInfo);
        Logger.info("CommitService", "quesToUpload.size = " + quesToUpload.size());
        final String time = DateUtils.formatDateTime(new Date());
        // Signed over uid, time, the full JSON text and the personal key; the JSON is also sent
        // itself as the questionsInfo header.
        final String key = uid + time + questionsInfo
                + AppConfig.getPersonalKey();
        final String pkey = HashUtil.digest(key);
        // Captured in final locals before queuing, because the next intent's collectQuestions
        // replaces the fields and can run before this response arrives.
        final List<MemberQuesBean> uploadedQuestions = pendingQuestions;
        final List<MemberQuesBean> uploadedExamQuestions = examQuestions;
        String strUrl = AppConfig.getMemberApi() + AppConstants.UPLOAD_QUES_PATH;
        QuesUploadRequest quesUploadRequest = new QuesUploadRequest(strUrl,
                new Response.Listener<Map<String, Object>>() {

                    @Override
                    public void onResponse(Map<String, Object> response) {
                        // Only a response with code "1" marks each own question as
                        // uploaded (isUpload=1) in its favorite or mistake table. Exam error
                        // records are not in pendingQuestions; they are cleared as a block
                        // instead.
                        if (!"1".equals(response.get("code"))) {
                            return;
                        }
                        for (final MemberQuesBean question : uploadedQuestions) {
                            String tableName = question.isFav() ? "QZ_MEMBER_FAV_QUES" : "QZ_MEMBER_MIS_QUES";

                            List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("key", "isUpload");
                            map.put("value", "1");
                            list.add(map);
                            questionDao.updateUserQuestion(tableName, uid, question.getQuestionID(), list);
                        }
                        if (uploadedExamQuestions != null && uploadedExamQuestions.size() > 0) {
                            questionDao.deleteErrorRecords(PageExtra.getUserId());
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Logger.error("CommitService", "上传“我的习题”失败");
                        // No retry is scheduled and the questions stay marked as not uploaded, so
                        // they qualify again on a later pass.
                        stopSelf();
                    }
                });
        Map<String, String> headerList = null;
        try {
            headerList = quesUploadRequest.getHeaders();
            headerList.put("time", time);
            headerList.put("uid", uid);
            headerList.put("questionsInfo", questionsInfo);
            headerList.put("pkey", pkey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // urlAddress only feeds the log line; the request itself was built with strUrl and the
        // headers above.
        String urlAddress = ScreenUtil.buildUrl(strUrl, headerList);
        Logger.info("examQuesUploadRequest", "examQuesUploadRequest url = " + urlAddress);
        BaseApplication.getInstance().getRequestQueue().add(quesUploadRequest);
    }

    /**
     * Splits the sorted list in a single pass. A question can land in both the upload list
     * (favorite or mistake, not yet uploaded) and the delete list (isDelete). favoriteQuestionIds
     * records every favorite, uploaded or not, so exam error records for a favorited question are
     * left out of the upload.
     */
    private void collectQuestions(List<MemberQuesBean> quesToUpload, List<Map<String, Object>> listToDeleteOnline, List<MemberQuesBean> questions) {
        List<MemberQuesBean> removeOnlineQuestionsList = new ArrayList<MemberQuesBean>();
        favoriteQuestionIds.clear();
        for (int i = 0; i != questions.size(); i++) {
            MemberQuesBean question = questions.get(i);
            if (!question.isUpload()
                    && (question.isFav()
                    || question.isMis())) {
                quesToUpload.add(question);
            }

            if (question.isDelete()) {
                removeOnlineQuestionsList.add(question);
            }

            if (question.isFav()) {
                favoriteQuestionIds.add(question.getQuestionID());
            }
        }
        // Copied before exam records are appended, so pendingQuestions holds only the user's own
        // questions.
        pendingQuestions = new ArrayList<MemberQuesBean>(quesToUpload);

        examQuestions = questionDao.getErrorRecords(PageExtra.getUserId());
        for (MemberQuesBean examQuestion : examQuestions) {
            if (!favoriteQuestionIds.contains(examQuestion.getQuestionID())) {
                quesToUpload.add(examQuestion);
            }
        }
        // Group the questions to delete by ebook; the list is sorted by ebook ID
        String ebookId = "";
        Map<String, Object> map = null;
        List<MemberQuesBean> questionBeanList;
        // Trace for ebook IDs A, A, B: at i=0 group A starts with q0; at i=1 q1 joins A; at i=2 B
        // differs, so A is pushed and B starts with q2, and being last B is pushed too, giving
        // [A:[q0,q1], B:[q2]]. A single question is pushed at i=0 by the last-element check.
        for (int i = 0; i < removeOnlineQuestionsList.size(); i++) {
            MemberQuesBean question = removeOnlineQuestionsList.get(i);
            String id = question.getEbookID();
            // The map == null test starts the first group even when the first ID equals the
            // initial empty ebookId.
            if (map == null || !ebookId.equals(id)) {
                if (map != null) {
                    listToDeleteOnline.add(map);
                }
                map = new HashMap<String, Object>();
                map.put("ebookID", id);
                map.put("questions", new ArrayList<MemberQuesBean>());
                questionBeanList = (List<MemberQuesBean>) map.get("questions");
                questionBeanList.add(question);
                if (removeOnlineQuestionsList.size() - 1 == i) {
                    listToDeleteOnline.add(map);
                }
            } else {
                if (i == removeOnlineQuestionsList.size() - 1) {
                    questionBeanList = (List<MemberQuesBean>) map.get("questions");
                    questionBeanList.add(question);
                    listToDeleteOnline.add(map);
                } else {
                    questionBeanList = (List<MemberQuesBean>) map.get("questions");
                    questionBeanList.add(question);
                }
            }
            ebookId = id;
        }
    }

    /**
     * Orders by ebook ID as plain strings and puts empty or null IDs first. For example "10" sorts
     * before "9", since strings compare character by character. Collections.sort is stable, so
     * questions with equal IDs keep their loaded order.
     */
    public static void sortQuestions(List<MemberQuesBean> questions) {
        Collections.sort(questions, new Comparator<MemberQuesBean>() {
            @Override
            public int compare(MemberQuesBean object1, MemberQuesBean object2) {
                String time1 = object1.getEbookID();
                String time2 = object2.getEbookID();
                int result = 0;
                if (!TextUtils.isEmpty(time1) && !TextUtils.isEmpty(time2)) {
                    result = time1.compareTo(time2);
                } else if (!TextUtils.isEmpty(time1) && TextUtils.isEmpty(time2)) {
                    result = 1;
                } else if (TextUtils.isEmpty(time1) && !TextUtils.isEmpty(time2)) {
                    result = -1;
                }
                return result;
            }

        });
    }

    /**
     * Produces {"questionsInfo":[...]} with one object per question. cFlag is "2" for a favorite
     * and "1" otherwise, and isRecycled is "1" or "0". On a JSON exception the method returns an
     * empty string, which uploadQuestions still signs and sends.
     */
    private String buildQuestionsJson(List<MemberQuesBean> questions) {
        JSONObject quesJSONObject = new JSONObject();
        JSONArray quesinfoJSONArray = new JSONArray();
        try {
            for (final MemberQuesBean question : questions) {
                JSONObject quesJson = new JSONObject();
                quesJson.put("questionID", question.getQuestionID());
                quesJson.put("ebookID", question.getEbookID());
                quesJson.put("sectionID", question.getSectionID());
                quesJson.put("chapterID", question.getChapterID());
                quesJson.put("cFlag", question.isFav() ? "2" : "1");
                quesJson.put("userAnswer", question.getUserAnswer());
                quesJson.put("isRecycled", question.isRecycle() ? "1" : "0");
                quesinfoJSONArray.put(quesJson);
            }
            quesJSONObject.put("questionsInfo", quesinfoJSONArray);
            return quesJSONObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Joins ids with commas and no trailing separator; q1, q2, q3 gives "q1,q2,q3".
     */
    public static String joinQuestionIds(List<MemberQuesBean> questions) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i != questions.size(); i++) {
            builder.append(questions.get(i).getQuestionID());
            if (i != questions.size() - 1) {
                builder.append(",");
            }
        }
        return builder.toString();
    }
}
