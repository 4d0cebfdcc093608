/*
 * Downloads the member's saved questions for the current exam ebook from the member API, replaces
 * the local copies in SQLite, and returns the ebook record read back from the database. AsyncTask
 * runs it in three stages. onPreExecute shows a loading dialog on the UI thread, doInBackground
 * performs the whole sync and then reads the ebook record, and onPostExecute passes that record to
 * the ResultCallback before closing the dialog. One JSON response supplies question types,
 * questions with their favourite or mistake records, options, parent questions and the ebook,
 * chapter and section tree, and the book's update time is written last.
 */
package com.obdera.chinaacc.ebook.exam.net;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.app.util.LoadingDialog;
import com.obdera.chinaacc.ebook.exam.data.ExamDao;
import com.obdera.chinaacc.ebook.exam.data.QuestionTypeDao;
import com.obdera.chinaacc.ebook.exam.model.EbookTreeRow;
import com.obdera.chinaacc.ebook.exam.model.ExamChapter;
import com.obdera.chinaacc.ebook.exam.model.ExamCourseInfo;
import com.obdera.chinaacc.ebook.exam.model.ExamEbook;
import com.obdera.chinaacc.ebook.exam.model.ExamSection;
import com.obdera.chinaacc.ebook.exam.model.MemberQuesBean;
import com.obdera.chinaacc.ebook.exam.model.QuestionInfo;
import com.obdera.chinaacc.ebook.exam.model.QuestionOption;
import com.obdera.chinaacc.ebook.exam.parser.QuesTypeParser;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.AppContextHolder;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the member's question records from the server in pages of 200, stores them locally, then
 * passes the stored ebook record to the callback.
 */
public class MemberQuesTask extends AsyncTask<Void, Void, ExamEbook> {
    protected LoadingDialog loadingDialog;
    private ResultCallback listener;
    private Context context;
    /**
     * startIndex and endIndex are sent as startindex and endindex to select the range of records.
     * Both move forward by 200 after each successful sync.
     */
    private int startIndex = 0;
    private int endIndex;
    /**
     * Shared DAO used for the final ebook read and the update-time write; the delete and save
     * helpers create their own ExamDao instances.
     */
    private ExamDao examDao = new ExamDao();

    public MemberQuesTask(Context context, int startIndex, int endIndex,
                          ResultCallback listener) {
        this.context = context;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.listener = listener;
    }

    /**
     * 关闭进度对话框
     */
    public void dismissProgress() {
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
    }

    /**
     * Runs on the UI thread before doInBackground, so the dialog stays up for the entire network
     * and database work.
     */
    protected void onPreExecute() {
        super.onPreExecute();
        loadingDialog = new LoadingDialog(context, "加载中",
                android.R.style.Theme_Translucent_NoTitleBar);
        loadingDialog.show();
    }

    @Override
    protected ExamEbook doInBackground(Void... params) {
        // Any failure in the sync, including a null reply or malformed JSON, is only printed. The
        // method still reads from the database, so the callback gets whatever the database holds
        // at that point.
        try {
            syncMemberQues();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The record is looked up by the current user id and the ebook id stored in
        // AppPreferences, the same pair the sync deletes and updates under.
        return examDao.loadEbookRecord(PageExtra.getUserId(), AppPreferences
                .getInstance().getExamEbookId());
    }

    @Override
    protected void onPostExecute(ExamEbook ebook) {
        notifyResult(ebook);
    }

    /**
     * The listener is called before the dialog is dismissed; a subclass overriding this method
     * takes over both steps.
     */
    protected void notifyResult(ExamEbook b) {
        super.onPostExecute(b);
        listener.onResult(b);
        dismissProgress();
    }

    /**
     * 数据库同步
     */
    private void syncMemberQues() throws Exception {
        // Without a network connection nothing is requested or deleted, and doInBackground just
        // returns the existing local record.
        if (NetworkUtil.isAvailable(AppContextHolder.getContext())) {
            String[] types = new String[]{"0", "1"};
            // The value sent as "uid" is PageExtra.getUserId().
            String uid = PageExtra.getUserId();
            String time = DateUtils.currentDateTime();
            // The signature hashes uid, time and the personal key. The same time is sent as its
            // own parameter, so both come from this one currentDateTime call.
            String pkey = HashUtil.hash(uid + time
                    + AppConfig.getPersonalKey());
            String url = AppConfig.getMemberApi() + AppConstants.MEMBER_QUES_PATH;
            Map<String, String> map = new HashMap<String, String>();
            map.put("time", time);
            map.put("uid", uid);
            map.put("cflag", "0");
            map.put("startindex", startIndex + "");
            map.put("endindex", endIndex + "");
            map.put("isRecycled", "0");
            map.put("loadTime", "");
            map.put("pkey", pkey);
            map.put("ebookID", AppPreferences.getInstance().getExamEbookId());
            map.put("phoneType", "1");
            Logger.log("getQues", "getMemberQues url = " + StringUtil.buildUrl(url, map));
            String json = AppUtils.getRequestWithParams(url, map);
            Logger.log("result", "result = " + json);
            // A null reply is turned into an exception, so the catch in doInBackground handles it
            // and local data stays untouched.
            if (json == null) {
                throw new Exception("网络获取我的习题失败");
            } else {
                // The server time is parsed before anything is deleted. A reply that is not valid
                // JSON therefore throws here and leaves the stored records in place.
                String serverTime = parseServerTime(json);
                // Local records for this book and exam ebook are cleared once the response has
                // arrived. The rows saved from it replace them.
                new ExamDao().deleteBookRecords(uid, AppPreferences
                        .getInstance().getExamEbookId(), false);
                // Questions and records are written before the ebook tree, and each of the two
                // calls parses the JSON string again on its own.
                saveMemberQues(json);
                saveEbookTree(json);

                // The window moves forward by 200: startindex 0 and endindex 200 become 200 and
                // 400.
                startIndex = startIndex + 200;
                endIndex = endIndex + 200;

                // The update time is recorded only after both save steps returned without
                // throwing. serverTime is an empty string when the reply has no serverTime key.
                examDao.saveBookUpdate(uid, AppPreferences.getInstance().getExamEbookId(), serverTime);
            }
        }
    }

    private String parseServerTime(String json) throws Exception {
        // optString yields an empty string for a missing key, while invalid JSON makes the
        // JSONObject constructor throw.
        return new JSONObject(json).optString("serverTime");
    }

    /**
     * Turns the flat ebookList rows into separate ebook, chapter and section lists and saves all
     * three in one database transaction. A missing or empty ebookList writes nothing.
     */
    private void saveEbookTree(String json) throws Exception {
        JSONObject object = new JSONObject(json);
        JSONArray array = object.optJSONArray("ebookList");
        if (array != null && array.length() > 0) {
            int arrayLength = array.length();
            List<EbookTreeRow> ebookTreeRows = new ArrayList<EbookTreeRow>();
            List<ExamEbook> ebooks = new ArrayList<ExamEbook>();
            List<ExamChapter> chapters = new ArrayList<ExamChapter>();
            List<ExamSection> sections = new ArrayList<ExamSection>();
            for (int i = 0; i != arrayLength; ++i) {
                JSONObject obj = array.getJSONObject(i);
                String ebookID = obj.optString("ebookID");
                String ebookName = obj.optString("ebookName");
                String chapterID = obj.optString("chapterID");
                String chapterName = obj.optString("chapterName");
                String sectionID = obj.optString("sectionID");
                String sectionName = obj.optString("sectionName");
                EbookTreeRow row = new EbookTreeRow(ebookID, ebookName,
                        chapterID, chapterName, sectionID, sectionName);
                ebookTreeRows.add(row);

            }
            // buildEbookTree fills the three empty lists in place from the rows collected above.
            buildEbookTree(ebookTreeRows, ebooks, chapters, sections);

            ExamDao dao = new ExamDao();
            SQLiteDatabase db = dao.getDatabase();
            db.beginTransaction();
            dao.saveEbooks(ebooks);
            dao.saveChapters(chapters);
            dao.saveSections(sections);
            db.setTransactionSuccessful();
            db.endTransaction();
        }

    }

    /**
     * Deduplicates the rows into a three-level tree, keeping first-seen order at each level. For
     * example, rows (E1,C1,S1), (E1,C1,S2), (E1,C2,S3) and a repeat of (E1,C1,S1) give one ebook
     * and chapters C1 and C2, with sections S1 and S2 under C1 and S3 under C2. Every entry is
     * stamped with the uid from AppPreferences, and the constructors' remaining arguments are
     * fixed 0 and null values.
     */
    private static void buildEbookTree(List<EbookTreeRow> rows,
                                       List<ExamEbook> ebooks, List<ExamChapter> chapters,
                                       List<ExamSection> sections) {
        String uid = AppPreferences.getInstance().getUid();
        List<String> ebookIDs = new ArrayList<String>();
        for (EbookTreeRow row : rows) {
            if (!ebookIDs.contains(row.ebookId)) {
                ebookIDs.add(row.ebookId);
            }
        }
        for (String ebookID : ebookIDs) {
            ebooks.add(new ExamEbook(uid, ebookID, findEbookName(rows, ebookID),
                    null, 0, null));
            List<String> chapterIDs = new ArrayList<String>();
            for (EbookTreeRow row : rows) {
                // Chapter ids are collected only from rows of the current ebook, so a chapter id
                // shared by two ebooks appears under each of them.
                if (ebookID.equals(row.ebookId)
                        && !chapterIDs.contains(row.chapterId)) {
                    chapterIDs.add(row.chapterId);
                }
            }
            for (String chapterID : chapterIDs) {
                chapters.add(new ExamChapter(uid, ebookID, chapterID,
                        findChapterName(rows, chapterID), 0, null));
                List<String> sectionIDs = new ArrayList<String>();
                for (EbookTreeRow row : rows) {
                    // Sections are scoped by both ebook and chapter, so the same section id under
                    // two chapters yields two section entries.
                    if (ebookID.equals(row.ebookId)
                            && chapterID.equals(row.chapterId)
                            && !sectionIDs.contains(row.sectionId)) {
                        sectionIDs.add(row.sectionId);
                    }
                }
                for (String sectionID : sectionIDs) {
                    sections.add(new ExamSection(sectionID, findSectionName(
                            rows, sectionID), 0, chapterID, uid, ebookID));
                }
            }
        }
    }

    /**
     * Returns the name from the first row with this id. For ids taken from the rows themselves it
     * never returns null.
     */
    private static String findEbookName(List<EbookTreeRow> rows, String ebookID) {
        for (EbookTreeRow row : rows) {
            if (ebookID.equals(row.ebookId)) {
                return row.ebookName;
            }
        }
        return null;
    }

    /**
     * Matches on section id alone, across all ebooks and chapters, so the first matching row's
     * name wins when ids repeat.
     */
    private static String findSectionName(List<EbookTreeRow> rows,
                                          String sectionID) {
        for (EbookTreeRow row : rows) {
            if (sectionID.equals(row.sectionId)) {
                return row.sectionName;
            }
        }
        return null;
    }

    /**
     * Like findSectionName, it matches on chapter id only and returns the first matching row's
     * name.
     */
    private static String findChapterName(List<EbookTreeRow> rows,
                                          String chapterID) {
        for (EbookTreeRow row : rows) {
            if (chapterID.equals(row.chapterId)) {
                return row.chapterName;
            }
        }
        return null;
    }

    /**
     * Saves the question types first, outside the transaction, then questions with their records,
     * options and parent questions inside one transaction. If any step throws,
     * setTransactionSuccessful is skipped and endTransaction in the finally block rolls back all
     * three, while the question types already saved stay. Returns true when questionsInfo held
     * exactly 200 entries.
     */
    private boolean saveMemberQues(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        JSONArray questionsInfo = root.optJSONArray("questionsInfo");
        JSONArray ebookParentQues = root.optJSONArray("ebookParentQues");
        JSONArray ebookQuesOption = root.optJSONArray("ebookQuesOption");
        JSONArray quesType = root.optJSONArray("quesTypeList");
        List<ExamCourseInfo> quesTypes = new QuesTypeParser().parseQuesTypes(quesType);
        new QuestionTypeDao().saveAll(quesTypes);


        ExamDao dao = new ExamDao();
        SQLiteDatabase db = dao.getDatabase();
        boolean hasMore;
        db.beginTransaction();
        try {
            hasMore = saveQuesAndRecords(false, questionsInfo, dao);
            saveQuesOptions(ebookQuesOption, dao);
            saveParentQues(ebookParentQues, dao);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return hasMore;
    }

    /**
     * Stores each ebookParentQues element as a QuestionInfo row with the field mapping shown,
     * without any member record. getInt on quesTypeID throws when that key is missing or not
     * numeric, which aborts the whole transaction.
     */
    private void saveParentQues(JSONArray array, ExamDao dao)
            throws JSONException {
        if (array != null && array.length() > 0) {
            int arrayLength = array.length();
            for (int i = 0; i < arrayLength; i++) {
                QuestionInfo entity = new QuestionInfo();
                JSONObject obj = array.getJSONObject(i);
                entity.setQuesTypeID(obj.getInt("quesTypeID"));
                entity.setCreateTime(obj.optString("createTime"));
                entity.setQuesAnalysis(obj.optString("limitMinute"));
                entity.setQuesTip(obj.optString("lecture"));
                entity.setQuestionID(obj.optString("questionID"));
                entity.setCorrectAnswer(obj.optString("answer"));
                entity.setReferenceAnswer(obj.optString("analysis"));
                entity.setQuesRemark(obj.optString("splitScore"));
                entity.setQuesTag(obj.optString("creator"));
                entity.setChapterTitle(obj.optString("content"));
                entity.setQuesOrder(obj.optString("modifyStatus"));
                entity.setQuestionSource(obj.optString("parentID"));

                entity.setChapterID(obj.optString("chapterid"));
                entity.setSectionID(obj.optString("sectionID"));
                entity.setEbookID(obj.optString("ebookid"));
                entity.setQuesViewType(obj.optInt("quesViewType"));
                entity.setQuestionText(obj.optString("paperviewid"));
                entity.setDifficulty(obj.optString("sequence"));
                entity.setUid(AppPreferences.getInstance().getUid());
                dao.saveQuestion(entity);
            }
        }
    }

    /**
     * Each ebookQuesOption element becomes one QuestionOption; absent keys are stored as empty
     * strings through optString.
     */
    private void saveQuesOptions(JSONArray array, ExamDao dao)
            throws JSONException {
        if (array != null && array.length() > 0) {
            int arrayLength = array.length();
            for (int i = 0; i < arrayLength; i++) {
                QuestionOption entity = new QuestionOption();
                JSONObject obj = array.getJSONObject(i);
                entity.setOptionImage(obj.optString("questionID"));
                entity.setOptionValue(obj.optString("sequence"));
                entity.setOptionLabel(obj.optString("quesValue"));
                entity.setOptionText(obj.optString("quesOption"));
                dao.saveQuestionOption(entity);
            }
        }
    }


    /**
     * Saves each question row and then adds or removes the matching member record. hasMore comes
     * in as false from its only caller and becomes true only when the array has exactly 200
     * elements, so 200 rows return true and 199 return false.
     */
    private boolean saveQuesAndRecords(boolean hasMore, JSONArray array,
                                       ExamDao dao) throws JSONException {
        if (array != null && array.length() > 0) {
            int arrayLength = array.length();
            if (arrayLength == 200) {
                hasMore = true;
            }
            for (int i = 0; i < arrayLength; i++) {
                QuestionInfo entity = new QuestionInfo();
                JSONObject obj = array.getJSONObject(i);
                entity.setQuesTypeID(obj.getInt("quesTypeID"));
                entity.setCreateTime(obj.optString("createTime"));
                entity.setQuesAnalysis(obj.optString("limitMinute"));
                entity.setQuesTip(obj.optString("lecture"));
                entity.setQuestionID(obj.optString("questionID"));
                entity.setCorrectAnswer(obj.optString("answer"));
                entity.setReferenceAnswer(obj.optString("analysis"));
                entity.setChapterTitle(obj.optString("content"));
                entity.setQuestionSource(obj.optString("parentID"));

                entity.setChapterID(obj.optString("chapterID"));
                entity.setSectionID(obj.optString("sectionID"));
                entity.setEbookID(obj.optString("ebookID"));
                entity.setQuesViewType(obj.optInt("quesViewType"));
                entity.setQuestionText(obj.optString("paperviewid"));
                entity.setDifficulty(obj.optString("sequence"));
                entity.setUid(AppPreferences.getInstance().getUid());
                dao.saveQuestion(entity);

                // cFlag 1 files the record under QZ_MEMBER_MIS_QUES. Any other value, including a
                // missing key read as 0, files it under QZ_MEMBER_FAV_QUES.
                int cFlag = obj.optInt("cFlag");
                String recordType;
                if (cFlag == 1) {
                    recordType = "QZ_MEMBER_MIS_QUES";
                } else {
                    recordType = "QZ_MEMBER_FAV_QUES";
                }
                int isRecycled = obj.optInt("isRecycled");

                // isRecycled 2 removes the member record of that type for this user and question,
                // although the question row itself was already saved above.
                if (2 == isRecycled) {
                    dao.deleteUserQuestion(recordType, entity.getUid(), entity.getQuestionID());
                } else {
                    String chapterName = obj.optString("chapterName");
                    String sectionName = obj.optString("sectionName");

                    boolean writeable = true;
                    boolean isDone = false;
                    // The bean receives isRecycled 1, cFlag 2 and cFlag 1 as booleans, with
                    // writeable true and isDone false. For example, cFlag 1 with isRecycled 0
                    // gives a mistake record that is not recycled.
                    MemberQuesBean memberQuesBean = new MemberQuesBean(entity,
                            chapterName, sectionName, 1 == isRecycled,
                            cFlag == 2, cFlag == 1, writeable, isDone);
                    memberQuesBean.setUserChoice(obj.optString("userAnswer"));
                    dao.saveQuestionRecord(recordType, memberQuesBean,
                            1 == isRecycled, true);
                }
            }
        }
        return hasMore;
    }

    /**
     * Called on the UI thread from notifyResult with the ebook read back from the database.
     */
    public interface ResultCallback {
        public void onResult(ExamEbook ebook);
    }
}
