/*
 * Background task that fetches the user's bound ebooks from the member API and mirrors them into
 * the local ebook provider. doInBackground runs syncBooks, which signs the request, parses the
 * reply, deletes the user's old rows and bulk-inserts the new ones; onPostExecute then sends empty
 * message 0 to the handler on the main thread. The handler must be non-null, since notifyFinished
 * uses it unconditionally.
 */
package com.obdera.chinaacc.ebook.exam.net;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Handler;

import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.ModelApplication;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.exam.model.ExamEbook;
import com.obdera.chinaacc.ebook.exam.provider.ExamEbookProvider;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyBookSyncTask extends AsyncTask<Void, Void, Void> {
	/**
	 * Receives message 0 when the sync ends, whether it stored books, failed or got no reply.
	 */
	private Handler handler;

	public MyBookSyncTask(Handler handler) {
		super();
		this.handler = handler;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Runs off the main thread, so the blocking HTTP call and provider writes in syncBooks
		// happen here.
		return syncBooks(params);
	}

	@Override
	protected void onPostExecute(Void result) {
		notifyFinished(result);
	}

	protected Void syncBooks(Void... params) {
		String bookId = PageExtra.getUserId();
		String time = DateUtils.currentDateTime();
		// The signature joins user id, current time and personal key in that order before hashing,
		// and the same time value is sent as the time parameter beside pkey.
		String sing = bookId + time + AppConfig.getPersonalKey();
		String pkey = HashUtil.hash(sing);

		String getAllMyBooksUrl = AppConfig.getMemberApi() + AppConstants.ALL_MY_BOOKS_PATH;

		Map<String, String> datas = new HashMap<String, String>();
		datas.put("time", time);
		// The "uid" request parameter and the stored uid column both carry PageExtra.getUserId().
		datas.put("uid", bookId);
		datas.put("pkey", pkey);

		// 获取服务器所有绑定的书籍
		Logger
				.info(
						"getAllMyBook",
						"所有书籍（每本书包括多少道错题）getAllMyBook url = "
								+ StringUtil
										.buildUrl(
												getAllMyBooksUrl, datas));
		// Blocking request; a null or blank reply skips every database change.
		String getAllMyBooksStr = AppUtils
				.getRequestWithParams(getAllMyBooksUrl, datas);

		if (getAllMyBooksStr != null && getAllMyBooksStr != null
				&& !"".equals(getAllMyBooksStr.trim())) {
			String[] args = { bookId };
			// 数据库添加用户绑定的书籍
			ArrayList<ExamEbook> allMyBooks = (ArrayList<ExamEbook>) parseMyBooks(
					bookId, getAllMyBooksStr);
			// A reply whose code is not 1, or malformed JSON, parses to null and keeps the old rows.
			if (allMyBooks != null) {
				// 删除绑定的书籍
				ModelApplication.getAppContext().getContentResolver().delete(
						ExamEbookProvider.contentUri, "uid=?", args);
			}
			// Code 1 with an empty ebookInfo clears the user's rows and inserts nothing.
			if (allMyBooks != null && allMyBooks.size() > 0) {
				// One ContentValues per book, in reply order, each tagged with the same uid used
				// in the delete.
				ContentValues[] valuesArr = new ContentValues[allMyBooks.size()];
				for (int i = 0; i != allMyBooks.size(); i++) {
					ExamEbook book = allMyBooks.get(i);
					ContentValues values = new ContentValues();
					values.put("uid", bookId);
					values.put("ebookID", book.getEbookID());
					values.put("ebookName", book.getEbookName());
					values.put("ebookIcon", book.getEbookIcon());
					values.put("quesCnt", book.getQuesCnt());
					valuesArr[i] = values;
				}
				// 批量插入
				ContentResolver resolver = ModelApplication.getAppContext()
						.getContentResolver();
				resolver.bulkInsert(ExamEbookProvider.contentUri, valuesArr);
			}
		}
		return null;
	}

	protected void notifyFinished(Void result) {
		// Calls the base onPostExecute first, then notifies the handler.
		super.onPostExecute(result);
		handler.sendEmptyMessage(0);
	}

	/**
	 * Only code 1 yields books, one per ebookInfo entry, each tagged with the given uid. Any other
	 * code or malformed JSON returns null.
	 */
	private List<ExamEbook> parseMyBooks(String uid, String jsonStr) {
		List<ExamEbook> books = new ArrayList<ExamEbook>();
		try {
			JSONObject json = new JSONObject(jsonStr);
			// optInt returns 0 for a missing or non-numeric code, which takes the null branch.
			int code = json.optInt("code");
			if (code == 1) {
				JSONArray arr = json.optJSONArray("ebookInfo");
				// A missing ebookInfo counts as zero books, so code 1 without the array still
				// returns an empty list.
				int count = arr == null ? 0 : arr.length();
				for (int i = 0; i < count; i++) {
					JSONObject obj = arr.getJSONObject(i);
					ExamEbook book = new ExamEbook();
					book.setEbookName(obj.optString("ebookName"));
					book.setEbookID(obj.optString("ebookID"));
					// quesCnt defaults to 0 when absent.
					book.setQuesCnt(obj.optInt("quesCnt"));
					// picPath is stored in the ebookIcon column.
					book.setEbookIcon(obj.optString("picPath"));
					book.setUid(uid);
					books.add(book);
				}
			} else {
				return null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return books;
	}
}
