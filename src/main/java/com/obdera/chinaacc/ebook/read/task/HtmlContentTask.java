/*
 * A background thread that always re-downloads one chapter's HTML and reports the result through a
 * Handler. run locks the ChapterContent, deletes any cached copy and calls fetchContent. That
 * method requests the chapter from the member API, writes it to the book folder and calls
 * FileUtil2.downloadFile for each referenced image before returning. Only then does run send
 * message 430 with the content, or 431 when there is no file name or no content.
 */
package com.obdera.chinaacc.ebook.read.task;

import android.os.Handler;
import android.os.Message;

import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.read.data.ChapterContent;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.FileUtil2;
import com.obdera.frame.util.StringUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class HtmlContentTask extends Thread {
	/**
	 * Receives one message per run that has a file name or fetches content: 430 with obj set to
	 * the content, or 431 with no object.
	 */
	private Handler handler;
	private String fileName;
	private boolean useExternalStorage;
	/**
	 * Also serves as the lock in run, shared with HtmlContentLoader when both work on the same
	 * page object.
	 */
	private ChapterContent page;
	private String pageUrl;

	public HtmlContentTask(Handler handler, boolean useExternalStorage,
			ChapterContent page) {
		this.handler = handler;
		this.useExternalStorage = useExternalStorage;
		this.page = page;

		// 解析出文件名
		if (page != null && page.contentPath != null) {
			pageUrl = page.contentPath;
			String[] arr = pageUrl.split("/");
			if (arr != null && arr.length > 0) {
				fileName = arr[arr.length - 1];
			}
		}
	}

	public void run() {
		synchronized (page) {
			// With no file name the target path cannot be built, so 431 is sent without any
			// network request.
			if (!StringUtil.isNotEmpty(fileName)) {
					handler.sendEmptyMessage(431);
			} else {
				// 判断本地有没有缓存，如果有缓存，则删除本地的文件，并从网上获取文件流
				File file = new File((useExternalStorage ? ReadActivity.buyBookDir
						: ReadActivity.freeBookDir)
						+ "/"
						+ ReadActivity.bookId
						+ "/htm/" + fileName);
				if (file != null && file.exists()) {
					// Deleting first forces the download, because fetchContent writes only when
					// the file is absent.
					file.delete();
				}
				String html = fetchContent();
				if (StringUtil.isNotEmpty(html)) {
					Logger.debug("GetHtmlContentTask", "run--- getFileContent Success");
					Message msg = handler.obtainMessage();
					msg.what = 430;
					// This is the content as received from the server, encrypted for purchased
					// books as the copy written to disk.
					msg.obj = html;
					handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(431);
				}
				super.run();
			}
		}
	}

	/**
	 * 网络获取页面内容
	 */
	private String fetchContent() {
		Map<String, String> param = new HashMap<String, String>();
		String uid = PageExtra.getUserId();
		String time = DateUtils.formatDateTime(new Date());
		// When baseUrl equals the page's bookId, an empty sectionID is both sent and hashed.
		String bid = page.bookId;
		if (page.baseUrl.equals(page.bookId))
			bid = "";

		// The hash input is uid, book id, chapter id, section id, time and personal key in that
		// order, with the same time sent as its own parameter.
		param.put("pkey", HashUtil.hashText(uid + ReadActivity.bookId + page.baseUrl + bid + time
				+ AppConfig.getPersonalKey()));
		param.put("uid", uid);
		param.put("time", time);
		param.put("ebookID", ReadActivity.bookId);
		param.put("chapterID", page.baseUrl);
		param.put("sectionID", bid);

		String getContent = AppUtils.getRequestWithParams(
				AppConfig.getMemberApi() + AppConstants.HTML_CONTENT_PATH,
				param);

		String content = null;
		if (StringUtil.isNotEmpty(getContent)) {

			try {
				JSONObject ob = new JSONObject(getContent);
				String code = ob.getString("code");
				// Only code "1" yields content; any other code or a parse error leaves content
				// null, which run reports as 431.
				if ("1".equals(code)) {
					content = ob.getString("fileContext");
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.debug("getFileContent", "ex = " + e.getMessage());
			}
		}

		// --------------获取内容 end
		// 写入文件。。。如果有必要的话
		if (StringUtil.isNotEmpty(content)) {
			File file = new File((useExternalStorage ? ReadActivity.buyBookDir
					: ReadActivity.freeBookDir)
					+ "/"
					+ ReadActivity.bookId
					+ "/htm/" + fileName);
			try {
				// Because run deleted the cached file, this normally writes. Purchased content is
				// kept encrypted as received; DisplayUtil.readHtml decrypts it.
				if (!file.exists()) {
					new File((useExternalStorage ? ReadActivity.buyBookDir
							: ReadActivity.freeBookDir)
							+ "/"
							+ ReadActivity.bookId
							+ "/htm").mkdirs();// 先生成文件夹
					file.createNewFile();
					OutputStream out = new BufferedOutputStream(
							new FileOutputStream(file));
					out.write(content.getBytes());
					out.flush();
					out.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// --------------------------- 创建Images文件夹，下载图片
		File imgDir = new File(
				(useExternalStorage ? ReadActivity.buyBookDir
						: ReadActivity.freeBookDir)
						+ "/"
						+ ReadActivity.bookId
						+ "/Images");
		if (!imgDir.exists())
			imgDir.mkdirs();

		// 遍历其中所有图片
		if (StringUtil.isNotEmpty(content)) {
			Pattern p = Pattern.compile("(<[I|i][M|m][g|G][^>]*>)"); // 匹配所有图片,不分大小写
			// Purchased content is decrypted only for scanning; a decryption failure gives an
			// empty string and no image downloads.
			Matcher m = p.matcher(HtmlContentLoader.plainText(content, useExternalStorage));
			while (m.find()) {
				try {
					String img = m.group(0);
					// The image name is the text between the first "../" after src and the next
					// quote, for example <img src="../Images/a.png"> gives Images/a.png, fetched
					// from contentPath up to its first "htm" plus that name.
					int idx1 = img.indexOf("src");
					int idxb = img.indexOf("../", idx1);
					int index = img.indexOf("\"", idxb);
					String imgName = img.substring(idxb + 3, index);
					String path = page.contentPath;
					String pic = path.split("htm")[0] + imgName;
					String bookDir = (useExternalStorage ? ReadActivity.buyBookDir
							: ReadActivity.freeBookDir)
							+ "/"
							+ ReadActivity.bookId;
					// Names that canonicalise outside the book folder, such as ../../x, are
					// skipped.
					if (!isInsideDir(new File(bookDir), new File(bookDir + "/" + imgName))) {
						continue;
					}

					// Each image is fetched in turn on this thread, so slow images delay the 430
					// or 431 message.
					FileUtil2.downloadFile(
							pic,
							bookDir + "/" + imgName);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return content;
	}

	private static boolean isInsideDir(File baseDir, File target) throws IOException {
		// The trailing separator keeps a sibling such as /data/book12 from counting as inside
		// /data/book1.
		String basePath = baseDir.getCanonicalPath() + File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	}
}
