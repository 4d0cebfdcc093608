/*
 * Stores submitted exam papers in qz_submit_exam_history and each paper's answers in
 * qz_submit_exam_useranswer. The two are linked by examHistoryId, which holds the history row's
 * _id. saveSubmitHistory returns that _id for callers to put into the answer records before
 * saveUserAnswer(s). loadSubmitHistory reads every history row for a user and attaches its answers
 * through loadUserAnswers. Both entity types carry column values in fields named unlike the
 * columns; wherever a loader reads a column that a saver writes, it fills the same field the saver
 * took it from.
 */
package com.obdera.chinaacc.ebook.exam.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.chinaacc.ebook.exam.model.progress.ExamPaper;
import com.obdera.chinaacc.ebook.exam.model.progress.QuestionRecord;
import com.obdera.frame.db.DatabaseManager;
import com.obdera.frame.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class ExamSubmitDao {

    /**
     * Taken once in the constructor and never fetched again, so it must stay open for as long as
     * this object is used.
     */
    private SQLiteDatabase database;

    public ExamSubmitDao() {
        this.database = DatabaseManager.getInstance().getDatabase();
    }

    public ArrayList<ExamPaper> loadSubmitHistory(String uid) {
        ArrayList<ExamPaper> listExamPaper = new ArrayList<ExamPaper>();
        Cursor cursor = null;
        try {
            String sql = "select * from qz_submit_exam_history where userId=?";
            String[] selectionArgs = new String[]{uid};
            cursor = database.rawQuery(sql, selectionArgs);
            // An empty result or any exception yields the empty list built above; the cursor is
            // closed either way.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ExamPaper examPaper = new ExamPaper();
                    // Columns go back to the fields saveSubmitHistory read them from: spendTime to
                    // paperType, ebookId to paperCode and createTime to paperStatus; userScore
                    // goes to paperDesc.
                    examPaper.setPaperType(cursor.getString(cursor.getColumnIndex("spendTime")));
                    examPaper.setPaperCode(cursor.getString(cursor.getColumnIndex("ebookId")));
                    // The row _id becomes paperId as a string (42 gives "42") and is the
                    // examHistoryId used to look up this paper's answers.
                    int theID = cursor.getInt(cursor.getColumnIndex("_id"));
                    String paperID = "" + theID;
                    examPaper.setPaperId(paperID);
                    examPaper.setQuestions(loadUserAnswers(uid, examPaper.getPaperId()));
                    examPaper.setPaperStatus(cursor.getString(cursor.getColumnIndex("createTime")));
                    examPaper.setPaperDesc(cursor.getString(cursor.getColumnIndex("userScore")));
                    listExamPaper.add(examPaper);
                } while (cursor.moveToNext());
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return listExamPaper;
    }

    /**
     * Returns the answers stored under one history id for one user. The records' uid and
     * questionId stay unset, because the examHistoryId and userId columns they were saved into are
     * not read.
     */
    private ArrayList<QuestionRecord> loadUserAnswers(String uid, String examHistoryId) {
        ArrayList<QuestionRecord> questionRecordList = new ArrayList<QuestionRecord>();
        Cursor cursor = null;
        try {
            String sql = "select * from qz_submit_exam_useranswer where examHistoryId = ? and userId=?";
            String[] selectionArgs = new String[]{examHistoryId, uid};
            cursor = database.rawQuery(sql, selectionArgs);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    QuestionRecord questionRecord = new QuestionRecord();
                    // The record's fields carry the values by position, as ExamExerciseAct fills them
                    // and SubmitExamTask reads them (see saveUserAnswer).
                    questionRecord.setSectionId(cursor.getString(cursor.getColumnIndex("userScore")));
                    questionRecord.setQuesType(cursor.getString(cursor.getColumnIndex("createTime")));
                    questionRecord.setStatus(cursor.getString(cursor.getColumnIndex("questionId")));
                    questionRecord.setScore(cursor.getString(cursor.getColumnIndex("paperId")));
                    questionRecord.setEbookId(cursor.getString(cursor.getColumnIndex("spendTime")));
                    questionRecord.setCreateTime(cursor.getString(cursor.getColumnIndex("chapterId")));
                    questionRecord.setAnswer(cursor.getString(cursor.getColumnIndex("pieceId")));
                    questionRecord.setUpdateTime(cursor.getString(cursor.getColumnIndex("sectionId")));
                    questionRecord.setChapterId(cursor.getString(cursor.getColumnIndex("userAnswer")));
                    questionRecordList.add(questionRecord);
                } while (cursor.moveToNext());
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return questionRecordList;
    }

    /**
     * Always inserts a new row, since no where clause is passed, and returns its _id as an int, or
     * -1 if the insert fails; answer rows use that id as examHistoryId.
     */
    public int saveSubmitHistory(ExamPaper examPaper) {
        ContentValues cv = new ContentValues();
        cv.put("userId", examPaper.getPaperName());
        cv.put("createTime", examPaper.getPaperStatus());
        cv.put("syncState", examPaper.getPaperTime());
        cv.put("spendTime", examPaper.getPaperType());
        cv.put("ebookId", examPaper.getPaperCode());
        int examHistoryId = upsertRow(cv, null, null, "qz_submit_exam_history");
        return examHistoryId;
    }

    public void deleteSubmitHistory(String id) {
        String table = "qz_submit_exam_history";
        String whereClause = "_id = ?";
        String[] whereArgs = new String[]{id};
        database.delete(table, whereClause, whereArgs);
    }

    /**
     * All deletes run in one transaction and commit together. Only history rows are removed;
     * answer rows are removed separately by deleteUserAnswers, per history id.
     */
    public void deleteSubmitHistories(List<ExamPaper> examPapers) {
        database.beginTransaction();
        for (ExamPaper examPaper : examPapers) {
            deleteSubmitHistory(examPaper.getPaperId());
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public void saveUserAnswer(QuestionRecord questionRecord) {
        ContentValues cv = new ContentValues();
        // The record carries the values by position (ExamExerciseAct.submitAnswers): uid is the
        // history id, questionId the user id, status the question id, chapterId the answer, ebookId
        // the spent time, quesType the time, createTime/updateTime the chapter/section id, score
        // the paper id and sectionId the earned score.
        cv.put("questionId", questionRecord.getStatus());
        cv.put("userId", questionRecord.getQuestionId());
        cv.put("createTime", questionRecord.getQuesType());
        cv.put("examHistoryId", questionRecord.getUid());
        cv.put("userAnswer", questionRecord.getChapterId());
        cv.put("spendTime", questionRecord.getEbookId());
        cv.put("userScore", questionRecord.getSectionId());
        cv.put("chapterId", questionRecord.getCreateTime());
        cv.put("sectionId", questionRecord.getUpdateTime());
        cv.put("pieceId", questionRecord.getAnswer());
        cv.put("paperId", questionRecord.getScore());
        String table = "qz_submit_exam_useranswer";
        upsertRow(cv, null, null, table);
    }

    /**
     * Every insert of the batch runs in one transaction, so the batch is committed as a whole.
     */
    public void saveUserAnswers(ArrayList<QuestionRecord> questionRecords) {
        database.beginTransaction();
        for (QuestionRecord questionRecord : questionRecords) {
            saveUserAnswer(questionRecord);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public void deleteUserAnswers(String examHistoryId) {
        String table = "qz_submit_exam_useranswer";
        String whereClause = "examHistoryId = ?";
        String[] whereArgs = new String[]{examHistoryId};
        database.delete(table, whereClause, whereArgs);
    }

    // Updates matching rows when a where clause is given, inserting if nothing was updated
    private int upsertRow(ContentValues values, String where,
                          String[] whereArgs, String tableName) {
        int rcdsLastSeq = -1;
        // Example: a where clause matching two rows updates both and returns -1; with no match the
        // values are inserted and the new row id is returned. Both callers here pass null and take
        // the plain insert branch.
        if (StringUtil.isNotEmpty(where)) {
            int sum = database.update(tableName, values, where, whereArgs);
            if (sum <= 0) {
                rcdsLastSeq = (int) database.insert(tableName, null, values);
            }
        } else {
            rcdsLastSeq = (int) database.insert(tableName, null, values);
        }
        return rcdsLastSeq;
    }
}
