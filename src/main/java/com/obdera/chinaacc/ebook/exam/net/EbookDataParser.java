/*
 * Parses one batch reply of exam questions and saves it into local tables. parseAndSave first
 * stores the question-type categories, then saves the ordinary questions, the parent questions and
 * the options inside one database transaction. The ordinary-question pass records each question's
 * paperviewid under its parentID in paperIdMap, and the parent pass looks that map up by its own
 * questionID, so the passes must run in that order on the same instance. The returned flag tells
 * the caller whether another batch should be fetched.
 */
package com.obdera.chinaacc.ebook.exam.net;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obdera.chinaacc.ebook.exam.data.ExamDao;
import com.obdera.chinaacc.ebook.exam.data.QuestionTypeDao;
import com.obdera.chinaacc.ebook.exam.model.ExamCourseInfo;
import com.obdera.chinaacc.ebook.exam.model.QuestionInfo;
import com.obdera.chinaacc.ebook.exam.model.QuestionOption;
import com.obdera.chinaacc.ebook.exam.parser.QuesTypeParser;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.frame.util.StringUtil;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 试题数据的解析和保存
 */
public class EbookDataParser {

    /**
     * Fallback ids used when a question entry leaves chapterid, sectionID or ebookid empty.
     */
    private String ebookId;
    private String chapterId;
    private String sectionId;

    /**
     * Maps a parentID to the paperviewid of a question that named it; it lives as long as this
     * instance, so values cached in an earlier batch are still there for later parent passes.
     */
    private HashMap<String, String> paperIdMap = new HashMap<String, String>();

    public EbookDataParser(String ebookId, String chapterId, String sectionId) {
        this.ebookId = ebookId;
        this.chapterId = chapterId;
        this.sectionId = sectionId;
    }

    /**
     * @return 是否有下面的数据
     */
    public boolean parseAndSave(String jsonStr) {
        // Returns true only when the ordinary-question array held exactly 200 entries and the
        // whole transaction committed; any exception leaves it false.
        boolean hasNext = false;
        try {
            JSONObject result = new JSONObject(jsonStr);
            // A code of 0 stops parsing before anything is saved; a missing code makes getInt
            // throw, which the outer catch turns into a false result.
            if (result.getInt("code") == 0) {
                return false;
            }
            JSONArray ebookQuesInfo = result.optJSONArray("ebookQuesInfo");
            JSONArray ebookParentQues = result.optJSONArray("ebookParentQues");
            JSONArray ebookQuesOption = result.optJSONArray("ebookQuesOption");
            // optJSONArray yields null for absent keys, and saveQues and saveQuesOptions treat
            // null as nothing to save.
            JSONArray quesTypeList = result.optJSONArray("quesTypeList");

            // 解析题型转换为题目分类信息（先解析）
            List<ExamCourseInfo> quesCategories = new QuesTypeParser().parseQuesTypes(quesTypeList);
            // Categories are saved before the transaction begins, so they stay stored even if the
            // question batch below is rolled back.
            QuestionTypeDao quesCategoryDao = new QuestionTypeDao();
            quesCategoryDao.saveAll(quesCategories);


            ExamDao dao = new ExamDao();
            // 执行批量更新操作
            SQLiteDatabase database = dao.getDatabase();
            // The three passes share one transaction: a JSONException or NumberFormatException
            // thrown inside skips setTransactionSuccessful, and endTransaction in the finally
            // block then rolls back every question and option of this batch.
            database.beginTransaction();
            try {
            // 解析并保存试题
            boolean next = saveQues(ebookQuesInfo, dao, false);

            // 解析并保存母题
            saveQues(ebookParentQues, dao, true);

            // 解析并保存子题选项
            saveQuesOptions(ebookQuesInfo, ebookQuesOption, dao);

            // 成功提交事务
            database.setTransactionSuccessful();
            // Set only after success is marked, so a failed batch never asks for more.
            hasNext = next;
            } finally {
                database.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasNext;
    }


    /**
     * 解析子题选项
     */
    private void saveQuesOptions(JSONArray parentQues, JSONArray quesOptions,
                                 ExamDao dao) throws JSONException {
        // Options are saved only when the ordinary-question array is non-empty, whether or not any
        // parent questions arrived.
        if (parentQues != null && parentQues.length() > 0 && quesOptions != null) { // 存在
            // 子题试题
            int len = quesOptions.length();
            for (int i = 0; i < len; i++) {
                QuestionOption option = new QuestionOption();
                JSONObject obj = quesOptions.getJSONObject(i);
                option.setOptionImage(obj.optString("questionID"));
                option.setOptionValue(obj.optString("sequence"));
                option.setOptionLabel(obj.optString("quesValue"));
                option.setOptionText(obj.optString("quesOption"));
                dao.saveQuestionOption(option);
            }
        }
    }

    /**
     * 解析试题列表
     */
    private boolean saveQues(JSONArray ques, ExamDao dao, boolean isUseTempMap)
            throws JSONException {
        if (ques != null && ques.length() > 0) {
            boolean hasNext = false;
            int len = ques.length();
            // Exactly 200 entries is read as a full page with more to follow; 199 or 201 entries
            // both give false.
            if (len == 200) {
                hasNext = true;
            }

            for (int i = 0; i < len; i++) {
                QuestionInfo quesInfo = new QuestionInfo();
                JSONObject obj = ques.getJSONObject(i);


                // getInt makes quesTypeID mandatory: a missing or non-numeric value throws and
                // aborts the whole batch.
                quesInfo.setQuesTypeID(obj.getInt("quesTypeID"));
                quesInfo.setCreateTime(obj.optString("createTime"));
                quesInfo.setQuesAnalysis(obj.optString("limitMinute"));
                quesInfo.setQuesTip(obj.optString("lecture"));
                quesInfo.setQuestionID(obj.optString("questionID"));
                quesInfo.setCorrectAnswer(obj.optString("answer"));
                // optString returns "" for a missing score, and Float.valueOf("") throws
                // NumberFormatException, which also rolls back the batch.
                quesInfo.setScore(Float.valueOf(obj.optString("score")));
                quesInfo.setReferenceAnswer(obj.optString("analysis"));
                quesInfo.setQuesRemark(obj.optString("splitScore"));
                quesInfo.setQuesTag(obj.optString("creator"));
                quesInfo.setChapterTitle(obj.optString("content"));
                quesInfo.setQuesOrder(obj.optString("modifyStatus"));
                quesInfo.setQuestionSource(obj.optString("parentID"));

                // 为空时使用默认值
                if (TextUtils.isEmpty(obj.optString("chapterid"))) {
                    quesInfo.setChapterID(chapterId);
                } else {
                    quesInfo.setChapterID(obj.optString("chapterid"));
                }

                if (TextUtils.isEmpty(obj.optString("sectionID"))) {
                    quesInfo.setSectionID(sectionId);
                } else {
                    quesInfo.setSectionID(obj.optString("sectionID"));
                }
                if (TextUtils.isEmpty(obj.optString("ebookid"))) {
                    quesInfo.setEbookID(ebookId);
                } else {
                    quesInfo.setEbookID(obj.optString("ebookid"));
                }
                quesInfo.setQuesViewType(obj.optInt("quesViewType"));
                quesInfo.setDifficulty(obj.optString("sequence"));
                // The uid comes from app preferences and is read again for each question.
                quesInfo.setUid(AppPreferences.getInstance().getUid());

                //paperviewid
                String paperId = obj.optString("paperviewid");
                // In the ordinary pass an empty paperviewid leaves the question text unset.
                if (StringUtil.isEmpty(paperId)) {
                    // 没有paperviewid时从缓存中取
                    if (isUseTempMap) {
                        // If no earlier question named this parent, get returns null and the text
                        // is set to null.
                        paperId = paperIdMap.get(quesInfo.getQuestionID());
                        quesInfo.setQuestionText(paperId);
                    }
                } else {
                    quesInfo.setQuestionText(paperId);
                    // 有paperviewid时存入缓存
                    if (!isUseTempMap) {
                        // Only entries with a non-empty parentID are cached; a later entry with
                        // the same parentID overwrites the earlier value.
                        if (!StringUtil.isEmpty(quesInfo.getQuestionSource())) {
                            paperIdMap.put(quesInfo.getQuestionSource(), quesInfo
                                    .getQuestionText());
                        }
                    }
                }
                // One row per entry, written inside the caller's transaction.
                dao.saveQuestion(quesInfo);
            }
            return hasNext;
        } else {
            return false;
        }
    }
}
