/*
 * Fetches the user's purchased and free books from the member API, then brings the local shelf
 * state and push tags in line with the result. requestBookOrder signs the request with a hash and
 * sends it on the shared Volley queue. successListener then either saves purchased books on a
 * separate BookSyncTask thread or, when none come back, clears the local purchase flags. It then
 * passes both lists to the SyncListener and updates the push alias and tags. Set the listener
 * before requesting, because the callbacks notify only a listener that is already present.
 */
package com.obdera.chinaacc.ebook.shelf.db;

import android.content.Context;
import android.os.Handler;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.database.BookSyncTask;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.shelf.model.Book;
import com.obdera.chinaacc.ebook.shelf.network.ShelfBooksRequest;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.jpush.util.JPushHelper;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.DateUtil;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.util.VersionUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ShelfSyncManager {
	private Context context;
	private Handler handler;
	private SyncListener listener;
	private String userDir;
	Response.Listener<Map<String, List<Book>>> successListener = new Response.Listener<Map<String, List<Book>>>() {
		@Override
		public void onResponse(Map<String, List<Book>> smap) {

			if (smap != null) {
				// Key "0" holds purchased books and key "1" free ones; either may be absent, and
				// the listener then receives null for that list.
				List<Book> buyBooks = smap.get("0");
				List<Book> freeBooks = smap.get("1");

				if (buyBooks != null && buyBooks.size() > 0) {
					// 开启线程 保存购买的图书
					Thread thread = new Thread(new BookSyncTask(context,
							handler, buyBooks, PageExtra.getUserId(), userDir,
							true));
					thread.start();
				} else {
					// 没有返回已购图书时，重置本地已购图书的购买状态
					List<Book> hasbuylist = null;
					BookShelfDao dao = new BookShelfDao(context);
					hasbuylist = dao.getPurchasedShelfBooks(PageExtra
							.getUserId());
					if (hasbuylist != null && hasbuylist.size() > 0) {
						for (Book temp : hasbuylist) {
							dao.setBuyState(0, PageExtra.getUserId(),
									temp.getBookId());
						}
					}
				}
				if (listener != null) {

					listener.onLoaded(buyBooks, freeBooks);
				}
				// 通知推送服务更新 tag
				setJpushTags(buyBooks);
			}
		}
	};

	Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Logger.info("GetUserOrderBook", "onErrorResponse");
			// Failure reaches only a listener that is already set; the message is passed on from
			// the Volley error unchanged.
			if (listener != null) {
				listener.onFailed(error.getMessage());
			}

		}
	};

	public ShelfSyncManager(Context context, String userDir, Handler handler) {
		this.context = context;
		this.userDir = userDir;
		this.handler = handler;
	}

	// 获取购买的书籍
	public void requestBookOrder() {
		String time = DateUtil.format(new Date());
		// pkey hashes the user id, the formatted current time and the personal key; the same time
		// string is sent alongside it so both values match.
		String pkey = HashUtil.hash(PageExtra.getUserId() + time
				+ AppConfig.getPersonalKey());

		Map<String, String> params = new HashMap<String, String>();
		params.put("pkey", pkey);
		params.put("time", time);
		params.put("uid", PageExtra.getUserId());
		params.put("classIDs", AppPreferences.getInstance().getLeadMajorId());
		params.put("smallClassIDs", "");
		params.put("phoneType", "1");
		params.put("version", VersionUtil.getVersionName(context));
		params.put("platformSource", "1");
		String url = StringUtil.buildUrl(AppConfig.getMemberApi()
				+ AppConstants.ORDER_PATH, params);

		Logger.info("GetUserOrderBook", url);
		ShelfBooksRequest request = new ShelfBooksRequest(url, successListener,
				errorListener);
		BaseApplication.getInstance().getRequestQueue().add(request);
	}

	// 按书籍和专业通知推送服务更新tag
	private void setJpushTags(List<Book> buyBooks) {

		Logger.info("setJpushTags", "勘误推送设置标签");
		if (buyBooks != null && buyBooks.size() > 0) {
			// The set drops duplicates: books 12 and 13 of major 5 yield book12, book13 and m5.
			HashSet<String> sets = new HashSet<String>();
			for (Book classItem : buyBooks) {
				sets.add(String.format("book%s", classItem.getBookId()));
				sets.add(String.format("m%s", classItem.getMajorId()));

			}
			// 推送已停止时恢复推送
			if (JPushInterface.isPushStopped(context)) {
				JPushInterface.resumePush(context);
			}
			JPushHelper.getInstance().setAliasAndTags(context,
					PageExtra.getUserId(), sets);
		}

	}

	public void setListener(SyncListener listener) {
		this.listener = listener;
	}

	public interface SyncListener {
		public void onLoaded(List<Book> buyBooks, List<Book> diskBooks);

		public void onFailed(String errorMsg);
	}

}
