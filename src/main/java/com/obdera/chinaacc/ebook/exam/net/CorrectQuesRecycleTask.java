/*
 * Sends correctly answered question records to the member API in batches, one batch per run of
 * equal ebook IDs, and saves each accepted batch to the local database. startSync sorts and
 * filters a copy of the list, builds the batch list and posts submitTask to a private worker
 * thread. Each successful response advances batchIndex and posts the next submit, so batches go
 * one at a time and in order. The listener gets true when the last batch is accepted or there was
 * nothing to send, and false on the first rejected or failed batch.
 */
package com.obdera.chinaacc.ebook.exam.net;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.exam.data.ExamDao;
import com.obdera.chinaacc.ebook.exam.model.MemberQuesBean;
import com.obdera.chinaacc.ebook.exam.service.CommitService;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.Encoder;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * @Description:题目同步
 */
public class CorrectQuesRecycleTask {

    /**
     * Bound to the worker thread's looper; the first submit and every later one are posted here.
     */
    private Handler handler;
    private String userId;
    private String operateType;
    private List<MemberQuesBean> questions;
    /**
     * Each batch is a map with "ebookID" (a String) and "questions" (a List of MemberQuesBean);
     * submitTask casts the values back using those keys.
     */
    private List<Map<String, Object>> batches;
    /**
     * Index of the batch being sent; startSync resets it to 0 for each run.
     */
    private int batchIndex;

    /**
     * The sorted and filtered copy that the batches are built from.
     */
    private List<MemberQuesBean> filteredQuestions;
    private OnFinishListener listener;

    /**
     * Every submit runs on the HandlerThread created here, so network requests and database writes
     * stay off the caller's thread.
     */
    public CorrectQuesRecycleTask(final List<MemberQuesBean> questions, final OnFinishListener listener) {
        // getLooper() returns null for a thread that has not started, so start() must come first.
        HandlerThread workThread = new HandlerThread("");
        workThread.start();
        Looper backgroundLooper = workThread.getLooper();
        handler = new Handler(backgroundLooper);
        // The list is kept by reference and copied only in startSync, so the copy reflects the
        // list as it is when startSync is called.
        this.questions = questions;
        this.listener = listener;
    }

    /**
     * Groups the correctly answered questions into one batch per run of equal ebook IDs and sends the
     * batches one after another. The listener gets true once all batches succeed, or at once when
     * there is nothing to send.
     */
    public void startSync() {
        batches = new ArrayList<Map<String, Object>>();
        // Works on a copy so sorting and filtering leave the caller's list untouched.
        filteredQuestions = new ArrayList<MemberQuesBean>();
        filteredQuestions.addAll(questions);
        CommitService.sortQuestions(filteredQuestions);

        // 对题目按ebookID将数据分类
        String markerId = "";
        // temQues is the open batch. It is null until the first record arrives, which makes the
        // first record open a batch regardless of markerId.
        List<MemberQuesBean> temQues = null;
        Map<String, Object> bat = null;
        Iterator<MemberQuesBean> iterator = filteredQuestions.iterator();
        // 过滤掉记录类型不对的记录
        while (iterator.hasNext()) {
            MemberQuesBean qb = iterator.next();
            // Only correctly answered records (answer status 3) are synced; all others are dropped
            // before grouping.
            if (3 != qb.getAnswerStatus()) {
                iterator.remove();
            }
        }

        // A batch covers consecutive records with the same ebook ID, so grouping relies on the
        // preceding sort keeping equal ebook IDs together. Example: ebooks A, A, B give two
        // batches, A with 2 records and B with 1.
        for (int i = 0; i < filteredQuestions.size(); i++) {
            MemberQuesBean q = filteredQuestions.get(i);

            // A change of ebook ID closes the open batch and starts a new one.
            if (temQues == null || !markerId.equals(q.getEbookID())) {
                if (temQues != null) {
                    // 拼batch
                    bat = new HashMap<String, Object>();
                    bat.put("ebookID", markerId);
                    bat.put("questions", temQues);
                    batches.add(bat);
                }

                // 新记录
                temQues = new ArrayList<MemberQuesBean>();
                temQues.add(q);
                markerId = q.getEbookID();

                // 当遇到这个batch只有一条记录的情况
                if (filteredQuestions.size() - 1 == i) {
                    // 拼batch
                    bat = new HashMap<String, Object>();
                    // The loop only closes a batch when the ID changes, so the last record must
                    // close its own batch here and in the else branch below.
                    bat.put("ebookID", markerId);
                    bat.put("questions", temQues);
                    batches.add(bat);
                }
            } else {
                // The last record continues the open batch, so it is added and the batch is
                // closed. Trace for A, B, B: i=0 opens A; i=1 closes A with one record and opens
                // B; i=2 matches B, is last, and closes B with two records.
                if (i == filteredQuestions.size() - 1) {
                    // 最后一条记录
                    temQues.add(q);
                    // 拼batch
                    bat = new HashMap<String, Object>();
                    bat.put("ebookID", markerId);
                    bat.put("questions", temQues);
                    batches.add(bat);
                } else {
                    // 题目记录添加
                    temQues.add(q);
                }
            }
        }

        // 执行同步
        userId = PageExtra.getUserId();
        operateType = "1";
        batchIndex = 0;

        // With no batches the listener is called at once, on the caller's thread.
        if (batches != null && !batches.isEmpty()) {
            // Only the first batch is posted here; later ones are posted from the response
            // handler.
            handler.post(submitTask);
        } else {
            listener.onFinish(true);
        }
    }

    private Runnable submitTask = new Runnable() {
        @SuppressWarnings("unchecked")
        @Override
        public void run() {
            // batchIndex advances only after the server answers code 1 for this batch.
            Map<String, Object> batch = batches.get(batchIndex);
            final List<MemberQuesBean> questions = (List<MemberQuesBean>) batch.get("questions");
            final String time = DateUtils.formatDateTime(new Date());
            // The same quesIDs string goes into both the signature and the questionID parameter.
            String quesIDs = CommitService.joinQuestionIds(questions);
            String markerId = (String) batch.get("ebookID");
            // The signature covers the same time string that is sent as "time"; taking the time
            // twice would break the match.
            String pkey = Encoder.encode(userId + quesIDs + time + AppConfig.getPersonalKey());
            String url = AppConfig.getMemberApi() + AppConstants.KILL_QUES_PATH;
            KillQuesRequest request = new KillQuesRequest(url, new Response.Listener<Map<String, Object>>() {
                @Override
                public void onResponse(Map<String, Object> response) {
                    // Any code other than 1 ends the run here, and later batches are not sent.
                    if ("1".equals((String) response.get("code"))) {
                        // 提交成功
                        ExamDao dao = new ExamDao();
                        // Records are written locally only after the server accepts the batch,
                        // into the favourite or mistake table chosen by isFav().
                        for (MemberQuesBean q : questions) {
                            if (q.getAnswerStatus() == 3) {
                                String type = q.isFav() ? "QZ_MEMBER_FAV_QUES" : "QZ_MEMBER_MIS_QUES";
                                dao.saveQuestionRecord(type, q, true, false);
                            }
                        }

                        // 提交下一个
                        batchIndex++;
                        // Example with 3 batches: after the third success batchIndex is 3, so the
                        // listener gets true instead of another post.
                        if (batchIndex < batches.size()) {
                            // Posting back to the worker thread keeps each submit off the response
                            // thread.
                            handler.post(submitTask);
                        } else {
                            listener.onFinish(true);
                        }
                    } else {
                        listener.onFinish(false);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.error("killQues", "在线删除题目失败, 请重试");
                    // A network error stops the run; batches not yet sent are not attempted.
                    listener.onFinish(false);
                }
            });

            Map<String, String> map = null;
            try {
                // 设置请求参数
                map = request.getHeaders();
                map.put("time", time);
                map.put("uid", userId);
                map.put("questionID", quesIDs);
                map.put("ebookID", markerId);
                map.put("operateType", operateType);
                map.put("pkey", pkey);

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Logs the URL with the parameters appended, for tracing only; the queued request is
            // not built from this string.
            Logger.info("killQues", "MyQuesSubmitRequest url = " + StringUtil.appendParams(url, map));
            // Queuing sends the request asynchronously, so run() returns at once and the outcome
            // arrives in the listeners above.
            BaseApplication.getInstance().getRequestQueue().add(request);
        }
    };

    /**
     * onFinish runs on the caller's thread when there are no batches, and otherwise from Volley's
     * response callbacks, so implementations should not assume a particular thread.
     */
    public interface OnFinishListener {

        void onFinish(boolean isSuccess);

    }

}
