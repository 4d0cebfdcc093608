/*
 * Saves the user's favorited question ids from a server reply as favorite records. save parses the
 * ids out of favQuesStatusList, then writes one record per id through a shared ExamDao inside a
 * single transaction, committing only if every write reports success.
 */
package com.obdera.chinaacc.ebook.exam.net;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.exam.data.ExamDao;
import com.obdera.chinaacc.ebook.exam.model.QuestionBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收藏题目保存者
 */
public class FavQuesSaver {

    private String uid;
    private String ebookId;
    private String sectionId;
    private ExamDao dbHelper;

    public FavQuesSaver(String uid, String ebookId, String sectionId) {
        this.uid = uid;
        this.ebookId = ebookId;
        this.sectionId = sectionId;
        dbHelper = new ExamDao();
    }

    public void save(String jsonStr) {

        // Null or empty input does nothing; a reply with no ids still opens and commits an empty
        // transaction.
        if (!TextUtils.isEmpty(jsonStr)) {
            List<String> ids = parseQuesIds(jsonStr);

            String bookId = PageExtra.getUserId();
            // 执行批量更新操作
            SQLiteDatabase database = dbHelper.getDatabase();
            database.beginTransaction();
            for (String quesId : ids) {
              QuestionBase dbQues = new QuestionBase(uid, ebookId, sectionId,
                    "", quesId, "", 0, 0, bookId, "");
                if (dbHelper.saveQuestionRecord("QZ_MEMBER_FAV_QUES", dbQues, false, true)) {
                    continue;
                } else {
                    // 保存失败时不提交事务
                    database.endTransaction();
                    return;
                }
            }

            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    private List<String> parseQuesIds(String jsonStr) {
        List<String> ids = new ArrayList<String>();
        try {
            JSONObject result = new JSONObject(jsonStr);
            JSONArray list = result.optJSONArray("favQuesStatusList");
            // An absent or empty list yields an empty id list rather than an error.
            if (list == null || list.length() == 0) {
                return ids;
            }

            int count = list.length();
            for (int i = 0; i < count; i++) {
                JSONObject obj = list.getJSONObject(i);
                ids.add(obj.optString("questionID"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ids;
    }
}
