/*
 * Fetches encrypted chapter HTML for one book directory and saves each chapter, re-encrypted, on
 * disk. downloadChapters puts one Volley request per BookItem on a private blocking queue. Once
 * run is started, it forwards each request to the application's shared Volley queue while the
 * network is up. Responses are decrypted with the constructor key, re-encrypted with
 * AppConstants.appCode and written under buyBookDir/dirName/htm. Each outcome goes to the
 * ResultListener, which must be set first, as state "1" for success, "0" for failure or "-1" for
 * no network.
 */
package com.obdera.chinaacc.ebook.shelf.db;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.read.media.DesCipher;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.shelf.model.BookItem;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ChapterDownloader extends Thread {
	/**
	 * Set before the interrupt so that run can tell a cancel from a stray interrupt; volatile
	 * because cancel is called from other threads.
	 */
	private volatile boolean cancelled;
	private String dirName;
	private String key;
	private ResultListener listener;
	/**
	 * Counts queued chapter requests whose file is not yet saved; the response callback reports
	 * completion when it falls back to zero.
	 */
	private int pendingCount = 0;
	private final BlockingQueue<Request<?>> requestQueue;

	public ChapterDownloader(String dirName, String key) {
		this.dirName = dirName;
		this.key = key;
		pendingCount = 0;
		cancelled = false;
		requestQueue = new LinkedBlockingQueue<Request<?>>();
	}

	public void cancel() {
		try {
			this.cancelled = true;
			this.interrupt();
		} catch (Exception e) {
			if (!cancelled) {
				e.printStackTrace();
			}
		}
	}

	public void run() {
		android.os.Process.setThreadPriority(10);
		while (true) {
			Request<?> request = null;
			try {
				request = this.requestQueue.take();
			} catch (InterruptedException e) {
				// An interrupt ends the loop only after cancel has set the flag; otherwise the
				// loop goes on.
				if (this.cancelled)
					return;
			}
			try {
				if (NetworkUtil.isNetworkAvailable(BaseApplication.appContext)) {
					BaseApplication.getInstance().addToRequestQueue(request);
				} else {
					listener.onResult("-1", "无网络连接", dirName);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 设置请求结果返回
	 * 
	 * @param listener
	 */
	public void setListener(ResultListener listener) {
		this.listener = listener;
	}

	/**
	 * 请求数据
	 * 
	 * @param books
	 */
	public void downloadChapters(List<BookItem> books) {
		if (requestQueue == null || books == null || books.isEmpty()) {
			return;
		}
		for (final BookItem item : books) {
			final String url = item.getUpdateTime();
			final String chapterName = item.getPublishDate();

			// A book without a URL or chapter name reports failure and cancels the thread, but the
			// loop still queues the remaining books.
			if (StringUtil.isEmpty(url) || StringUtil.isEmpty(chapterName)) {
				listener.onResult("0", "数据获取失败", dirName);
				cancel();
				continue;
			}

			// 利用volley 发起网络请求获取数据
			pendingCount++;
			requestQueue.add(new StringRequest(url,
					new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							try {
								// 取得章节html，解密后重新加密保存到本地
								String ecHtml = DesCipher.decryptDes(
										response.toString(), key);

								String cdelEcHtml = DesCipher.encryptDes(
										ecHtml, AppConstants.appCode);
								String savePath = ReadActivity.buyBookDir + "/"
										+ dirName + "/" + "htm/"
										+ chapterName + ".html";

								// 写入文件内
								File htmDir = new File(ReadActivity.buyBookDir
										+ "/" + dirName + "/" + "htm");
								File path = new File(savePath);
								// Canonical paths resolve "..", so a chapter name such as "../x"
								// resolves outside htm and is rejected before anything is written.
								if (!isInsideDir(htmDir, path)) {
									throw new IOException("Invalid chapter name: "
											+ chapterName);
								}
								FileWriter fw = new FileWriter(path);
								if (path.exists() && path.isFile()) {
									fw.write("");
									Logger.debug("dmh", "文件存在:" + chapterName);
								} else {
									path.createNewFile();
									Logger.debug("dmh", "文件不存在:" + chapterName);
								}
								fw.write(cdelEcHtml, 0, cdelEcHtml.length());
								fw.flush();
								fw.close();
								pendingCount--;
							} catch (Exception e) {
								e.printStackTrace();
								listener.onResult("0", "数据获取异常", dirName);
							}

							// 接受完数据，判断所有数据是否下载完
							if (pendingCount == 0) {
								listener.onResult("1", "数据获取成功", dirName);
								cancel();
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							Logger.debug("dmh", error.toString());
							listener.onResult("0", "数据获取失败", dirName);
							cancel();
						}
					}));
		}
	}

	private static boolean isInsideDir(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The trailing separator keeps a sibling such as htm2 from passing as inside htm; the
		// directory itself also fails the test.
		return filePath.startsWith(dirPath + File.separator);
	}

	public interface ResultListener {
		public void onResult(String state, String result, String dirName);
	}
}
