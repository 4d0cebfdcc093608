/*
 * Keeps per-thread resume points for downloads in a SQLite table, one row per task key and thread
 * id holding the bytes that thread has written. A task's rows are first inserted with
 * saveBlockMap, then refreshed with saveBlockProgress as bytes arrive, read back with
 * loadBlockProgress when a download resumes, and removed with clearTask or clear. Every method is
 * synchronized on the helper, so download threads that report progress at the same moment have
 * their database calls run one at a time.
 */
package com.obdera.download.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 断点记录：每个下载任务（taskKey）每个线程已下载的字节数。
 */
public class DownloadDb extends SQLiteOpenHelper {

    private static final String DB_NAME = "download.db";
    private static final String TABLE = "filedownlog";

    public DownloadDb(Context context) {
        // Schema version 1 with an empty onUpgrade, so raising this number would run no schema
        // change at all.
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE
                + " (id integer primary key autoincrement, taskkey varchar(200), threadid integer, downlength integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Builds a map from thread id to downloaded bytes out of the task's rows. An unknown key gives
     * an empty map, and if a thread id appears twice, the row read last wins.
     */
    public synchronized Map<Integer, Integer> loadBlockProgress(String taskKey) {
        Map<Integer, Integer> data = new HashMap<Integer, Integer>();
        Cursor cursor = getReadableDatabase().rawQuery(
                "select threadid, downlength from " + TABLE + " where taskkey=?", new String[] { taskKey });
        while (cursor.moveToNext()) {
            data.put(cursor.getInt(0), cursor.getInt(1));
        }
        cursor.close();
        return data;
    }

    /**
     * Inserts every entry inside one transaction, so either all rows are stored or none are. It
     * always inserts and never replaces rows that already exist for the key.
     */
    public synchronized void saveBlockMap(String taskKey, Map<Integer, Integer> map) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
                ContentValues values = new ContentValues();
                values.put("taskkey", taskKey);
                values.put("threadid", entry.getKey());
                values.put("downlength", entry.getValue());
                db.insert(TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Only updates an existing row. If saveBlockMap has not yet created the (taskKey, threadId)
     * row, no row matches and nothing is stored.
     */
    public synchronized void saveBlockProgress(String taskKey, int threadId, int downloaded) {
        ContentValues values = new ContentValues();
        values.put("downlength", downloaded);
        getWritableDatabase().update(TABLE, values, "taskkey=? and threadid=?",
                new String[] { taskKey, String.valueOf(threadId) });
    }

    public synchronized void clearTask(String taskKey) {
        getWritableDatabase().delete(TABLE, "taskkey=?", new String[] { taskKey });
    }

    /** 清空所有断点记录 */
    public synchronized void clear() {
        getWritableDatabase().delete(TABLE, null, null);
    }
}
