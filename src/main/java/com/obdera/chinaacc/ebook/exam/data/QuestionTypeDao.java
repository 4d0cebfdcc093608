/*
 * Stores question-type rows in the QZ_QUESTION_TYPE table, carried in ExamCourseInfo objects whose
 * getters map onto the table's columns. saveOrUpdate first tries update, keyed on quesTypeID and
 * quesViewType, and inserts only when no row changed. saveAll applies that upsert to a list one
 * item at a time. findQuestionType reads back the type name and sequence for the same key pair.
 * Each method fetches the database from DatabaseManager again when it has been closed.
 */
package com.obdera.chinaacc.ebook.exam.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.chinaacc.ebook.exam.model.ExamCourseInfo;
import com.obdera.frame.db.DatabaseManager;

import java.util.List;

/**
 * Title: QuestionTypeDao.java<br>
 * Description: 题型Dao<br>
 */
public class QuestionTypeDao {

  private SQLiteDatabase database;

  public QuestionTypeDao() {
    database = DatabaseManager.getInstance().getDatabase();
  }

  /**
   * 插入或者跟新
   */
  public void saveOrUpdate(ExamCourseInfo quesType) {
    // A count of zero means either no row matched the key or the update threw; both lead to
    // inserting a full row.
    if (update(quesType) <= 0) {
      ContentValues values = new ContentValues();
      // The mapping must match update's: quesTypeID comes from the course name and quesViewType
      // from the end date, and together they form the row key.
      values.put("quesTypeID", quesType.getCourseName());
      values.put("createTime", quesType.getTeacher());
      values.put("paperTypeName", quesType.getStartDate());
      values.put("quesViewType", quesType.getEndDate());
      values.put("status", quesType.getCoverUrl());
      values.put("description", quesType.getDescription());
      values.put("sequence", quesType.getCategory());
      values.put("viewTypeName", quesType.getLevel());
      values.put("creator", quesType.getRemark());
      // Insert errors are printed and swallowed, so callers get no sign of failure.
      try {
        if (database.isOpen() == false) {
          database = DatabaseManager.getInstance().getDatabase();
        }
        database.insert("QZ_QUESTION_TYPE", null, values);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * 批量插入
   */
  public void saveAll(List<ExamCourseInfo> quesTypeList) {
    // A null or empty list does nothing; otherwise each item is upserted separately, in list
    // order.
    if (quesTypeList != null && !quesTypeList.isEmpty()) {
      for (ExamCourseInfo type : quesTypeList) {
        saveOrUpdate(type);
      }
    }
  }

  public int update(ExamCourseInfo quesType) {
    int updateCount = 0;
    ContentValues values = new ContentValues();
    values.put("quesTypeID", quesType.getCourseName());
    values.put("createTime", quesType.getTeacher());
    values.put("paperTypeName", quesType.getStartDate());
    values.put("quesViewType", quesType.getEndDate());
    values.put("status", quesType.getCoverUrl());
    values.put("description", quesType.getDescription());
    values.put("sequence", quesType.getCategory());
    values.put("viewTypeName", quesType.getLevel());
    values.put("creator", quesType.getRemark());
    String where = "quesTypeID=? and quesViewType=?";
    // Android rejects null bind arguments, so a null course name or end date throws inside the
    // try. The method then returns 0, which makes saveOrUpdate insert.
    String[] whereArgs = new String[] { quesType.getCourseName(), quesType.getEndDate() };
    try {
      if (database.isOpen() == false) {
        database = DatabaseManager.getInstance().getDatabase();
      }
      updateCount = database.update("QZ_QUESTION_TYPE", values, where, whereArgs);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return updateCount;
  }

  /**
   * 根据题型id和展示类型查询题型名称和序号
   */
  public ExamCourseInfo findQuestionType(String... param) {
    // Expects two arguments, quesTypeID then quesViewType. Returns null when no row matches or the
    // query fails; otherwise only the start date (type name) and the category (sequence) are set.
    ExamCourseInfo typeName = null;
    String sql = "select paperTypeName, sequence from qz_question_type where quesTypeID=? and quesViewType=?";
    Cursor cursor = null;
    try {
      if (database.isOpen() == false) {
        database = DatabaseManager.getInstance().getDatabase();
      }
      cursor = database.rawQuery(sql, param);
      if (cursor.moveToNext()) {
        typeName = new ExamCourseInfo();
        typeName.setStartDate(cursor.getString(0));
        typeName.setCategory(cursor.getString(1));
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Closed in finally so the cursor is released even when reading it throws.
      if (cursor != null) {
        cursor.close();
      }
    }
    return typeName;
  }

}
