/*
 * Static helpers used across the app: toasts, date and duration arithmetic, file and folder
 * deletion, zip extraction into book folders, click throttling, device checks and user logout.
 * Logout ties several of these together: it clears login state, wipes user data on a background
 * thread through clearUserData, and returns to LeadMajorActivity. Both extraction methods use
 * isInsideDir to keep every entry under the output directory. Shared mutable state is
 * lastClickTime, used by isDoubleClick, and the offline_use_time preference, which the listeners
 * write when loadOfflineTime's request finishes.
 */
package com.obdera.chinaacc.ebook.app.util;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.obdera.analytics.UserStatistics;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.LeadMajorActivity;
import com.obdera.chinaacc.ebook.app.ui.ModelApplication;
import com.obdera.chinaacc.ebook.faq.db.UserFaqDao;
import com.obdera.chinaacc.ebook.faq.prefs.FaqPrefs;
import com.obdera.chinaacc.ebook.jpush.util.JPushStatusHelper;
import com.obdera.chinaacc.ebook.read.media.DesCipher;
import com.obdera.chinaacc.ebook.shelf.db.BookShelfDao;
import com.obdera.chinaacc.ebook.shelf.download.BookDownloadManager;
import com.obdera.chinaacc.ebook.shelf.model.Book;
import com.obdera.chinaacc.ebook.shopping.db.ShopCartDao;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.config.FramePreferences;
import com.obdera.frame.config.OfflineTimeRequest;
import com.obdera.frame.db.DatabaseHelper;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StorageUtils;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.widget.ToastUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 软件公共工具类
 */
public class AppUtils {

	/**
	 * Parses both strings as yyyy-MM-dd and returns whole days from early to late, truncated
	 * toward zero. If late is three days after early the result is 3, and reversed it is -3. A
	 * string that fails to parse gives 0, the same result as equal dates.
	 */
	public static long daysBetween(String early, String late) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date date1;
		long days = 0;
		try {
			date1 = sdf.parse(early);
			Date date2 = sdf.parse(late);
			// 24 * 3600 * 1000 is 86,400,000 ms, one day. It fits in an int, and the subtraction
			// is already done in long.
			days = (date2.getTime() - date1.getTime()) / (24 * 3600 * 1000);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return days;
	}

	/**
	 * Shows a CustomToast with the given icon and text resources. If building or showing it throws
	 * a RuntimeException, a plain long system Toast with the same text is shown instead.
	 */
	public static void showToast(Context context, int setIcon, int setText) {
		// 自定义提示图标
		CustomToast toast = CustomToast.showMessageResource(context, setText,
				0);
		try {
			toast.setIcon(setIcon);
			toast.setText(setText);
			toast.show();
		} catch (RuntimeException e) {
			Toast.makeText(context, setText, Toast.LENGTH_LONG).show();

		}
	}

	/**
	 * Time in ms of the latest isDoubleClick call, shared by every caller.
	 */
	public static long lastClickTime;

	@SuppressLint("ShowToast")
	public static void showToastText(Context context, int setIcon,
			String setText) {
		// 自定义提示图标
		CustomToast toast = CustomToast.showMessage(context, setText, 0);
		try {
			toast.setIcon(setIcon);
			toast.setText(setText);
			toast.show();
		} catch (RuntimeException e) {
			Toast.makeText(context, setText, Toast.LENGTH_LONG).show();

		}
	}

	/**
	 * Returns true only when the path named an existing regular file; the result of delete itself
	 * is not checked, and a directory gives false untouched.
	 */
	public static boolean deleteFile(String aPath) {
		File file = new File(aPath);
		boolean flag = false;
		if (file.isFile() && file.exists()) {
			file.delete();
			flag = true;
		}
		return flag;
	}

	public static String getRequestWithParams(String url,
			Map<String, String> params) {
		return new HttpFetcher().getRequestWithParams(url, params);
	}

	/**
	 * Returns the external storage root as a string, or null when the storage state is anything
	 * but mounted.
	 */
	public static String getExternalStoragePath() {
		String state = Environment.getExternalStorageState();
		File sdcardDir = null;
		sdcardDir = state.equals(Environment.MEDIA_MOUNTED) ? Environment
				.getExternalStorageDirectory() : null;
		return sdcardDir == null ? null : sdcardDir.toString();
	}

	// 删除下载的书籍文件
	public static void deleteBookFiles(Book book) {
		// Uses the purchased-book folder when getIsBuy is 1 and the trial folder otherwise, each
		// named by book id under the external storage root.
		String bookPath = "";
		if (1 == book.getIsBuy()) {
			// 如果已经购买 删除正式书籍
			bookPath = Environment.getExternalStorageDirectory().getPath()
					+ File.separator + AppConfig.getBookPath()
					+ File.separator + book.getBookId();
		} else {
			// 如果没有购买 删除测试书籍
			bookPath = Environment.getExternalStorageDirectory().getPath()
					+ File.separator + AppConfig.getTryPath() + File.separator
					+ book.getBookId();
		}
		try {
			if (!StringUtil.isEmpty(bookPath)) {
				// Contents go first because File.delete removes a directory only when it is empty.
				// The folder itself is deleted afterwards, and any exception is logged and
				// swallowed.
				deleteRecursively(bookPath);
				File f = new File(bookPath);
				f.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same two-step deletion as deleteBookFiles, for the folder named bookName under the
	 * purchased-book path.
	 */
	public static void deleteStorageDir(String bookName) {
		String storage_bookPath = Environment.getExternalStorageDirectory()
				.getPath()
				+ File.separator
				+ AppConfig.getBookPath()
				+ File.separator
				+ bookName;
		try {
			deleteRecursively(storage_bookPath);
			File f = new File(storage_bookPath);
			f.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes regular files directly inside path and recurses into each subdirectory, but does not
	 * delete path itself. Returns false when path does not exist. Returns true only if at least
	 * one subdirectory was met, so a folder holding only files reports false even after they are
	 * gone.
	 */
	public static boolean deleteRecursively(String path) {
		File file = new File(path);
		boolean isDeleted = false;
		if (!file.exists()) {
			return false;
		}
		if (file.isDirectory()) {
			String[] filePaths = file.list();
			for (int i = 0; i < filePaths.length; i++) {
				// Avoids a doubled separator when the caller passes a path that ends with one.
				if (path.endsWith(File.separator)) {
					file = new File(path + filePaths[i]);

				} else {
					file = new File(path + File.separator + filePaths[i]);

				}
				if (file.isFile()) {
					file.delete();

				}
				if (file.isDirectory()) {
					deleteRecursively(path + "/" + filePaths[i]);
					deleteStorageDir(path + "/" + filePaths[i]);
					isDeleted = true;
				}
			}
		}

		return isDeleted;
	}

	/**
	 * Extracts an archive whose html entries are encrypted, dropping the first path segment of
	 * each entry name. For example, entry root/text/a.html with outPathString /sd/book goes to
	 * /sd/book/text/a.html. A missing archive returns true, and any other open failure returns
	 * false. Each entry has its own try, so a bad entry is logged and skipped. The result is true
	 * if at least one entry was written or created.
	 */
	@SuppressWarnings("resource")
	public static boolean unzipEncrypted(String zipFileString,
			String outPathString, String encryptKey) throws Exception {
		Logger.debug("unZipFile", "startTime = " + DateUtils.currentDateTime());
		ZipFile zipFile;
		try {
			zipFile = new ZipFile(zipFileString);
		} catch (FileNotFoundException e) {
			Logger.debug("unZipFile", "解析zip文件异常 ex = FileNotFoundException");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			Logger.debug("unZipFile", "解析zip文件异常 ex = " + e.getMessage());
			return false;
		}
		Enumeration<?> entryEnum = zipFile.entries();
		boolean isSuccess = false;
		while (entryEnum.hasMoreElements()) {
			try {
				ZipEntry entry = (ZipEntry) entryEnum.nextElement();
				String zipEntryName = entry.getName();
				// A name with no slash after its first character makes indexOf return -1, and
				// substring then throws, so such a top-level entry falls to the catch below and is
				// skipped.
				String outPath = outPathString + zipEntryName.substring(
						zipEntryName.indexOf("/", 1), zipEntryName.length());
				// Entries whose canonical target leaves outPathString, for example through ..
				// segments, are skipped without counting as success.
				if (!isInsideDir(outPathString, outPath)) {
					Logger.debug("unZipFile", "skip entry " + zipEntryName);
					continue;
				}
				// 判断路径是否存在,不存在则创建文件路径
				if (entry.isDirectory()) {
					File file = new File(outPath);
					if (!file.exists()) {
						file.mkdirs();
					}
				} else {
					// 创建文件所在的目录
					String fileName = outPath.substring(0,
							outPath.lastIndexOf("/"));
					File fileDir = new File(fileName);
					if (!fileDir.exists()) {
						fileDir.mkdirs();
					}
					BufferedOutputStream out = new BufferedOutputStream(
							new FileOutputStream(outPath));
					InputStream input = zipFile.getInputStream(entry);
					// 解密
					if (zipEntryName.contains("html")) {
						InputStreamReader isr = new InputStreamReader(input);
						BufferedReader br = new BufferedReader(isr);
						StringBuffer sb = new StringBuffer();
						String lineString = null;
						while ((lineString = br.readLine()) != null) {
							sb.append(lineString);
						}
						String decoderString = null;
						try {
							decoderString = DesCipher.decryptDes(
									sb.toString(), encryptKey);
						} catch (Exception e) {
							Logger.debug("unZipFile", "解密异常 e1 = " + e.getMessage()
									+ " e.toString = " + e.toString());
							br.close();
							isr.close();
							// A decryption failure removes the file just opened for this entry and
							// moves on without marking success.
							deleteFile(outPath);
							continue;
						}
						decoderString = DesCipher.encryptDes(decoderString,
								AppConstants.appCode);
						sb.setLength(0);
						sb.append(decoderString);
						out.write(sb.toString().getBytes());
						out.flush();
						br.close();
						isr.close();
					} else {
						// All other entries are copied byte for byte in 1 KB chunks.
						BufferedInputStream bis = new BufferedInputStream(
								input);
						int c;
						byte[] buff = new byte[1024];
						while ((c = bis.read(buff)) != -1) {
							out.write(buff, 0, c);
							out.flush();
						}
						bis.close();
					}
					out.close();
				}
				isSuccess = true;
			} catch (Exception e) {
				Logger.debug("unZipFile", e.getMessage() + " e.toString = "
						+ e.toString());
			}
		}
		zipFile.close();
		Logger.debug("unZipFile", "endTime = " + DateUtils.currentDateTime());
		return isSuccess;
	}

	/**
	 * 解压不加密的文件
	 * 
	 * @param zipFileString
	 * @param outPathString
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("resource")
	public static boolean unzipPlain(String zipFileString, String outPathString)
			throws Exception {
		// Same flow as unzipEncrypted without decryption, but the full entry name is kept and
		// placed under a video folder. For example, entry a/b.dat with outPathString /sd/x goes to
		// /sd/x/video/a/b.dat.
		Logger.debug("unZipNoEncryptFile",
				"startTime = " + DateUtils.currentDateTime());
		ZipFile zipFile;
		try {
			zipFile = new ZipFile(zipFileString);
		} catch (FileNotFoundException e) {
			Logger.debug("unZipNoEncryptFile", "解析zip文件异常 ex = FileNotFoundException");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			Logger.debug("unZipNoEncryptFile", "解析zip文件异常 ex = " + e.getMessage());
			return false;
		}
		Enumeration<?> entryEnum = zipFile.entries();
		boolean isSuccess = false;
		while (entryEnum.hasMoreElements()) {
			try {
				ZipEntry entry = (ZipEntry) entryEnum.nextElement();
				String zipEntryName = "/video/" + entry.getName();
				String outPath = outPathString + zipEntryName;
				// The same containment check as in unzipEncrypted applies to the video path.
				if (!isInsideDir(outPathString, outPath)) {
					Logger.debug("unZipNoEncryptFile", "skip entry " + entry.getName());
					continue;
				}
				// 判断路径是否存在,不存在则创建文件路径
				if (entry.isDirectory()) {
					File file = new File(outPath);
					if (!file.exists()) {
						file.mkdirs();
					}
				} else {
					// 创建文件所在的目录
					String fileName = outPath.substring(0,
							outPath.lastIndexOf("/"));
					File fileDir = new File(fileName);
					if (!fileDir.exists()) {
						fileDir.mkdirs();
					}
					BufferedOutputStream out = new BufferedOutputStream(
							new FileOutputStream(outPath));
					InputStream input = zipFile.getInputStream(entry);
					BufferedInputStream bis = new BufferedInputStream(input);
					int c;
					byte[] buff = new byte[1024];
					while ((c = bis.read(buff)) != -1) {
						out.write(buff, 0, c);
						out.flush();
					}
					bis.close();
					out.close();
				}
				isSuccess = true;
			} catch (Exception e) {
				Logger.debug("unZipNoEncryptFile", e.getMessage() + " e.toString = "
						+ e.toString());
			}
		}
		zipFile.close();
		Logger.debug("unZipNoEncryptFile", "endTime = " + DateUtils.currentDateTime());
		return isSuccess;
	}

	private static boolean isInsideDir(String baseDir, String path)
			throws IOException {
		// Canonical forms resolve . and .. segments, so a path counts as inside only if it equals
		// baseDir or lies beneath it. The trailing separator in the prefix stops a sibling such as
		// /data/bookx from matching base /data/book.
		String base = new File(baseDir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base
				+ File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	/**
	 * 防止用户快速点击
	 * 
	 * @return boolean
	 */
	public static boolean isDoubleClick() {

		// Returns true when this call comes less than 600 ms after the previous one. lastClickTime
		// is updated on every call, so a run of taps each under 600 ms apart keeps returning true.
		// The first call compares against 0 and returns false.
		boolean flag = false;
		long thisClickTime = System.currentTimeMillis();
		if (thisClickTime - lastClickTime < 600) {
			lastClickTime = thisClickTime;
			flag = true;
		} else {
			lastClickTime = thisClickTime;
			flag = false;
		}
		return flag;

	}

	// 判断字符串长度是否合法
	public static boolean isValidLength(Context mContext, String nickNameStr) {
		// Delegates to StorageUtils.checkLength with a limit of 50.
		if (StorageUtils.checkLength(nickNameStr, 50)) {
			return true;
		}
		return false;
	}

	// 判断网络是否可用
	public static boolean isNetworkAvailable(Context baseContext) {
		boolean flag = true;
		// When not connected, the no_internet toast is already shown, so a false result has been
		// reported to the user.
		boolean isAvail = NetworkUtil.isConnected(baseContext);
		if (!isAvail) {
			flag = false;
			ToastUtil.showToast(baseContext, R.string.no_internet);
		}
		return flag;
	}

	/**
	 * 动态广播,在上下文context结束后静默取消注册
	 * 
	 * @param context
	 *            上下文
	 * @param receiver
	 *            广播类
	 */
	public static void unregisterQuietly(Context context,
			BroadcastReceiver receiver) {
		try {
			// Android throws IllegalArgumentException for a receiver that is not registered, so
			// calling this twice, or for a never-registered receiver, does nothing.
			context.unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			// 静默
		}
	}

	/**
	 * 判断SIM卡是否可用
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isSimReady(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Any state other than SIM_STATE_READY, such as absent or locked, gives false, as does
			// any exception while reaching the service.
			int simState = tm.getSimState();
			if (simState == TelephonyManager.SIM_STATE_READY) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 将资源转换为Bitmap对象
	 * 
	 * @param context
	 *            活动环境
	 * @param resourceId
	 *            Bitmap资源ID
	 * @return Bitmap对象
	 */
	public static Bitmap loadBitmapResource(Context context, int resourceId) {
		Resources res = context.getResources();
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 stores two bytes per pixel and has no alpha, halving memory against ARGB_8888
		// but losing transparency.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap inputBitmap = BitmapFactory
				.decodeResource(res, resourceId, opt);
		return inputBitmap;
	}

	/**
	 * 模拟用户，测试用
	 * 
	 * @return boolean
	 */
	public static boolean insertTempUser() {
		// Inserts a fixed row with id 1024 and placeholder name and password, returning whatever
		// execSql reports.
		StringBuilder insertSb = new StringBuilder(
				"insert into USER(_id,UserName,UserPsw) ").append(" values (?,?,?)");
		boolean isSuccess = false;
		String[] paramsInsert = new String[3];

		paramsInsert[0] = "1024";
		paramsInsert[1] = "tempName";
		paramsInsert[2] = "tempPassword";
		isSuccess = DatabaseHelper.getInstance().execSql(insertSb.toString(), paramsInsert);
		return isSuccess;
	}

	/**
	 * 用户登出清理缓存数据
	 * 
	 * @param context
	 */
	public static void logout(final Context context) {
		// 停止watchDog
		ModelApplication.getInstance().getWatchDog().stop();
		Logger.debug("WatchDog", "kill watchDog 退出登录");

		// Login flags are reset on the calling thread before any cleanup starts.
		PageExtra.setLoggedIn(false);
		PageExtra.setUserId("");

		UserStatistics.stop();
		// 通知清除文件下载任务
		Intent cleanFile = new Intent();
		cleanFile.setAction("cleanFileDownloader");
		context.sendBroadcast(cleanFile);
		// clearUserData runs on its own thread and is not awaited, so the navigation below can
		// happen while downloads are pausing and tables are still being cleared.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 删除本地有关用户的数据
				clearUserData(context);
			}
		}).start();
		// 设置jpush登录状态
		JPushStatusHelper.broadcastLoginState(context, false);
		((ModelApplication) ModelApplication.getInstance()).getSessionManager().clear();
		// 退至登录界面或者主界面
		Intent it = new Intent();
		it.setClass(context, LeadMajorActivity.class);
		// NEW_TASK lets a non-activity context start the activity, CLEAR_TOP removes activities
		// above an existing LeadMajorActivity, and NO_ANIMATION suppresses the transition.
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NO_ANIMATION);
		context.startActivity(it);
	}

	/**
	 * Pauses all book downloads first. It then removes the cached user image, FAQ preferences and
	 * rows, the bookshelf, the exam ebook id and the shopping cart. Called only from logout's
	 * background thread.
	 */
	private static void clearUserData(Context context) {
		// 停止下载任务
		BookDownloadManager.getInstance(context).pauseAll();

		// 清除缓存中的图片
		String imageUrl = AppPreferences.getInstance().getImageUrl(PageExtra.getUserId());
		if (!TextUtils.isEmpty(imageUrl)) {
			BitmapManager.getInstance().deleteBitmap(imageUrl, context);
		}
		// 清除问答设置
		FaqPrefs.clearAll(context.getApplicationContext());
		new UserFaqDao().deleteAll();

		// 清除书籍
		BookShelfDao bookDao = new BookShelfDao(context);
		bookDao.clearShelf();

		// 正在考试的电子书为null
		AppPreferences.getInstance().setExamEbookId("");
		AppPreferences.getInstance().setExamEbookId("");
		// 清空购物车
		ShopCartDao shopDao = new ShopCartDao(context);
		shopDao.clearCart();

	}

	/**
	 * 加载离线使用时间
	 * 
	 * @param context
	 */
	public static void loadOfflineTime(Context context) {
		// Queues an OfflineTimeRequest on the application's Volley queue; the two listeners below
		// decide what ends up under offline_use_time.
		OfflineTimeRequest request = new OfflineTimeRequest(context,
				offlineErrorListener, offlineResponseListener);
		Logger.debug("getOffTime", request.getUrl());
		BaseApplication.getInstance().addToRequestQueue(request);
	}

	/**
	 * 离线使用时间请求的回调,失败时写入默认值
	 */
	private static ErrorListener offlineErrorListener = new ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError arg0) {
			// 4 * 60 * 24 is 5760, the same default the success listener writes when the reply is
			// unusable.
			long t = (long) 4 * 60 * 24;
			FramePreferences.getInstance().putLong("offline_use_time", t);
			Logger.info("getOffTime", "get offlineTime fail: "
					+ arg0.getMessage());
		}
	};
	private static Listener<ContentValues> offlineResponseListener = new Listener<ContentValues>() {
		@Override
		public void onResponse(ContentValues obj) {
			try {
				if (obj != null) {
					// A reply counts only when code is "1" and result is a non-empty numeric
					// string. A null reply, another code, an empty or non-numeric result, or a
					// non-String value all fall back to 5760.
					String falg = (String) obj.get("code");
					if ("1".equals(falg)) {
						String t = (String) obj.get("result");
						if (StringUtil.isNotEmpty(t)) {
							long millisecond = Long.valueOf(t);
							Logger.info("getOffTime",
									"get offlineTime success,write value:"
											+ millisecond);
							FramePreferences.getInstance()
									.putLong("offline_use_time", millisecond);
						} else {
							Logger.error("getOffTime",
									"get offlineTime fail,write default value:5760");
							FramePreferences.getInstance().putLong("offline_use_time", 5760L);
						}
					} else {
						Logger.error("getOffTime",
								"get offlineTime fail,write default value:5760");
						FramePreferences.getInstance().putLong("offline_use_time", 5760L);
					}
				} else {
					Logger.error("getOffTime",
							"get offlineTime fail,write default value:5760");
					FramePreferences.getInstance().putLong("offline_use_time", 5760L);
				}
			} catch (Exception e) {
				FramePreferences.getInstance().putLong("offline_use_time", 5760L);
				Logger.error("getOffTime",
						"get offlineTime fail,write default value:5760");
			}
		}
	};

	/**
	 * 秒数转成时分秒格式
	 * 
	 * @param mSecond
	 * @return String
	 */
	public static String formatDuration(long mSecond) {
		// Takes seconds, scales them to ms and splits them into days, hours, minutes and seconds.
		// Only hours, minutes and seconds are printed, two digits each, and the hour part is left
		// out when zero: 3725 gives 01:02:05 and 125 gives 02:05. Days are not folded into the
		// hours, so 90000 seconds, one day and one hour, gives 01:00:00.
		long second = mSecond * 1000;
		StringBuffer sb = new StringBuffer();
		long day = second / (1000 * 60 * 60 * 24);
		long hour = (second - day * (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
		long minute = (second - day * (1000 * 60 * 60 * 24) - hour
				* (1000 * 60 * 60))
				/ (1000 * 60);
		long sec = (second - day * (1000 * 60 * 60 * 24) - hour
				* (1000 * 60 * 60) - minute * (1000 * 60)) / 1000;
		long sss = (second - day * (1000 * 60 * 60 * 24) - hour
				* (1000 * 60 * 60) - minute * (1000 * 60) - sec * 1000);

		String daystr = day < 10 ? "0" + day : "" + day;
		String hourstr = hour < 10 ? "0" + hour : "" + hour;
		String minutestr = minute < 10 ? "0" + minute : "" + minute;
		String secstr = sec < 10 ? "0" + sec : "" + sec;
		String sssstr = sss < 10 ? "0" + sss : "" + sss;
		if (sss < 100) {
			sssstr = "0" + sssstr;

		} else {
			sssstr = "" + sssstr;
		}
		if ("00".equals(hourstr)) {
			sb.append(minutestr).append(":").append(secstr);
		}else{
			sb.append(hourstr).append(":").append(minutestr)
			.append(":").append(secstr);
		}
		return sb.toString();

	}
}
