/*
 * Submits a question-and-answer post through FaqSubmitter and handles the server's reply. The post
 * is either built fresh from uploadFaq's arguments or passed whole to updateFaq. Both entry points
 * store it in the faq field, which the success and error listeners read when the reply arrives, so
 * a second upload before the first answers makes those listeners act on the newer post. On success
 * the local record is rewritten by row id; on code "2" the local draft is deleted. Each outcome is
 * reported to the optional UploadCallback as a Message.
 */
package com.obdera.chinaacc.ebook.exam.data;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Message;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.faq.db.UserFaqDao;
import com.obdera.chinaacc.ebook.faq.entity.Faq;
import com.obdera.chinaacc.ebook.faq.util.FaqSubmitter;
import com.obdera.frame.db.DatabaseManager;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtil;

import java.util.Date;
import java.util.Map;

/**
 * Title: FaqUploader.java<br>
 * Description: 问答上传<br>
 */
public class FaqUploader {

  private Activity activity;
  // 公共数据库
  private SQLiteDatabase database;
  private UserFaqDao faqDao;
  private boolean isUpdate;
  private boolean isDraft;
  private Faq faq;

  // 上传回调
  public interface UploadCallback {

    public void onResult(Message message);
  }

  private UploadCallback uploadCallback;

  /**
   * The context must be an Activity, because the refusal path reads a string resource through it;
   * any other Context throws ClassCastException here.
   */
  public FaqUploader(Context context) {
    this.activity = (Activity) context;
    database = DatabaseManager.getInstance().getDatabase();
    faqDao = new UserFaqDao();
  }

  /**
   * @param rowId
   *            草稿主键id
   * @param questionId
   *            题目id
   * @param bookId
   *            课程id
   * @param chapterId
   *            章节id
   * @param sectionId
   *            小节id
   * @param content
   *            内容
   * @param isDraft
   *            是否草稿
   */
  public void uploadFaq(Faq faq, String rowId, String questionId, String bookId, String chapterId,
      String chapterName, String sectionId, String sectionName, String content, boolean isDraft) {
    this.isDraft = isDraft;
    // 上传答疑本地草稿
    this.faq = new Faq();
    // The current time formatted by DateUtils goes into the book name field and is copied to the
    // answer date. The success listener later overwrites the book name with the server's creation
    // time.
    this.faq.setBookName(DateUtils.formatDateTime(new Date()));
    this.faq.setAnswerDate(this.faq.getBookName());
    this.faq.setFaqContent(content);
    // 题目id
    this.faq.setQuestionId(questionId);
    // 课程id
    if (TextUtils.isEmpty(bookId)) {
      // Without a book id, getBookName is queried with questionId; a missing row or a query error
      // yields an empty string.
      bookId = getBookName(questionId);
    }
    this.faq.setIsRead(bookId);
    // 章节
    if (!TextUtils.isEmpty(chapterId)) {
      this.faq.setFaqType(chapterId);
      // The stored chapter name is looked up first, and a non-empty chapterName argument then
      // overrides it, so the caller's name wins when both exist; sections follow the same order
      // below.
      String savedChapterName = getChapterName(chapterId);
      this.faq.setChapterName(savedChapterName);
    }
    if (!TextUtils.isEmpty(chapterName)) {
      this.faq.setChapterName(chapterName);
    }
    // 小节
    if (!TextUtils.isEmpty(sectionId)) {
      this.faq.setSectionId(sectionId);
      String savedSectionName = getSectionName(sectionId);
      this.faq.setSectionName(savedSectionName);
    }
    if (!TextUtils.isEmpty(sectionName)) {
      this.faq.setSectionName(sectionName);
    }
    // Quote, topic and question-id values are taken from the passed faq, so it must not be null
    // even though its other fields are ignored.
    this.faq.setQuestionIdValue(faq.getQuestionIdValue());
    this.faq.setQuoteContent(faq.getQuoteContent());
    this.faq.setTopicId(faq.getTopicId());
    this.faq.setIsTopic(faq.getIsTopic());

    this.faq.setFaqTypeValue("1");
    Logger.log("uploadFaq", "isDraft = " + isDraft);
    this.faq.setIsDraft(isDraft ? "1" : "0");
    // Only drafts keep the caller's row id, so that submitting an existing draft targets that row.
    if (isDraft) {
      Logger.log("uploadFaq", "set_id");
      this.faq.setRowId(rowId);
    }
    String resultRowId = FaqSubmitter.submitFaq(activity.getApplicationContext(), this.faq, successListener,
        errorListener);
    // The returned row id is kept on the stored faq so successListener can rewrite this record by
    // row id when the reply arrives.
    if (resultRowId != null) {
      this.faq.setRowId(resultRowId);
    }
  }

  // 根据小节id获取小节名
  private String getSectionName(String tv_savefaq_id) {
    // Returns the name of the first matching section row, or an empty string when no row matches
    // or the query throws. The database is fetched again from DatabaseManager if it was closed.
    String colums[] = { "name" };
    Cursor cursor = null;
    String where = "id=?";
    String[] whereArgs = new String[] { tv_savefaq_id };
    try {
      if (database.isOpen() == false) {
        database = DatabaseManager.getInstance().getDatabase();
      }
      cursor = database.query("section", colums, where, whereArgs, null, null, null);
    } catch (Exception e) {
      e.printStackTrace();
      return "";
    }
    String name = "";
    if (cursor.moveToNext()) {
      name = cursor.getString(0);
    }
    cursor.close();
    return name;
  }

  // 根据章节id获取章节名
  private String getChapterName(String tv_savefaq_id) {
    // Same lookup as getSectionName, against the chapter table.
    String colums[] = { "name" };
    Cursor cursor = null;
    String where = "id=?";
    String[] whereArgs = new String[] { tv_savefaq_id };
    try {
      if (database.isOpen() == false) {
        database = DatabaseManager.getInstance().getDatabase();
      }
      cursor = database.query("chapter", colums, where, whereArgs, null, null, null);
    } catch (Exception e) {
      e.printStackTrace();
      return "";
    }
    String name = "";
    if (cursor.moveToNext()) {
      name = cursor.getString(0);
    }
    cursor.close();
    return name;
  }

  // 根据bookid查找课程名
  private String getBookName(String bookId) {
    // Same lookup against the book table, matching the bookid column and reading bookname.
    String colums[] = { "bookname" };
    Cursor cursor = null;
    String where = "bookid=?";
    String[] whereArgs = new String[] { bookId };
    try {
      if (database.isOpen() == false) {
        database = DatabaseManager.getInstance().getDatabase();
      }
      cursor = database.query("book", colums, where, whereArgs, null, null, null);
    } catch (Exception e) {
      e.printStackTrace();
      return "";
    }
    String name = "";
    if (cursor.moveToNext()) {
      name = cursor.getString(0);
    }
    cursor.close();
    return name;
  }

  /**
   * 修改草稿
   */
  public void updateFaq(Faq faq) {
    // Sends an already-built faq as a draft update; its fields go out as given, and the listeners
    // act on this object.
    this.faq = faq;
    this.isDraft = true;
    this.isUpdate = true;
    FaqSubmitter.submitFaq(activity.getApplicationContext(), faq, successListener, errorListener);
  }

  /**
   * Code "1" stores the server's creation time in the book name, the faq id in the book id and the
   * topic id, marks the post not a draft, rewrites it by row id and sends what 10. Any other code,
   * including a missing one, sends what 11.
   */
  Response.Listener<Map<String, Object>> successListener = new Response.Listener<Map<String, Object>>() {
    @Override
    public void onResponse(Map<String, Object> result) {

      String resultCode = (String) result.get("code");

      // 提交成功后的处理
      if (resultCode != null && resultCode.equals("1")) {
        // 提交成功后问答的创建时间
        String qCreateTime = (String) result.get("createTime");
        // 题目的TopicId
        String topicID = (String) result.get("topicID");
        String faqIdString = (String) result.get("faqID");
        faq.setBookName(qCreateTime);
        faq.setBookId(faqIdString);
        faq.setTopicId(topicID);
        // 已上传，不再是草稿
        faq.setIsDraft("0");
        Logger.log("successListener",  "updateFaqFromId faqToString = " + faq.toString());
        faqDao.updateByRowId(faq);
        if (uploadCallback != null) {
          Message message = new Message();
          message.what = 10;
          uploadCallback.onResult(message);
        }
      } else { // 提交失败

        if (uploadCallback != null) {
          Message message = new Message();
          message.what = 11;
          String msg = (String) result.get("msg");
          // Code "2" replaces the server message with the not_support string and deletes the local
          // draft. When the faq has no row id, the draft is found by its question id value.
          if ("2".equals(resultCode)) // 不被允许
          {
            message.obj = activity.getString(R.string.not_support);
            // 查询草稿的id，然后删除草稿
            if (StringUtil.isEmpty(faq.getRowId())) {
              Faq draft = faqDao.getDraftByQuestionId(faq.getQuestionIdValue());
              String rowId = draft.getRowId();
              faqDao.deleteByRowId(rowId);
            } else {
              faqDao.deleteByRowId(faq.getRowId());
            }
          } else { // 上传失败
            Logger.log( "ExamAskService",  "upload faq fail. the reponse msg is " + msg);
            message.obj = msg;
          }
          uploadCallback.onResult(message);
        }

      }
    }
  };

  /**
   * Volley failures land here: what is 12 only when the error is null and 11 otherwise, and no
   * message text is attached.
   */
  Response.ErrorListener errorListener = new Response.ErrorListener() {
    @Override
    public void onErrorResponse(VolleyError error) {
      if (uploadCallback != null) {
        Message message = new Message();
        if (error == null)
          message.what = 12;
        else
          message.what = 11;
        uploadCallback.onResult(message);
      }
    }
  };

  /**
   * Optional; while unset, replies still update or delete local records but nothing is reported.
   */
  public void setUploadCallback(UploadCallback uploadCallback) {
    this.uploadCallback = uploadCallback;
  }
}
