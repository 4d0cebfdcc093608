/*
 * Stores and reads the user's questions in the user_faq SQLite table. It turns Faq objects into
 * bound statement arguments, and cursor rows back into Faq objects. Before each statement a method
 * checks that the shared database handle is still open and, if it is not, takes a fresh one from
 * the DatabaseManager singleton, so callers need nothing beyond construction. Writes bind values
 * by position, pairing each Faq getter with one column in a fixed order, and the readers use the
 * same pairing in reverse, so a row read back fills the same Faq fields that were written. Every
 * method except deleteAll catches and prints failures, so callers see them only as a null result
 * or an unchanged table.
 */
package com.obdera.chinaacc.ebook.faq.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.chinaacc.ebook.faq.entity.Faq;
import com.obdera.frame.db.DatabaseManager;
import com.obdera.frame.util.StringUtil;

import java.util.ArrayList;

public class UserFaqDao {
    /**
     * This handle is shared by all methods. When a method finds it closed, the field is replaced
     * with whatever DatabaseManager.getDatabase() currently returns; it is never reopened.
     */
    private SQLiteDatabase database;

    public UserFaqDao() {
        // It is taken once at construction, and any later call may replace it through the isOpen
        // checks.
        this.database = DatabaseManager.getInstance().getDatabase();
    }

    /**
     * Adds one row, leaving _id out of the column list. Getter order must match the column list
     * position by position: the first value, getBookId(), lands in faq_id and the second,
     * getBookName(), in submit_date, and the readers map those columns back to setBookId and
     * setBookName. Any failure is printed and swallowed, so the caller cannot tell whether the row
     * was written.
     */
    public void insert(Faq faq) {
        try {
            // There are 23 values for 23 placeholders. getBoardId() is last, and only insert
            // writes board_id, since none of the three update methods has it in its SET list.
            Object[] sqlValues = new Object[]{faq.getBookId(), faq.getBookName(), faq.getFaqContent(), faq.getAnswerContent(), faq.getAnswerDate(), faq.getIsAnswer(), faq.getAnswerer(), faq.getQuestionId(), faq.getIsRead(), faq.getFaqType(), faq.getChapterName(), faq.getSectionId(), faq.getSectionName(), faq.getQuoteContent(), faq.getQuestionIdValue(), faq.getIsReadFlag(), faq.getFaqTypeValue(), faq
                    .getIsDraft(), faq.getOid(), faq.getOldContent(), faq.getIsTopic(), faq.getTopicId(), faq.getBoardId()};
            // The handle is fetched again rather than failing when it was closed after the last
            // call. The same check comes before every statement below.
            if (!this.database.isOpen()) {
                this.database = DatabaseManager.getInstance().getDatabase();
            }
            this.database.execSQL("insert into user_faq(faq_id,submit_date,faq_content,answer_content,answer_date,is_answer,answerer,book_id,book_name,chapter_id,chapter_name,selection_id,selection_name,quote_content,question_id,is_read,faq_type,is_draft,oid,old_content,is_topic,topic_id,board_id) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", sqlValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the row whose _id equals rowId. It returns false only when StringUtil.isNotEmpty
     * rejects the argument. Past that check it returns true whether or not a row matched and even
     * if the statement threw, because the exception is only printed.
     */
    public boolean deleteByRowId(String rowId) {
        if (!StringUtil.isNotEmpty(rowId)) {
            return false;
        }
        try {
            if (!this.database.isOpen()) {
                this.database = DatabaseManager.getInstance().getDatabase();
            }
            this.database.execSQL("delete from user_faq where _id = ?", new String[]{rowId});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Same contract as deleteByRowId but keyed on submit_date, the column insert fills from
     * getBookName(). Every row with that value is removed, not only the first.
     */
    public boolean deleteBySubmitDate(String submitDate) {
        if (!StringUtil.isNotEmpty(submitDate)) {
            return false;
        }
        try {
            if (!this.database.isOpen()) {
                this.database = DatabaseManager.getInstance().getDatabase();
            }
            this.database.execSQL("delete from user_faq where submit_date = ?", new String[]{submitDate});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Rewrites 22 columns of the row whose _id equals getRowId(), using the same getter-to-column
     * pairing as insert. board_id is not in the SET list, so its stored value is kept. If
     * getRowId() matches nothing, no rows change and no error is raised.
     */
    public void updateByRowId(Faq faq) {
        try {
            // The last value, getRowId(), binds to the WHERE placeholder, and the 22 before it
            // follow the SET list in order.
            Object[] sqlValues = new Object[]{faq.getBookId(), faq.getBookName(), faq.getFaqContent(), faq.getAnswerContent(), faq.getAnswerDate(), faq.getIsAnswer(), faq.getAnswerer(), faq.getQuestionId(), faq.getIsRead(), faq.getFaqType(), faq.getChapterName(), faq.getSectionId(), faq.getSectionName(), faq.getQuoteContent(), faq.getQuestionIdValue(), faq.getIsReadFlag(), faq
                    .getFaqTypeValue(), faq.getIsDraft(), faq.getOid(), faq.getOldContent(), faq.getIsTopic(), faq.getTopicId(), faq.getRowId()};
            if (!this.database.isOpen()) {
                this.database = DatabaseManager.getInstance().getDatabase();
            }
            this.database.execSQL("update user_faq set faq_id=?,submit_date=?,faq_content=?,answer_content=?,answer_date=?,is_answer=?,answerer=?,book_id=?,book_name=?,chapter_id=?,chapter_name=?,selection_id=?,selection_name=?,quote_content=?,question_id=?,is_read=?,faq_type=?,is_draft=?,oid=?,old_content=?,is_topic=?,topic_id=? where _id = ?", sqlValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keyed on faq_id, the column insert fills from getBookId(). Because faq_id appears only in
     * the WHERE clause, it stays unchanged, and every row sharing that value gets the same SET
     * values.
     */
    public void updateByFaqId(Faq faq) {
        try {
            // 22 values: 21 SET columns, then getBookId() last for the WHERE clause.
            Object[] sqlValues = new Object[]{faq.getBookName(), faq.getFaqContent(), faq.getAnswerContent(), faq.getAnswerDate(), faq.getIsAnswer(), faq.getAnswerer(), faq.getQuestionId(), faq.getIsRead(), faq.getFaqType(), faq.getChapterName(), faq.getSectionId(), faq.getSectionName(), faq.getQuoteContent(), faq.getQuestionIdValue(), faq.getIsReadFlag(), faq.getFaqTypeValue(),
                    faq.getIsDraft(), faq.getOid(), faq.getOldContent(), faq.getIsTopic(), faq.getTopicId(), faq.getBookId()};
            if (!this.database.isOpen()) {
                this.database = DatabaseManager.getInstance().getDatabase();
            }
            this.database.execSQL("update user_faq set submit_date=?,faq_content=?,answer_content=?,answer_date=?,is_answer=?,answerer=?,book_id=?,book_name=?,chapter_id=?,chapter_name=?,selection_id=?,selection_name=?,quote_content=?,question_id=?,is_read=?,faq_type=?,is_draft=?,oid=?,old_content=?,is_topic=?,topic_id=? where faq_id = ?", sqlValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of updateByFaqId keyed on submit_date: getBookName() selects the rows and faq_id is
     * rewritten from getBookId(). So, unlike updateByFaqId, it can change faq_id while keeping
     * submit_date.
     */
    public void updateBySubmitDate(Faq faq) {
        try {
            // getBookName() must stay last because it binds to the WHERE placeholder.
            Object[] sqlValues = new Object[]{faq.getBookId(), faq.getFaqContent(), faq.getAnswerContent(), faq.getAnswerDate(), faq.getIsAnswer(), faq.getAnswerer(), faq.getQuestionId(), faq.getIsRead(), faq.getFaqType(), faq.getChapterName(), faq.getSectionId(), faq.getSectionName(), faq.getQuoteContent(), faq.getQuestionIdValue(), faq.getIsReadFlag(), faq.getFaqTypeValue(), faq.getIsDraft(),
                    faq.getOid(), faq.getOldContent(), faq.getIsTopic(), faq.getTopicId(), faq.getBookName()};
            if (!this.database.isOpen()) {
                this.database = DatabaseManager.getInstance().getDatabase();
            }
            this.database.execSQL("update user_faq set faq_id=?,faq_content=?,answer_content=?,answer_date=?,is_answer=?,answerer=?,book_id=?,book_name=?,chapter_id=?,chapter_name=?,selection_id=?,selection_name=?,quote_content=?,question_id=?,is_read=?,faq_type=?,is_draft=?,oid=?,old_content=?,is_topic=?,topic_id=? where submit_date=?", sqlValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes "1" into is_read for every row whose faq_id equals id. getUnreadFaqs selects is_read
     * = "2", so a marked row no longer appears there. Both values are literals in their methods,
     * so the two methods must be changed together.
     */
    public void markAsRead(String id) {
        try {
            Object[] sqlValues = new Object[]{"1", id};
            if (!this.database.isOpen()) {
                this.database = DatabaseManager.getInstance().getDatabase();
            }
            this.database.execSQL("update user_faq set is_read=? where faq_id=?", sqlValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns up to limit rows ordered by is_draft descending, then faq_id descending, or null
     * when nothing matches. limit is a bound string, so "20" yields at most 20 rows, and the
     * offset is fixed at 0, so reading always starts at the top of that order.
     */
    public ArrayList<Faq> getFaqs(String limit) {
        Cursor cursor = null;
        ArrayList<Faq> arrayList = null;
        try {
            String sql = "select * from user_faq order by is_draft DESC, faq_id DESC limit ? offset 0";
            String[] params = new String[]{limit};
            if (!this.database.isOpen()) {
                this.database = DatabaseManager.getInstance().getDatabase();
            }
            cursor = this.database.rawQuery(sql, params);
            // An empty result gives null, not an empty list, so callers must null-check. The
            // finally block still closes the cursor on this early return.
            if (cursor == null || cursor.getCount() <= 0 || !cursor.moveToFirst()) {
                arrayList = null;
                return arrayList;
            }
            // If a read throws partway through, the catch prints it and the method returns the
            // rows built so far, because arrayList is already assigned.
            arrayList = new ArrayList();
            do {
                Faq faq = new Faq();
                // _id is read as an int and turned into text, so row ids travel as strings, the
                // form deleteByRowId takes and updateByRowId binds.
                faq.setRowId(String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
                // Each column goes back into the setter whose getter insert bound to it, keeping
                // write and read symmetric. A new column must be added to insert, the update lists
                // and all four full row readers. A column name missing from the table makes
                // getColumnIndex return -1 and the read throw.
                faq.setBookId(cursor.getString(cursor.getColumnIndex("faq_id")));
                faq.setBookName(cursor.getString(cursor.getColumnIndex("submit_date")));
                faq.setFaqContent(cursor.getString(cursor.getColumnIndex("faq_content")));
                faq.setAnswerContent(cursor.getString(cursor.getColumnIndex("answer_content")));
                faq.setAnswerDate(cursor.getString(cursor.getColumnIndex("answer_date")));
                faq.setIsAnswer(cursor.getString(cursor.getColumnIndex("is_answer")));
                faq.setAnswerer(cursor.getString(cursor.getColumnIndex("answerer")));
                // board_id is read here although no update writes it, so it always shows the value
                // given at insert.
                faq.setBoardId(cursor.getString(cursor.getColumnIndex("board_id")));
                faq.setQuestionId(cursor.getString(cursor.getColumnIndex("book_id")));
                faq.setIsRead(cursor.getString(cursor.getColumnIndex("book_name")));
                faq.setFaqType(cursor.getString(cursor.getColumnIndex("chapter_id")));
                faq.setChapterName(cursor.getString(cursor.getColumnIndex("chapter_name")));
                faq.setSectionId(cursor.getString(cursor.getColumnIndex("selection_id")));
                faq.setSectionName(cursor.getString(cursor.getColumnIndex("selection_name")));
                faq.setQuoteContent(cursor.getString(cursor.getColumnIndex("quote_content")));
                faq.setQuestionIdValue(cursor.getString(cursor.getColumnIndex("question_id")));
                faq.setIsReadFlag(cursor.getString(cursor.getColumnIndex("is_read")));
                faq.setFaqTypeValue(cursor.getString(cursor.getColumnIndex("faq_type")));
                faq.setIsDraft(cursor.getString(cursor.getColumnIndex("is_draft")));
                faq.setOid(cursor.getString(cursor.getColumnIndex("oid")));
                faq.setOldContent(cursor.getString(cursor.getColumnIndex("old_content")));
                faq.setIsTopic(cursor.getString(cursor.getColumnIndex("is_topic")));
                faq.setTopicId(cursor.getString(cursor.getColumnIndex("topic_id")));
                arrayList.add(faq);
            } while (cursor.moveToNext());
            return arrayList;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached only when the try block threw, so the value is null or a partial list.
        return arrayList;
    }

    /**
     * Same as getFaqs but limited to rows whose book_id column equals bookId; book_id is the
     * column insert fills from getQuestionId().
     */
    public ArrayList<Faq> getFaqsByBook(String bookId, String limit) {
        Cursor cursor = null;
        ArrayList<Faq> arrayList = null;
        try {
            String sql = "select * from user_faq where book_id=? order by is_draft DESC, faq_id DESC limit ? offset 0";
            // Parameters bind in order: bookId to book_id, then limit to the LIMIT placeholder.
            String[] params = new String[]{bookId, limit};
            if (!this.database.isOpen()) {
                this.database = DatabaseManager.getInstance().getDatabase();
            }
            cursor = this.database.rawQuery(sql, params);
            if (cursor == null || cursor.getCount() <= 0 || !cursor.moveToFirst()) {
                arrayList = null;
                return arrayList;
            }
            arrayList = new ArrayList();
            do {
                Faq faq = new Faq();
                faq.setRowId(String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
                faq.setBookId(cursor.getString(cursor.getColumnIndex("faq_id")));
                faq.setBookName(cursor.getString(cursor.getColumnIndex("submit_date")));
                faq.setFaqContent(cursor.getString(cursor.getColumnIndex("faq_content")));
                faq.setAnswerContent(cursor.getString(cursor.getColumnIndex("answer_content")));
                faq.setAnswerDate(cursor.getString(cursor.getColumnIndex("answer_date")));
                faq.setIsAnswer(cursor.getString(cursor.getColumnIndex("is_answer")));
                faq.setAnswerer(cursor.getString(cursor.getColumnIndex("answerer")));
                // This is set from the argument instead of from the book_id column, because the
                // WHERE clause has already matched that column against it. It is the only field
                // where this reader differs from getFaqs.
                faq.setQuestionId(bookId);
                faq.setBoardId(cursor.getString(cursor.getColumnIndex("board_id")));
                faq.setIsRead(cursor.getString(cursor.getColumnIndex("book_name")));
                faq.setFaqType(cursor.getString(cursor.getColumnIndex("chapter_id")));
                faq.setChapterName(cursor.getString(cursor.getColumnIndex("chapter_name")));
                faq.setSectionId(cursor.getString(cursor.getColumnIndex("selection_id")));
                faq.setSectionName(cursor.getString(cursor.getColumnIndex("selection_name")));
                faq.setQuoteContent(cursor.getString(cursor.getColumnIndex("quote_content")));
                faq.setQuestionIdValue(cursor.getString(cursor.getColumnIndex("question_id")));
                faq.setIsReadFlag(cursor.getString(cursor.getColumnIndex("is_read")));
                faq.setFaqTypeValue(cursor.getString(cursor.getColumnIndex("faq_type")));
                faq.setIsDraft(cursor.getString(cursor.getColumnIndex("is_draft")));
                faq.setOid(cursor.getString(cursor.getColumnIndex("oid")));
                faq.setOldContent(cursor.getString(cursor.getColumnIndex("old_content")));
                faq.setIsTopic(cursor.getString(cursor.getColumnIndex("is_topic")));
                faq.setTopicId(cursor.getString(cursor.getColumnIndex("topic_id")));
                arrayList.add(faq);
            } while (cursor.moveToNext());
            return arrayList;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return arrayList;
    }

    /**
     * Finds a draft row (is_draft = '1') whose question_id, the column insert fills from
     * getQuestionIdValue(), equals questionId. The loop builds a new Faq per row and overwrites
     * the variable, so with several matches the last row in cursor order is returned. null means
     * no match or a failed query.
     */
    public Faq getDraftByQuestionId(String questionId) {
        Cursor cursor = null;
        Faq faq = null;
        try {
            String sql = "select * from user_faq where question_id=? and is_draft='1'";
            String[] params = new String[]{questionId};
            if (!this.database.isOpen()) {
                this.database = DatabaseManager.getInstance().getDatabase();
            }
            cursor = this.database.rawQuery(sql, params);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    // A fresh Faq is made on each pass, so fields from earlier rows never carry
                    // over into the one returned.
                    faq = new Faq();
                    faq.setRowId(String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
                    faq.setBookId(cursor.getString(cursor.getColumnIndex("faq_id")));
                    faq.setBookName(cursor.getString(cursor.getColumnIndex("submit_date")));
                    faq.setFaqContent(cursor.getString(cursor.getColumnIndex("faq_content")));
                    faq.setAnswerContent(cursor.getString(cursor.getColumnIndex("answer_content")));
                    faq.setAnswerDate(cursor.getString(cursor.getColumnIndex("answer_date")));
                    faq.setIsAnswer(cursor.getString(cursor.getColumnIndex("is_answer")));
                    faq.setAnswerer(cursor.getString(cursor.getColumnIndex("answerer")));
                    faq.setQuestionId(cursor.getString(cursor.getColumnIndex("book_id")));
                    faq.setBoardId(cursor.getString(cursor.getColumnIndex("board_id")));
                    faq.setIsRead(cursor.getString(cursor.getColumnIndex("book_name")));
                    faq.setFaqType(cursor.getString(cursor.getColumnIndex("chapter_id")));
                    faq.setChapterName(cursor.getString(cursor.getColumnIndex("chapter_name")));
                    faq.setSectionId(cursor.getString(cursor.getColumnIndex("selection_id")));
                    faq.setSectionName(cursor.getString(cursor.getColumnIndex("selection_name")));
                    faq.setQuoteContent(cursor.getString(cursor.getColumnIndex("quote_content")));
                    faq.setQuestionIdValue(cursor.getString(cursor.getColumnIndex("question_id")));
                    faq.setIsReadFlag(cursor.getString(cursor.getColumnIndex("is_read")));
                    faq.setFaqTypeValue(cursor.getString(cursor.getColumnIndex("faq_type")));
                    faq.setIsDraft(cursor.getString(cursor.getColumnIndex("is_draft")));
                    faq.setOid(cursor.getString(cursor.getColumnIndex("oid")));
                    faq.setOldContent(cursor.getString(cursor.getColumnIndex("old_content")));
                    faq.setIsTopic(cursor.getString(cursor.getColumnIndex("is_topic")));
                    faq.setTopicId(cursor.getString(cursor.getColumnIndex("topic_id")));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return faq;
    }

    /**
     * Same shape as getDraftByQuestionId, but it matches topic_id with is_topic = '1'. It likewise
     * returns the last matching row, or null.
     */
    public Faq getTopicByTopicId(String topicId) {
        Cursor cursor = null;
        Faq faq = null;
        try {
            String sql = "select * from user_faq where topic_id=? and is_topic='1'";
            String[] params = new String[]{topicId};
            if (!this.database.isOpen()) {
                this.database = DatabaseManager.getInstance().getDatabase();
            }
            cursor = this.database.rawQuery(sql, params);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    faq = new Faq();
                    faq.setRowId(String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
                    faq.setBookId(cursor.getString(cursor.getColumnIndex("faq_id")));
                    faq.setBookName(cursor.getString(cursor.getColumnIndex("submit_date")));
                    faq.setFaqContent(cursor.getString(cursor.getColumnIndex("faq_content")));
                    faq.setAnswerContent(cursor.getString(cursor.getColumnIndex("answer_content")));
                    faq.setAnswerDate(cursor.getString(cursor.getColumnIndex("answer_date")));
                    faq.setIsAnswer(cursor.getString(cursor.getColumnIndex("is_answer")));
                    faq.setAnswerer(cursor.getString(cursor.getColumnIndex("answerer")));
                    faq.setQuestionId(cursor.getString(cursor.getColumnIndex("book_id")));
                    faq.setBoardId(cursor.getString(cursor.getColumnIndex("board_id")));
                    faq.setIsRead(cursor.getString(cursor.getColumnIndex("book_name")));
                    faq.setFaqType(cursor.getString(cursor.getColumnIndex("chapter_id")));
                    faq.setChapterName(cursor.getString(cursor.getColumnIndex("chapter_name")));
                    faq.setSectionId(cursor.getString(cursor.getColumnIndex("selection_id")));
                    faq.setSectionName(cursor.getString(cursor.getColumnIndex("selection_name")));
                    faq.setQuoteContent(cursor.getString(cursor.getColumnIndex("quote_content")));
                    faq.setQuestionIdValue(cursor.getString(cursor.getColumnIndex("question_id")));
                    faq.setIsReadFlag(cursor.getString(cursor.getColumnIndex("is_read")));
                    faq.setFaqTypeValue(cursor.getString(cursor.getColumnIndex("faq_type")));
                    faq.setIsDraft(cursor.getString(cursor.getColumnIndex("is_draft")));
                    faq.setOid(cursor.getString(cursor.getColumnIndex("oid")));
                    faq.setOldContent(cursor.getString(cursor.getColumnIndex("old_content")));
                    faq.setIsTopic(cursor.getString(cursor.getColumnIndex("is_topic")));
                    faq.setTopicId(cursor.getString(cursor.getColumnIndex("topic_id")));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return faq;
    }

    /**
     * Looks up a row's _id by submit_date, the column insert fills from getBookName(). The id
     * comes back as text in the same form the readers store with setRowId, or null when nothing
     * matches or the query fails.
     */
    public String getRowIdBySubmitDate(String submitDate) {
        Cursor cursor = null;
        String rowId = null;
        try {
            String sql = "select * from user_faq where submit_date=?";
            String[] params = new String[]{submitDate};
            if (!this.database.isOpen()) {
                this.database = DatabaseManager.getInstance().getDatabase();
            }
            cursor = this.database.rawQuery(sql, params);
            // only the first matching row is used
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                rowId = String.valueOf(cursor.getInt(cursor.getColumnIndex("_id")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rowId;
    }

    /**
     * Lists rows whose is_read is "2", a value markAsRead never writes. Each Faq carries only
     * faq_id, passed to setBookId as in the full readers; every other field is left unset. It
     * returns null when there are no such rows.
     */
    public ArrayList<Faq> getUnreadFaqs() {
        Cursor cursor = null;
        ArrayList<Faq> arrayList = null;
        try {
            String sql = "select * from user_faq where is_read=?";
            String[] params = new String[]{"2"};
            if (!this.database.isOpen()) {
                this.database = DatabaseManager.getInstance().getDatabase();
            }
            cursor = this.database.rawQuery(sql, params);
            if (cursor == null || cursor.getCount() <= 0 || !cursor.moveToFirst()) {
                arrayList = null;
                return arrayList;
            }

            arrayList = new ArrayList();
            do {
                Faq faq = new Faq();
                faq.setBookId(cursor.getString(cursor.getColumnIndex("faq_id")));
                arrayList.add(faq);
            } while (cursor.moveToNext());
            return arrayList;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return arrayList;
    }

    /**
     * Empties the table. Unlike every other method it has no try/catch, so an SQL failure reaches
     * the caller instead of being printed.
     */
    public void deleteAll() {
        if (!this.database.isOpen()) {
            this.database = DatabaseManager.getInstance().getDatabase();
        }
        this.database.execSQL("delete from user_faq");
    }

    /**
     * Reads is_read and oid for the rows whose faq_id equals id. One Faq is created before the
     * loop and its two fields are overwritten on each row, so with duplicate faq_id values the
     * last row wins; all other fields stay unset. It returns null when nothing matches.
     */
    public Faq getReadState(String id) {
        Faq faq = null;
        Cursor cursor = null;
        try {
            String sql = "select * from user_faq where faq_id=?";
            String[] params = new String[]{id};
            if (!this.database.isOpen()) {
                this.database = DatabaseManager.getInstance().getDatabase();
            }
            cursor = this.database.rawQuery(sql, params);
            // moveToFirst alone is enough here, because it returns false on an empty cursor, so no
            // getCount check is needed.
            if (cursor != null && cursor.moveToFirst()) {
                faq = new Faq();
                do {
                    // is_read goes into setIsReadFlag, the same pairing the full readers use, so
                    // after markAsRead this field holds "1".
                    faq.setIsReadFlag(cursor.getString(cursor.getColumnIndex("is_read")));
                    faq.setOid(cursor.getString(cursor.getColumnIndex("oid")));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return faq;
    }
}
