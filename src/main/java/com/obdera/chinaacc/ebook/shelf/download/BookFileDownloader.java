/*
 * Downloads one book's zip on top of BaseFileDownloader and reports through a Handler with these
 * codes: 5 progress, 6 download complete, 8 unpacked, 7 unpack failed and -1 stalled or no key,
 * each carrying the book id. For books other than child books, onStart requests a decryption key
 * through Volley and, after a Volley error, through a blocking request on its own thread; each
 * outcome releases keyLatch. Once the download is complete, onProgress waits on the latch and
 * unpacks with the key, or without one for child books. The stopped flag ends reporting and keeps
 * a book from being unpacked twice.
 */
package com.obdera.chinaacc.ebook.shelf.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.shopping.model.DownLoadBook;
import com.obdera.chinaacc.ebook.shopping.request2.TextRequest;
import com.obdera.download.base.BaseFileDownloader;
import com.obdera.download.down.DownloadConfig;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.FileUtil;
import com.obdera.frame.util.StringUtil;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * 下载电子书zip文件，获取密钥并解压，通过Handler更新ui
 */
public class BookFileDownloader extends BaseFileDownloader {

	/**
	 * Receives every status message; checking it for a pending message 5 throttles progress
	 * reports.
	 */
	private Handler handler;
	private String bookId;
	private Map<String, Object> statusParams = null;

	private BookDao bookDao;

	/**
	 * STATE_SCREEN_CHILD selects the child path: no key request and a plain unzip.
	 */
	private String bookType = DownLoadBook.STATE_NONE;// 用来标识普通图书与子图书
	/**
	 * Set on a network callback thread; reading it only after keyLatch.await makes that write
	 * visible to the download thread.
	 */
	private String bookKey;
	/**
	 * Count 1, released by the first key outcome, success or failure.
	 */
	private final CountDownLatch keyLatch = new CountDownLatch(1);
	private boolean importSuccess = false;

	private int stalledCount = 0;// 统计百分比未变化的次数

	private int pendingCount = 0;
	/**
	 * Last byte count seen; growth past it resets stalledCount.
	 */
	private int lastDownloadSize = 0;

	/**
	 * Builds an ordinary book's downloader; bookType stays STATE_NONE, so a key will be fetched.
	 */
	public BookFileDownloader(String bookId, String ipUrl, String savePath, String saveName, int threadCount,
			Handler handler, Context context, String m3u8, BookDao bookDao) throws Exception {
		super();
		this.context = context;
		this.handler = handler;
		this.bookId = bookId;
		this.ipUrl = ipUrl;
		this.saveDir = savePath;
		this.fileName = saveName;
		this.threadCount = threadCount;
		this.config = new DownloadConfig(null, null, new DownloadConfig.TaskInfo(bookId, saveName));
		this.bookDao = bookDao;

	}

	// 子电子书的下载
	public BookFileDownloader(String bookId, String ipUrl, String savePath, String saveName, int threadCount,
			Handler handler, Context context, String m3u8, BookDao bookDao, String bookType) throws Exception {
		super();
		this.context = context;
		this.handler = handler;
		this.bookId = bookId;
		this.ipUrl = ipUrl;
		this.saveDir = savePath;
		this.fileName = saveName;
		this.threadCount = threadCount;
		this.config = new DownloadConfig(null, null, new DownloadConfig.TaskInfo(bookId, saveName));
		this.bookType = bookType;
		this.bookDao = bookDao;

	}

	public String getBookId() {
		return bookId;
	}

	/**
	 * 获取线程运行状态。
	 */
	public boolean isDownloading() {
		return downloading;
	}

	public void setDownloading(boolean downloading) {
		this.downloading = downloading;
	}

	@Override
	public void onStart() {
		try {
			// 获取bookKey
			if (!DownLoadBook.STATE_SCREEN_CHILD.equals(bookType)) {
				// The key arrives later through a callback that sets bookKey. onProgress waits
				// for that answer before extracting.
				fetchBookKey(bookId);
			}

			// Writes state 2 and the file size, matched on ipUrl as the stored download url.
			bookDao.markDownloading(this.bookId, fileSize, this.ipUrl);
			// The first report goes out only when no earlier progress message is still waiting in
			// the handler.
			if (!this.handler.hasMessages(5)) {
				// 百分比转换状态码
				statusParams = new HashMap<String, Object>();
				statusParams.put("downloadSize", downloaded);
				statusParams.put("size", getFileSize());
				statusParams.put("percent", percent);
				statusParams.put("bookType", bookType);
				sendStatus(statusParams, 5);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onProgress() throws Exception {
		// 控制下载情况
		if (this.downloaded > lastDownloadSize) {
			stalledCount = 0;
			lastDownloadSize = downloaded;
		}

		if (!stopped) {
			// Calls skipped because a message 5 is pending neither report nor count toward a
			// stall.
			if (!this.handler.hasMessages(5) && percent <= 100) {
				// 百分比转换状态码
				stalledCount++;
				statusParams = new HashMap<String, Object>();
				// 如果百分比在50次回调内没有变化过，则下载失败。
				if (stalledCount > 50) {
					Logger.e("doBusinessAndUpdatePercent", "// 百分比在50秒内未变化，则下载失败");
					sendStatus(statusParams, -1);
					downloading = false;
					setStopped(true);
				} else {
					statusParams.put("downloadSize", downloaded);
					statusParams.put("size", getFileSize());
					statusParams.put("percent", percent);
					statusParams.put("bookType", bookType);
					sendStatus(statusParams, 5);
					Logger.d("BookFileDownLoader", "percent :" + percent + "type :" + bookType);
					Logger.d("BookFileDownLoader", "downloadSize :" + downloaded + "type :" + bookType);
				}
			}
		} else {
			// Once stopped, callbacks only clear downloading and send nothing.
			downloading = false;
		}

		// 如果下载完成，则解压缩
		if (downloaded >= getFileSize() && !stopped) {
			String BookName = AppUtils.getExternalStoragePath() + File.separator + AppConfig.getBookPath()
					+ File.separator + bookId;
			String zipName = saveDir + File.separator + fileName;
			statusParams = new HashMap<String, Object>();
			statusParams.put("downloadSize", downloaded);
			statusParams.put("size", getFileSize());
			statusParams.put("bookType", bookType);
			sendStatus(statusParams, 6);
			if (DownLoadBook.STATE_SCREEN_CHILD.equals(bookType)) {
				extractBook(BookName, zipName, null);
			} else {
				// Blocks this download thread until a key outcome arrives; a null key means the
				// fetcher already sent -1, so the method stops without unpacking.
				keyLatch.await();
				if (bookKey == null) {
					downloading = false;
					setStopped(true);
					return;
				}
				extractBook(BookName, zipName, bookKey);
			}
		}
	}

	/**
	 * The base class's own calls to closeDb do nothing here; only stopDownload runs the base
	 * behaviour.
	 */
	@Override
	public void closeDb() {
	}

	public void stopDownload() {
		super.closeDb();
	}

	/**
	 * 解压电子书
	 * 
	 * @param BookName
	 *            解压后的电子书名
	 * @param zipName
	 *            下载的电子书的zip文件
	 **/
	private void extractBook(final String BookName, final String zipName, final String bookKey) {
		// A null key means plain unzip. Either outcome stops the downloader. On success the zip is
		// deleted and 8 is sent. On failure 7 is sent and the zip is kept; a download cancelled
		// meanwhile drops the book's folder and zip. No exception leaves this method.
		Logger.i("main", "下载zip文件路径:" + zipName + ", 解压文件到:" + BookName);

		try {
			if (bookKey != null) {
				importSuccess = AppUtils.unzipEncrypted(zipName, BookName, bookKey);
				Logger.d("BookFileDownLoader", "key ----------解压完成-------" + " percent :" + percent + " type :"
						+ bookType);
			} else {
				importSuccess = AppUtils.unzipPlain(zipName, BookName);
				Logger.d("BookFileDownLoader", "notkey ----------解压完成-------" + " percent :" + percent
						+ " type :" + bookType);
			}

			Logger.i("main", "----------解压完成-------isImportSuccess:::" + importSuccess);
			if (importSuccess && !stopped) {
				// 删除压缩文件
				AppUtils.deleteFile(zipName);
				statusParams = new HashMap<String, Object>();
				statusParams.put("bookType", bookType);
				sendStatus(statusParams, 8);
				setStopped(true);
			} else { // failed at extract book
				if (stopped) { // cancelled while unpacking: the book's files go, nothing is reported
					FileUtil.delete(BookName);
					AppUtils.deleteFile(zipName);
					return;
				}
				statusParams = new HashMap<String, Object>();
				statusParams.put("bookType", bookType);
				sendStatus(statusParams, 7);
				setStopped(true);
				throw new Exception("file import fail");
			}

		} catch (Exception e) {
			e.printStackTrace();
			Logger.e("hasRecordExtracting", "ex = " + e.getMessage());
		}

	}

	/**
	 * 发送状态消息
	 */
	private void sendStatus(Map<String, Object> param, int type) {
		// Nothing is sent for a null map. The book id is added to the caller's map, so every
		// message names its book.
		if (param != null) {
			Message msg = Message.obtain();
			msg.what = type;
			param.put("bookid", bookId);
			msg.obj = param;
			handler.sendMessage(msg);
		}
	}

	/**
	 * 获取bookkey
	 */
	private void fetchBookKey(final String bookId) {
		// The pkey is the hash of book id, current time and personal key, sent along with that
		// same time; the answer arrives in the Volley callback, not in this call.
		String nowTime = DateUtils.formatDateTime(new Date());
		String pkey = HashUtil.hash(bookId + nowTime + AppConfig.getPersonalKey());
		Map<String, String> params = new HashMap<String, String>();
		params.put("pkey", pkey);
		params.put("time", nowTime);
		params.put("ebookid", bookId);
		params.put("uid", PageExtra.getUserId());
		final String url = StringUtil.buildUrl(AppConfig.getMemberApi() + AppConstants.bookKeyApi, params);

		BaseApplication.getInstance().getRequestQueue().add(new TextRequest(url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Logger.e("BookKeyRequest", "BookKeyRequest KEY res received");
				if (StringUtil.isNotEmpty(response) && response.contains("code")) {
					try {
						JSONObject json = new JSONObject(response);
						String code = json.getString("code");
						if ("1".equals(code)) {
							String str = json.getString("key");
							if (str != null && !"".equals(str)) {
								// The key used for unpacking is the first four plus the last four
								// characters: "abcdefghij" gives "abcdghij". A key shorter than
								// four characters throws, and the failure branch below runs.
								String keyPre = str.substring(0, 4);
								String keyEnd = str.substring(str.length() - 4, str.length());
								bookKey = keyPre + keyEnd;
								keyLatch.countDown();
								return;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// 获取bookKey失败
				statusParams = new HashMap<String, Object>();
				sendStatus(statusParams, -1);
				keyLatch.countDown();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				try {
					if (volleyError != null) {
						Logger.e("BookKeyRequest", volleyError.getMessage() + " --- "
								+ volleyError.getClass().toString());
					}
				} catch (Exception e) {
					Logger.e("BookKeyRequest", "ex = " + e.getMessage());
				}

				Logger.i("BookDownloadService", BookFileDownloader.this.bookId + " -----获取密钥--失败!!!");
				Logger.e("BookKeyRequest", "BookKeyRequest onErrorResponse 通过volley失败 再次尝试通过httpurlconn 获取");
				// A transport error does not fail the book yet; the fallback makes one more
				// request.
				fetchBookKeyByHttp(bookId);
			}
		}));
	}

	private void fetchBookKeyByHttp(String bookId) {
		String nowTime = DateUtils.formatDateTime(new Date());
		String pkey = HashUtil.hash(bookId + nowTime + AppConfig.getPersonalKey());
		Map<String, String> params = new HashMap<String, String>();
		params.put("pkey", pkey);
		params.put("time", nowTime);
		params.put("ebookid", bookId);
		params.put("uid", PageExtra.getUserId());
		final String url = StringUtil.buildUrl(AppConfig.getMemberApi() + AppConstants.bookKeyApi, params);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					RequestFuture<String> future = RequestFuture.newFuture();
					BaseApplication.getInstance().getRequestQueue().add(new StringRequest(url, future, future));
					// Blocks until Volley answers, which is why this runs on a new thread of its
					// own.
					String content = future.get();
					Logger.e("startBookKeyFromHttp", "startBookKeyFromHttp response received");
					if (StringUtil.isNotEmpty(content) && content.contains("code")) {
						JSONObject json = new JSONObject(content);
						String code = json.getString("code");
						if ("1".equals(code)) {
							String str = json.getString("key");
							if (str != null && !"".equals(str)) {
								String keyPre = str.substring(0, 4);
								String keyEnd = str.substring(str.length() - 4, str.length());
								bookKey = keyPre + keyEnd;
								keyLatch.countDown();
								return;
							}
						}
					}
				} catch (Exception e) {
					Logger.e("startBookKeyFromHttp", "startBookKeyFromHttp ex = " + e.toString());
				}
				// 获取bookKey失败
				statusParams = new HashMap<String, Object>();
				// Same failure handling as the Volley path: -1, then the latch released with
				// bookKey null.
				sendStatus(statusParams, -1);
				keyLatch.countDown();
			}
		}).start();

	}

	/**
	 * 清空数据库中该本电子书下载记录
	 * */
	public void clearDatabaseData() {
		// db is inherited; with none open nothing is cleared.
		if (db != null) {
			Logger.d("main", "fileService::清除数据库数据");
			db.clear();
		}

	}

}
