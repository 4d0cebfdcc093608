/*
 * Keeps a log of wrong answers in qz_question_mistake_record, with TimeSpan as the carrier:
 * startDate holds the question id, durationText the creation time, endDate the chosen option and
 * timeType the row _id. saveMistake builds such a record from a question, and saveRecord inserts
 * it. saveRecordsAsync writes a batch on a new thread and skips records that hasRecord already
 * finds. All methods share one database field, which saveRecord, loadRecords and hasRecord fetch
 * again when they find it closed.
 */
package com.obdera.chinaacc.ebook.exam.service;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.exam.model.MemberQuesBean;
import com.obdera.chinaacc.ebook.exam.model.progress.TimeSpan;
import com.obdera.frame.db.DatabaseManager;
import com.obdera.frame.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores one row per wrong answer attempt for a question. The userId column is always filled from
 * PageExtra.getUserId(), never from the record.
 */
public class MistakeRecordDao {

    private SQLiteDatabase database = DatabaseManager.getInstance().getDatabase();


    public void saveRecord(TimeSpan record) {
        String sql = "INSERT INTO  qz_question_mistake_record " +
                "(questionId, createTime, userOption , userId) VALUES( ?, ?, ?, ?);";
        try {
            // Bind order follows the column list: question id, time, option, then the current
            // user.
            Object[] bindArgs = {record.getStartDate(), record.getDurationText(), record.getEndDate(), PageExtra.getUserId()};
            if (!database.isOpen()) {
                database = DatabaseManager.getInstance().getDatabase();
            }
            database.execSQL(sql, bindArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveMistake(MemberQuesBean question) {
        TimeSpan mistakeRecordBean = new TimeSpan();
        mistakeRecordBean.setStartDate(question.getQuestionID());
        mistakeRecordBean.setDurationText(TimeUtil.getCurrentTime());
        mistakeRecordBean.setEndDate(question.getUserAnswer());
        // The question's uid goes into remark, which saveRecord does not bind, so it is not
        // stored.
        mistakeRecordBean.setRemark(question.getUid());
        saveRecord(mistakeRecordBean);
    }

    public ArrayList<TimeSpan> loadRecords(String questionId) {
        String[] selectionArgs = {questionId, PageExtra.getUserId()};
        Cursor cursor = null;
        ArrayList<TimeSpan> records = null;
        try {
            String sql = "select _id,questionId, createTime, userOption from qz_question_mistake_record where questionId=? and userId = ? order by createTime DESC";
            if (!database.isOpen()) {
                database = DatabaseManager.getInstance().getDatabase();
            }
            cursor = database.rawQuery(sql, selectionArgs);
            // Returns null, not an empty list, when the user has no rows for the question or the
            // query fails, so callers must check for null. Rows come newest first by their
            // createTime text.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                records = new ArrayList<TimeSpan>();
                do {
                    TimeSpan record = new TimeSpan();
                    record.setTimeType(cursor.getInt(cursor.getColumnIndex("_id")));
                    record.setStartDate(cursor.getString(cursor.getColumnIndex("questionId")));
                    record.setDurationText(cursor.getString(cursor.getColumnIndex("createTime")));
                    record.setEndDate(cursor.getString(cursor.getColumnIndex("userOption")));
                    records.add(record);
                } while (cursor.moveToNext());
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return records;
    }

    public void saveRecordsAsync(List<TimeSpan> records) {
        if (records == null || records.isEmpty()) {
            return;
        }
        // Each call starts its own thread. The task keeps the caller's list itself, so that list
        // should not change while the task runs.
        Thread thread = new Thread(new MistakeSaveTask(records));
        thread.start();
    }

    public class MistakeSaveTask implements Runnable {


        private List<TimeSpan> records;

        public MistakeSaveTask(List<TimeSpan> records) {
            this.records = records;
        }

        @Override
        public void run() {
            // A closed database ends the task without writing; otherwise the handle is fetched
            // again and all inserts run in one transaction.
            if (records == null || records.isEmpty() || !database.isOpen()) {
                return;
            }
            database = DatabaseManager.getInstance().getDatabase();
            database.beginTransaction();
            for (TimeSpan record : records) {
                // Question id, user and createTime together count as a record's identity, so an
                // entry already logged with the same time is skipped. saveRecord and hasRecord
                // print their own exceptions, so one failure does not stop the loop.
                if (record != null && (!hasRecord(record))) {
                    saveRecord(record);
                }
            }
            database.setTransactionSuccessful();
            database.endTransaction();
        }

    }

    /**
     * True when any row exists for this question, the current user and the exact createTime text;
     * a query error returns false.
     */
    public boolean hasRecord(TimeSpan record) {
        String[] selectionArgs = {record.getStartDate(), PageExtra.getUserId(), record.getDurationText()};
        Cursor cursor = null;
        boolean result = false;
        try {
            String sql = "select _id from qz_question_mistake_record where questionId=? and userId =? and createTime =?;";
            if (!database.isOpen()) {
                database = DatabaseManager.getInstance().getDatabase();
            }
            cursor = database.rawQuery(sql, selectionArgs);
            if (cursor != null && cursor.getCount() > 0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

}
