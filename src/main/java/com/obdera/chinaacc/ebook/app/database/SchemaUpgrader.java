/*
 * Brings an existing SQLite schema up to date in place by adding columns and reshaping tables that
 * older installs lack. upgrade() runs one private step per table in a fixed order. Each step reads
 * the table's stored CREATE statement from sqlite_master and lowercases it. It then issues ALTER
 * TABLE ... ADD COLUMN only for names not found in that text, so running the whole sequence again
 * on a current database changes nothing. Every step uses the shared database from DatabaseManager
 * and does nothing when it is null or read-only; a failed schema query is printed and ends only
 * that step.
 */
package com.obdera.chinaacc.ebook.app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.chinaacc.ebook.read.data.ContentRecord;
import com.obdera.frame.db.DatabaseManager;
import com.obdera.frame.db.DatabaseUpgrade;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Hooks into DatabaseUpgrade; the constructor only passes the Context up, and all schema work
 * happens in upgrade().
 */
public class SchemaUpgrader extends DatabaseUpgrade {

	public SchemaUpgrader(Context context) {
		super(context);
	}

	@Override
	protected void upgrade() throws Exception {
		// Order matters. upgradeMemberQuestion rebuilds QZ_QUESTION before upgradeQuestion adds
		// sequence, uid and user_answer, so the rebuilt table still gets them.
		// upgradeUserActionRecord copies notes into user_note before upgradeUserNote adds issyncs
		// and execflag, so the copied rows then read the defaults 0 and 1.
		upgradeBookDownload();
		upgradeBookmarkProgress();
		upgradeUserFaq();
		upgradeQuestionType();
		upgradeQuestion();
		upgradeMemberMisQues();
		upgradeMemberFavQues();
		upgradeUserActionRecord();
		// Unlike the other steps, this one catches every failure itself, so the remaining steps
		// still run after it.
		upgradeMemberQuestion();
		upgradeShoppCart();
		upgradeBookShelf();
		upgradeBook();
		upgradeMajor();
		upgradeUserNote();
		upgradeBookmarkColumns();
		upgradeMemberSection();

	}

	/**
	 * 升级用户购买课程数据版本
	 */
	private void upgradeBookShelf() {
		Cursor cursor;
		SQLiteDatabase database = DatabaseManager.getInstance().getDatabase();
		// Skipping a null or read-only handle leaves the table as it is; the same step runs again
		// on the next upgrade().
		if (database != null && !database.isReadOnly()) {
			try {
				// sqlite_master keeps each table's CREATE text under tbl_name, and = compares
				// case-sensitively, so both spellings of the name are asked for.
				cursor = database.rawQuery(
						"SELECT sql FROM sqlite_master where tbl_name='book_shelf' or tbl_name='Book_SHELF'",
						null);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			// A missing table gives no row, so no column is added, and the cursor is still closed
			// below.
			if (cursor.moveToFirst()) {
				// Lowercasing makes the checks ignore how a column was capitalised when it was
				// created; a stored "isErratum TEXT" becomes "iserratum text" and matches.
				String sql = cursor.getString(0).toLowerCase(Locale.getDefault());
				// contains is a plain substring test on the whole CREATE text, not a lookup of
				// column names.
				if (!sql.contains("iserratum")) {
					database.execSQL("ALTER TABLE book_shelf add column iserratum TEXT");
				}
				if (!sql.contains("erratumtime")) {
					database.execSQL("ALTER TABLE book_shelf add column erratumtime TEXT");
				}
				if (!sql.contains("readtimes")) {
					database.execSQL("ALTER TABLE book_shelf add column readtimes TEXT");
				}

			}
			cursor.close();
		}
	}

	/**
	 * 升级支持方向数据版本
	 */
	private void upgradeMajor() {
		Cursor cursor;
		SQLiteDatabase database = DatabaseManager.getInstance().getDatabase();
		if (database != null && !database.isReadOnly()) {
			try {
				cursor = database.rawQuery(
						"SELECT sql FROM sqlite_master where tbl_name='major' or tbl_name='MAJOR'", null);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			// The column check and ALTER below only run when the major table exists.
			if (cursor.moveToFirst()) {
				String sql = cursor.getString(0).toLowerCase(Locale.getDefault());
				if (!sql.contains("majimgpath")) {
					database.execSQL("ALTER TABLE major add column majimgpath TEXT");
				}

			}
			cursor.close();
		}
	}

	/**
	 * 升级购物车数据版本
	 */
	private void upgradeShoppCart() {
		Cursor cursor;
		SQLiteDatabase database = DatabaseManager.getInstance().getDatabase();
		if (database != null && !database.isReadOnly()) {
			try {
				cursor = database.rawQuery(
						"SELECT sql FROM sqlite_master where tbl_name='shopp_cart' or tbl_name='SHOPP_CART'",
						null);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			// shopp_cart gains only bookoldprice; a table that already has it is left unchanged.
			if (cursor.moveToFirst()) {
				String sql = cursor.getString(0).toLowerCase(Locale.getDefault());
				if (!sql.contains("bookoldprice")) {
					database.execSQL("ALTER TABLE shopp_cart add column bookoldprice TEXT");
				}

			}
			cursor.close();
		}
	}

	private void upgradeMemberQuestion() {
		Cursor cursor;
		SQLiteDatabase database = DatabaseManager.getInstance().getDatabase();
		if (database != null && !database.isReadOnly()) {
			try {
				cursor = database
						.rawQuery(
								"SELECT sql FROM sqlite_master where tbl_name='QZ_MEMBER_QUESTION' or tbl_name='qz_member_question'",
								null);
				// A row here means the old QZ_MEMBER_QUESTION table still exists. Its rows then
				// replace QZ_QUESTION completely and the old table is dropped, so on later runs
				// this query finds nothing and the step does nothing.
				if (cursor.moveToNext()) {
					database.execSQL("DROP TABLE QZ_QUESTION");
					// CREATE TABLE ... AS SELECT copies the column names and rows of the source
					// table, but not its constraints or defaults.
					database.execSQL("CREATE TABLE QZ_QUESTION AS SELECT * FROM QZ_MEMBER_QUESTION");
					database.execSQL("DROP TABLE QZ_MEMBER_QUESTION");
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	private void upgradeBookmarkProgress() {
		Cursor cursor;
		SQLiteDatabase database = DatabaseManager.getInstance().getDatabase();
		if (database != null && !database.isReadOnly()) {
			try {
				cursor = database.rawQuery(
						"SELECT sql FROM sqlite_master where tbl_name='bookmark' or tbl_name='BOOKMARK'",
						null);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			if (cursor.moveToFirst()) {
				String sql = cursor.getString(0).toLowerCase(Locale.getDefault());
				// Only progress is added here; the other bookmark columns come from
				// upgradeBookmarkColumns, which reads the schema again afresh.
				if (!sql.contains("progress")) {
					database.execSQL("ALTER TABLE bookmark add column progress TEXT");
				}

			}
			cursor.close();
		}
	}

	/***
	 * 将原UserAction中4的类型记录和notecontent迁移到userNote表中
	 */
	private void migrateUserActionToNote() {
		// Starts as null so the finally block can tell whether a cursor was ever opened.
		Cursor cursor = null;
		SQLiteDatabase database = DatabaseManager.getInstance().getDatabase();
		if (database != null && !database.isReadOnly()) {
			try {
				// Only type 4 records carry note text to copy; other action records are not
				// touched.
				cursor = database.rawQuery(
						"SELECT oid, noteContent FROM user_action_record where type=4", null);
				if (cursor.getCount() > 0 && cursor.moveToFirst()) {
					ContentRecord record;
					// Minute precision with no seconds, matching the submit_date text written for
					// migrated notes.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					do {
						record = new ContentRecord();
						// ContentRecord serves only as a holder for the two values read from this
						// row.
						record.id = cursor.getString(cursor.getColumnIndex("oid"));
						record.content = cursor.getString(cursor.getColumnIndex("noteContent"));
						// Each copied note gets a new random UUID as note_id and the current time
						// as submit_date, so notes from one migration all share nearly the same
						// timestamp rather than their original action time.
						database.execSQL(
								"insert into user_note (oid, note_content, note_id, submit_date) values (?,?,?,?)",
								new String[] { record.id, record.content,
										UUID.randomUUID().toString(), sdf.format(new Date()) });
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				// Any error ends the copy loop and is only printed; control returns to
				// upgradeUserActionRecord, which then adds piece_id.
				e.printStackTrace();
			} finally {
				if (null != cursor)
					cursor.close();
			}
		}
	}

	/**
	 * 升级用户操作信息表
	 */
	private void upgradeUserActionRecord() {
		Cursor cursor;
		SQLiteDatabase database = DatabaseManager.getInstance().getDatabase();
		if (database != null && !database.isReadOnly()) {
			try {
				cursor = database
						.rawQuery(
								"SELECT sql FROM sqlite_master where tbl_name='user_action_record' or tbl_name='USER_ACTION_RECORD'",
								null);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			if (cursor.moveToFirst()) {
				String sql = cursor.getString(0).toLowerCase(Locale.getDefault());
				// A missing piece_id marks the oldest layout, so the note copy runs only in this
				// branch and before the column is added. Once piece_id exists, later runs never
				// copy the notes again.
				if (!sql.contains("piece_id")) {
					migrateUserActionToNote();
					database.execSQL("ALTER TABLE user_action_record add column piece_id TEXT");
				}

				if (!sql.contains("piece_name")) {
					database.execSQL("ALTER TABLE user_action_record add column piece_name TEXT");
				}

				if (!sql.contains("section_id")) {
					database.execSQL("ALTER TABLE user_action_record add column section_id TEXT");
				}

				if (!sql.contains("action_id")) {
					database.execSQL("ALTER TABLE user_action_record add column action_id TEXT");
				}
				if (!sql.contains("issyncs")) {
					// Rows already in the table read the default 0 for issyncs once the column
					// exists.
					database.execSQL("ALTER TABLE user_action_record add column issyncs INTEGER DEFAULT 0");
				}
				if (!sql.contains("execflag")) {
					// execflag defaults to 1, so existing actions read 1 after the upgrade.
					database.execSQL("ALTER TABLE user_action_record add column execflag INTEGER DEFAULT 1");
				}
				if (!sql.contains("ebookinner_id")) {
					database.execSQL("ALTER TABLE user_action_record add column ebookinner_id TEXT");
				}
			}
			cursor.close();
		}
	}

	/**
	 * 升级笔记数据版本
	 */
	private void upgradeUserNote() {
		Cursor cursor;
		SQLiteDatabase database = DatabaseManager.getInstance().getDatabase();
		if (database != null && !database.isReadOnly()) {
			try {
				cursor = database.rawQuery(
						"SELECT sql FROM sqlite_master where tbl_name='user_note' or tbl_name='USER_NOTE'", null);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			if (cursor.moveToFirst()) {
				String sql = cursor.getString(0).toLowerCase(Locale.getDefault());
				// user_note gets the same sync columns as user_action_record and bookmark, with
				// the same defaults.
				if (!sql.contains("action_id")) {
					database.execSQL("ALTER TABLE user_note add column action_id TEXT");
				}
				if (!sql.contains("issyncs")) {
					database.execSQL("ALTER TABLE user_note add column issyncs INTEGER DEFAULT 0");
				}
				if (!sql.contains("execflag")) {
					database.execSQL("ALTER TABLE user_note add column execflag INTEGER DEFAULT 1");
				}
			}
			cursor.close();
		}
	}

	/**
	 * 升级下载表数据版本
	 */
	private void upgradeBookDownload() {
		Cursor cursor;
		SQLiteDatabase database = DatabaseManager.getInstance().getDatabase();
		if (database != null && !database.isReadOnly()) {
			try {
				cursor = database
						.rawQuery(
								"SELECT sql FROM sqlite_master where tbl_name='book_download' or tbl_name='BOOK_DOWNLOAD'",
								null);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			if (cursor.moveToFirst()) {
				String sql = cursor.getString(0).toLowerCase(Locale.getDefault());
				// The check is in lower case while the column is created as loadState. SQLite
				// column names are case-insensitive, and the lowercased CREATE text still matches
				// on later runs.
				if (!sql.contains("loadstate")) {
					database.execSQL("ALTER TABLE book_download add column loadState NUMERIC");
				}
				if (!sql.contains("downloadsize")) {
					database.execSQL("ALTER TABLE book_download add column downloadsize NUMERIC");
				}
				if (!sql.contains("filesize")) {
					database.execSQL("ALTER TABLE book_download add column fileSize NUMERIC");
				}
				if (!sql.contains("type")) {
					database.execSQL("ALTER TABLE book_download add column type TEXT");
				}
			}
			cursor.close();
		}
	}

	/**
	 * 升级问题类别
	 */
	private void upgradeQuestionType() {
		Cursor cursor;
		SQLiteDatabase database = DatabaseManager.getInstance().getDatabase();
		if (database != null && !database.isReadOnly()) {
			try {
				cursor = database
						.rawQuery(
								"SELECT sql FROM sqlite_master where tbl_name='QZ_QUESTION_TYPE' or tbl_name='qz_question_type'",
								null);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			if (cursor.moveToFirst()) {
				String sql = cursor.getString(0).toLowerCase(Locale.getDefault());
				// Each missing QZ_QUESTION_TYPE column is added as TEXT; a column that is already
				// present is skipped.
				if (!sql.contains("status")) {
					database.execSQL("ALTER TABLE QZ_QUESTION_TYPE add column status TEXT");
				}
				if (!sql.contains("description")) {
					database.execSQL("ALTER TABLE QZ_QUESTION_TYPE add column description TEXT");
				}
				if (!sql.contains("creator")) {
					database.execSQL("ALTER TABLE QZ_QUESTION_TYPE add column creator TEXT");
				}
				if (!sql.contains("quesviewtype")) {
					database.execSQL("ALTER TABLE QZ_QUESTION_TYPE add column quesViewType TEXT");
				}
			}
			cursor.close();
		}
	}

	private void upgradeQuestion() {
		Cursor cursor;
		SQLiteDatabase database = DatabaseManager.getInstance().getDatabase();
		if (database != null && !database.isReadOnly()) {
			try {
				cursor = database
						.rawQuery("SELECT sql FROM sqlite_master where tbl_name='QZ_QUESTION' or tbl_name='qz_question'",
								null);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			if (cursor.moveToFirst()) {
				String sql = cursor.getString(0).toLowerCase(Locale.getDefault());
				// Runs after upgradeMemberQuestion, so this checks the possibly rebuilt
				// QZ_QUESTION rather than the one it replaced.
				if (!sql.contains("sequence")) {
					database.execSQL("ALTER TABLE QZ_QUESTION ADD column sequence NUMERIC");
				}

				if (!sql.contains("uid")) {
					database.execSQL("ALTER TABLE QZ_QUESTION ADD column uid NUMERIC");
				}
				if (!sql.contains("user_answer")) {
					database.execSQL("ALTER TABLE QZ_QUESTION ADD column user_answer TEXT");
				}
			}
			cursor.close();
		}
	}

	private void upgradeMemberMisQues() {
		Cursor cursor;
		SQLiteDatabase database = DatabaseManager.getInstance().getDatabase();
		if (database != null && !database.isReadOnly()) {
			try {
				cursor = database
						.rawQuery(
								"SELECT sql FROM sqlite_master where tbl_name='QZ_MEMBER_MIS_QUES' or tbl_name='qz_member_mis_ques'",
								null);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			if (cursor.moveToFirst()) {
				String sql = cursor.getString(0).toLowerCase(Locale.getDefault());
				// The upload and delete flags are added as TEXT here, while QZ_MEMBER_FAV_QUES
				// stores isUpload as INTEGER.
				if (!sql.contains("isupload")) {
					database.execSQL("ALTER TABLE QZ_MEMBER_MIS_QUES ADD column isUpload TEXT");
				}

				if (!sql.contains("user_answer")) {
					database.execSQL("ALTER TABLE QZ_MEMBER_MIS_QUES ADD column user_answer TEXT");
				}
				if (!sql.contains("isdelete")) {
					database.execSQL("ALTER TABLE QZ_MEMBER_MIS_QUES ADD column isDelete TEXT");
				}
			}
			cursor.close();
		}
	}

	private void upgradeMemberFavQues() {
		Cursor cursor;
		SQLiteDatabase database = DatabaseManager.getInstance().getDatabase();
		if (database != null && !database.isReadOnly()) {
			try {
				cursor = database.rawQuery(
						"SELECT sql FROM sqlite_master where tbl_name='qz_member_fav_ques' "
								+ "or tbl_name='QZ_MEMBER_FAV_QUES'", null);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			if (cursor.moveToFirst()) {
				String sql = cursor.getString(0).toLowerCase(Locale.getDefault());
				if (!sql.contains("chaptername")) {
					database.execSQL("ALTER TABLE QZ_MEMBER_FAV_QUES add column chapterName TEXT");
				}
				if (!sql.contains("sectionid")) {
					// sectionID is an INTEGER column, while chapterName and sectionName are TEXT.
					database.execSQL("ALTER TABLE QZ_MEMBER_FAV_QUES add column sectionID INTEGER");
				}
				if (!sql.contains("sectionname")) {
					database.execSQL("ALTER TABLE QZ_MEMBER_FAV_QUES add column sectionName TEXT");
				}
				if (!sql.contains("isrecycle")) {
					database.execSQL("ALTER TABLE QZ_MEMBER_FAV_QUES add column isRecycle INTEGER");
				}
				if (!sql.contains("isupload")) {
					database.execSQL("ALTER TABLE QZ_MEMBER_FAV_QUES add column isUpload INTEGER");
				}
				if (!sql.contains("user_answer")) {
					database.execSQL("ALTER TABLE QZ_MEMBER_FAV_QUES ADD column user_answer TEXT");
				}
				if (!sql.contains("isdelete")) {
					database.execSQL("ALTER TABLE QZ_MEMBER_FAV_QUES ADD column isDelete TEXT");
				}
			}
			cursor.close();
		}
	}

	/**
	 * 升级用户答疑表
	 */
	private void upgradeUserFaq() {
		Cursor cursor;
		SQLiteDatabase database = DatabaseManager.getInstance().getDatabase();
		if (database != null && !database.isReadOnly()) {
			try {
				cursor = database
						.rawQuery("SELECT sql FROM sqlite_master where tbl_name='user_faq' or tbl_name='USER_FAQ'",
								null);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			if (cursor.moveToFirst()) {
				String sql = cursor.getString(0).toLowerCase(Locale.getDefault());
				// user_faq gains only board_id; a table that already has it is left unchanged.
				if (!sql.contains("board_id")) {
					database.execSQL("ALTER TABLE user_faq add column board_id TEXT");
				}
			}
			cursor.close();
		}
	}

	/**
	 * 升级图书表数据版本
	 */
	private void upgradeBook() {
		Cursor cursor;
		SQLiteDatabase database = DatabaseManager.getInstance().getDatabase();
		if (database != null && !database.isReadOnly()) {
			try {
				cursor = database.rawQuery("SELECT sql FROM sqlite_master where tbl_name='book' or tbl_name='BOOK'",
						null);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			if (cursor.moveToFirst()) {
				String sql = cursor.getString(0).toLowerCase(Locale.getDefault());
				// Both columns are TEXT; rows already stored read NULL for them after the upgrade.
				if (!sql.contains("good_rep_per")) {
					database.execSQL("ALTER TABLE book add column good_rep_per TEXT");
				}
				if (!sql.contains("good_rep_value")) {
					database.execSQL("ALTER TABLE book add column good_rep_value TEXT");
				}

			}
			cursor.close();
		}
	}

	/**
	 * 升级书签表数据版本
	 */
	private void upgradeBookmarkColumns() {
		Cursor cursor;
		SQLiteDatabase database = DatabaseManager.getInstance().getDatabase();
		if (database != null && !database.isReadOnly()) {
			try {
				cursor = database
						.rawQuery(
								"SELECT sql FROM sqlite_master where tbl_name='bookmark' or tbl_name='BOOKMARK'",
								null);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			if (cursor.moveToFirst()) {
				String sql = cursor.getString(0).toLowerCase(Locale.getDefault());
				if (!sql.contains("mark_id")) {
					database.execSQL("ALTER TABLE bookmark add column mark_id TEXT");
				}
				if (!sql.contains("piece_id")) {
					database.execSQL("ALTER TABLE bookmark add column piece_id TEXT");
				}
				if (!sql.contains("section_id")) {
					database.execSQL("ALTER TABLE bookmark add column section_id TEXT");
				}
				if (!sql.contains("action_id")) {
					database.execSQL("ALTER TABLE bookmark add column action_id TEXT");
				}
				if (!sql.contains("issyncs")) {
					// issyncs defaults to -1 here, not 0 as in user_action_record and user_note,
					// so bookmarks already stored read -1 after the column is added.
					database.execSQL("ALTER TABLE bookmark add column issyncs INTEGER DEFAULT -1");
				}
				if (!sql.contains("execflag")) {
					database.execSQL("ALTER TABLE bookmark add column execflag INTEGER DEFAULT 1");
				}
				if (!sql.contains("ebookinner_id")) {
					database.execSQL("ALTER TABLE bookmark add column ebookinner_id TEXT");
				}
			}
			cursor.close();
		}
	}

	/**
	 * 升级章节表数据版本
	 */
	private void upgradeMemberSection() {
		Cursor cursor;
		SQLiteDatabase database = DatabaseManager.getInstance().getDatabase();
		if (database != null && !database.isReadOnly()) {
			try {
				cursor = database.rawQuery(
						"SELECT sql FROM sqlite_master where tbl_name='qz_member_section' or tbl_name='QZ_MEMBER_SECTION'",
						null);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			if (cursor.moveToFirst()) {
				String sql = cursor.getString(0).toLowerCase(Locale.getDefault());
				// The check is in lower case while the column is created as ebookID; the
				// lowercased CREATE text still matches on later runs.
				if (!sql.contains("ebookid")) {
					database.execSQL("ALTER TABLE qz_member_section add column ebookID TEXT");
				}

			}
			cursor.close();
		}
	}

}
