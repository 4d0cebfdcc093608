package com.obdera.chinaacc.ebook.exam.service;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.exam.model.MemberQuesBean;
import com.obdera.chinaacc.ebook.exam.model.progress.MistakeRecord;
import com.obdera.frame.db.DatabaseManager;
import com.obdera.frame.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores one row per wrong answer attempt for a question. The userId column is always filled from
 * PageExtra.getBookId(), never from the record.
 */
public class MistakeRecordDao {

    private SQLiteDatabase database = DatabaseManager.getInstance().getDatabase();


    public void saveRecord(MistakeRecord record) {
        String sql = "INSERT INTO  qz_question_mistake_record " +
                "(questionId, createTime, userOption , userId) VALUES( ?, ?, ?, ?);";
        try {
            // The record's own userId is not bound, so the value saveMistake sets for it does not
            // reach the table.
            Object[] bindArgs = {record.getQuestionId(), record.getCreateTime(), record.getUserOption(), PageExtra.getBookId()};
            if (!database.isOpen()) {
                database = DatabaseManager.getInstance().getDatabase();
            }
            database.execSQL(sql, bindArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveMistake(MemberQuesBean question) {
        MistakeRecord mistakeRecordBean = new MistakeRecord();
        mistakeRecordBean.setQuestionId(question.getQuestionID());
        // createTime is part of the key hasRecord uses to detect duplicates, together with
        // questionId and userId.
        mistakeRecordBean.setCreateTime(TimeUtil.getCurrentTime());
        mistakeRecordBean.setUserOption(question.getUserAnswer());
        mistakeRecordBean.setUserId(question.getUid());
        saveRecord(mistakeRecordBean);
    }

    /**
     * Returns the records newest first. Returns null, not an empty list, when there are no rows or
     * the query fails.
     */
    public ArrayList<MistakeRecord> loadRecords(String questionId) {
        String[] selectionArgs = {questionId, PageExtra.getBookId()};
        Cursor cursor = null;
        ArrayList<MistakeRecord> records = null;
        try {
            String sql = "select _id,questionId, createTime, userOption from qz_question_mistake_record where questionId=? and userId = ? order by createTime DESC";
            if (!database.isOpen()) {
                database = DatabaseManager.getInstance().getDatabase();
            }
            cursor = database.rawQuery(sql, selectionArgs);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                records = new ArrayList<MistakeRecord>();
                do {
                    MistakeRecord record = new MistakeRecord();
                    record.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    record.setQuestionId(cursor.getString(cursor.getColumnIndex("questionId")));
                    record.setCreateTime(cursor.getString(cursor.getColumnIndex("createTime")));
                    record.setUserOption(cursor.getString(cursor.getColumnIndex("userOption")));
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

    /**
     * Saves on a new thread and returns at once. Null or empty input starts no thread.
     */
    public void saveRecordsAsync(List<MistakeRecord> records) {
        if (records == null || records.isEmpty()) {
            return;
        }
        Thread thread = new Thread(new MistakeSaveTask(records));
        thread.start();
    }

    public class MistakeSaveTask implements Runnable {


        private List<MistakeRecord> records;

        public MistakeSaveTask(List<MistakeRecord> records) {
            this.records = records;
        }

        @Override
        public void run() {
            if (records == null || records.isEmpty() || !database.isOpen()) {
                return;
            }
            database = DatabaseManager.getInstance().getDatabase();
            // Duplicates are skipped and the rest are written in one transaction. saveRecord
            // catches its own exceptions, so one failing row does not abort the others.
            database.beginTransaction();
            for (MistakeRecord record : records) {
                if (record != null && (!hasRecord(record))) {
                    saveRecord(record);
                }
            }
            database.setTransactionSuccessful();
            database.endTransaction();
        }

    }

    /**
     * True when a row with the same questionId, book id and createTime already exists. Returns
     * false if the query fails.
     */
    public boolean hasRecord(MistakeRecord record) {
        String[] selectionArgs = {record.getQuestionId(), PageExtra.getBookId(), record.getCreateTime()};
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
