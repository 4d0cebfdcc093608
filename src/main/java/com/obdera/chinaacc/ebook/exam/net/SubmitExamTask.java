/*
 * Background thread that uploads locally stored exam papers. It splits them into batches of 20 and
 * sends each batch as one form POST on the application's Volley queue, pausing one second between
 * batches. Each request carries the question JSON and a pkey built by Encryptor from the same
 * field values. Only a response whose code is "1" makes the response callback delete that batch's
 * submit history and stored answers through ExamSubmitDao.
 */
package com.obdera.chinaacc.ebook.exam.net;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.app.request.FormStringRequest;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.app.util.ScreenUtil;
import com.obdera.chinaacc.ebook.exam.model.progress.ExamPaper;
import com.obdera.chinaacc.ebook.exam.model.progress.QuestionRecord;
import com.obdera.chinaacc.ebook.exam.service.ExamSubmitDao;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.AppUtil;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.util.TimeUtil;
import com.obdera.lib.crypto.Encryptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提交考试记录
 *
 */
public class SubmitExamTask extends Thread {

    /**
     * Batches are subList views of this list, and the asynchronous response callbacks keep them
     * after submitBatch returns, so the list must not change size while requests are pending.
     */
    private ArrayList<ExamPaper> records;
    private ExamSubmitDao recordStore;
    private Context context;
    private String userId;
    private String url;

    public SubmitExamTask(final Context context, final ArrayList<ExamPaper> records) {
        this.records = records;
        this.context = context;
        // The user ID is captured once, at construction, and that one ID signs every batch.
        userId = PageExtra.getUserId();
        recordStore = new ExamSubmitDao();
    }

    @Override
    public void run() {
        super.run();
        // The url field must be set here, before the loop, because submitBatch reads it.
        url = AppConfig.getMemberApi() + AppConstants.SUBMIT_EXAM_PATH;

        int length = records.size();
        Logger
                .info("SubmitExamTask",
                        "run length = " + length);
        // With 45 records the batches are [0,20), [20,40) and [40,45). With no records the loop
        // body never runs, so nothing is sent.
        for (int i = 0; i < length; i += 20) {
            int endSubIndex = i + 20;
            Logger
                    .info("SubmitExamTask",
                            "run endSubIndex = " + endSubIndex);
            List<ExamPaper> batch = null;

            if (length == 1) {
                batch = records;
            } else if (endSubIndex >= records.size()) {
                batch = records.subList(i, length);
            } else {
                batch = records.subList(i, endSubIndex);
            }

            submitBatch(batch);

            try {
                // The one-second pause also follows the last batch. If the thread is interrupted,
                // the exception is printed and the loop goes on.
                sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void submitBatch(final List<ExamPaper> batch) {
        if (batch == null || batch.size() == 0) {
            Logger
                    .info("uploadExamData",
                            "batchExamRecord.size() = 0");
            return;
        }

        // In Volley, method 1 is POST.
        FormStringRequest request = new FormStringRequest(1,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        Logger
                                .info("SubmitExamTask",
                                        response);
                        try {
                            JSONObject obj = new JSONObject(response);
                            // optString returns "" for a missing code, so the comparison is not
                            // null-safe only by accident. Any code other than "1", or a network
                            // error, leaves the batch stored locally.
                            String ret = obj.optString("code");
                            if (ret.equals("1")) {
                                recordStore.deleteSubmitHistories(batch);
                                for (ExamPaper p : batch) {
                                    // Answers are deleted per paper, keyed by the paper ID as a
                                    // string.
                                    recordStore.deleteUserAnswers(p.getPaperId()
                                            + "");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                Logger
                        .info("SubmitExamTask",
                                "onError");
            }
        });
        String pkey = null;
        Map<String, String> map = null;
        try {
            // All parameters are written into the map from getParams before the request is queued.
            // If AuthFailureError is thrown, the request is still queued with whatever was put so
            // far.
            map = request.getParams();
            String time = TimeUtil.format(new Date());
            map.put("userID", userId);
            map.put("time", time);
            map.put("platformSource", "1");
            map.put("version", AppUtil.getVersionName(context));
            map.put("questionList", buildQuestionJson(batch));
            // The signed string joins userID, questionList, platformSource "1", version, time and
            // the personal key in that order. It reuses the same time string and JSON that are
            // sent, so the values match the parameters.
            pkey = Encryptor.encrypt(userId
                    + map.get("questionList")
                    + "1"
                    + AppUtil.getVersionName(context)
                    + time
                    + AppConfig.getPersonalKey());
            map.put("pkey", pkey);
            Logger
                    .info("SubmitExamTask",
                            "submitExam url = "
                                    + ScreenUtil.buildUrl(url, map));
        } catch (AuthFailureError error) {
            error.printStackTrace();
        }
        BaseApplication.getInstance().getRequestQueue()
                .add(request);
    }

    /**
     * 生成提交信息
     */
    private String buildQuestionJson(final List<ExamPaper> batchExamRecord) {
        // Builds
        // {"paperScores":[{"answers":[...],"spendTime":...,"createTime":...,"ebookID":...}]}. The
        // input must be non-null, because the loop would throw NullPointerException; submitBatch
        // checks for null before calling.
        Logger
                .info("SubmitExamTask.getQuestionList",
                        "batchExamRecord.size = "
                                + ((batchExamRecord == null) ? 0 : batchExamRecord.size()));
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject();
            JSONArray paperSources = new JSONArray();
            JSONObject paperScore = null;
            JSONArray answers = null;
            JSONObject answerJson = null;
            for (ExamPaper bean : batchExamRecord) {
                Logger
                        .info(SubmitExamTask.class.getSimpleName(),
                                "bean.createtime : " + bean.getPaperStatus());
                paperScore = new JSONObject();
                answers = new JSONArray();
                for (QuestionRecord questionBean : bean.getQuestions()) {
                    // A question whose chapterId is empty is skipped, and that value is the one
                    // sent as userAnswer.
                    if (StringUtil.isEmpty(questionBean.getChapterId())) {
                        continue;
                    }

                    answerJson = new JSONObject();
                    // The JSON keys are filled from getters with unrelated names: questionID from
                    // getStatus, userAnswer from getChapterId and userScore from getSectionId.
                    answerJson.put("questionID", questionBean.getStatus());
                    answerJson.put("userAnswer", questionBean.getChapterId());
                    answerJson.put("userScore", questionBean.getSectionId());

                    // The three optional IDs are added only when their value is not empty, "0" or
                    // the literal "null". Otherwise the key is left out rather than sent blank.
                    if (StringUtil.isNotEmpty(questionBean.getCreateTime())
                            && !("0".equals(questionBean.getCreateTime()))
                            && !("null".equals(questionBean.getCreateTime()))) {
                        answerJson.put("chapterID", questionBean.getCreateTime());
                    }
                    if (StringUtil.isNotEmpty(questionBean.getScore())
                            && !("0".equals(questionBean.getScore()))
                            && !("null".equals(questionBean.getScore()))) {
                        answerJson.put("paperViewID", questionBean.getScore());
                    }
                    if (StringUtil.isNotEmpty(questionBean.getUpdateTime())
                            && !("0".equals(questionBean.getUpdateTime()))
                            && !("null".equals(questionBean.getUpdateTime()))) {
                        answerJson.put("sectionID", questionBean.getUpdateTime());
                    }
                    answers.put(answerJson);
                }
                paperScore.put("answers", answers);
                // spendTime comes from getPaperType and createTime from getPaperStatus. ebookID is
                // added only when the paper code is non-empty.
                paperScore.put("spendTime", bean.getPaperType());
                paperScore.put("createTime", bean.getPaperStatus());
                if (StringUtil.isNotEmpty(bean.getPaperCode())) {
                    paperScore.put("ebookID", bean.getPaperCode());
                }
                paperSources.put(paperScore);
            }
            jsonObj.put("paperScores", paperSources);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return (jsonObj == null) ? "" : jsonObj.toString();
    }

}
