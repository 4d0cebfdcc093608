/*
 * Runnable that stores the bought books' download records for one user through DownLoadDao and
 * reports the outcome to the handler.
 */
package com.obdera.chinaacc.ebook.shopping.task;

import android.content.Context;
import android.os.Handler;

import com.obdera.chinaacc.ebook.shopping.db.DownLoadDao;
import com.obdera.chinaacc.ebook.shopping.model.DownLoadBook;

import java.util.List;

/**
 * 保存已购图书的下载地址（book_download），完成后发送 30，保存失败发送 29
 */
public class SaveBooksTask implements Runnable {

	private Context context;
	private Handler handler;
	private List<DownLoadBook> books;
	private String uid;

	public SaveBooksTask(Context context, Handler handler, List<DownLoadBook> books, String uid) {
		this.context = context;
		this.handler = handler;
		this.books = books;
		this.uid = uid;
	}

	@Override
	public void run() {
		try {
			new DownLoadDao(context).saveDownloadBooks(uid, books);
		} catch (Exception e) {
			e.printStackTrace();
			// Exactly one message is sent per run: any exception sends 29 and returns, so 30 means
			// the save finished without one.
			handler.sendEmptyMessage(29);
			return;
		}
		handler.sendEmptyMessage(30);
	}
}
