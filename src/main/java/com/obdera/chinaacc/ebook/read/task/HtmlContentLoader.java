/*
 * A background thread that makes sure one chapter's HTML file exists in the local book folder,
 * fetching it only when it is missing. run locks on the ChapterContent, so it does not overlap
 * another loader or HtmlContentTask on the same page object. It builds the cached path from the
 * last segment of contentPath and calls fetchContent when no file is there. fetchContent requests
 * the chapter from the member API, writes it to disk and hands each referenced image to
 * DownloadQueue. Those images therefore arrive asynchronously after run returns.
 */
package com.obdera.chinaacc.ebook.read.task;

import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.read.data.ChapterContent;
import com.obdera.chinaacc.ebook.read.media.DesCipher;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.frame.crypto.HashUtil;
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

public class HtmlContentLoader extends Thread {
	/**
	 * The last path segment of contentPath, for example ".../book/htm/ch1.htm" gives "ch1.htm"; it
	 * stays null when contentPath is null, and then run fetches nothing.
	 */
	private String fileName;
	/**
	 * Selects buyBookDir over freeBookDir, and also tells plainText that the content is encrypted.
	 */
	private boolean useExternalStorage;
	private ChapterContent page;
	private String pageUrl;

	public HtmlContentLoader(boolean useExternalStorage, ChapterContent page) {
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
			if (StringUtil.isNotEmpty(fileName)) {
				// 本地没有缓存时从网上获取文件
				File file = new File((useExternalStorage ? ReadActivity.buyBookDir
						: ReadActivity.freeBookDir)
						+ "/"
						+ ReadActivity.bookId
						+ "/htm/" + fileName);

				if (file == null || !file.exists()) {
					fetchContent();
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
		String bid = page.bookId;
		// When baseUrl equals the page's bookId, sectionID is sent empty, and that empty string is
		// also what enters the hash.
		if (page.baseUrl.equals(page.bookId))
			bid = "";

		// The hash input is uid, book id, chapter id, section id, time and personal key in that
		// order, and the same time value is sent as the time parameter.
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
				if ("1".equals(code)) {
					content = ob.getString("fileContext");
				}
			} catch (Exception e) {
				e.printStackTrace();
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
				// An existing file is never overwritten. Content is written as received; purchased
				// content stays encrypted and DisplayUtil.readHtml decrypts it.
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
			Matcher m = p.matcher(plainText(content, useExternalStorage));
			while (m.find()) {
				try {
					String img = m.group(0);
					int index1 = img.indexOf("src");
					int idxb = img.indexOf("../", index1);
					int index2 = img.indexOf("\"", idxb);
					String imgName = img.substring(idxb + 3, index2);
					String path = page.contentPath;

					String[] arr = path.split("htm");
					String pic = arr[0] + imgName;
					String bookDir = (ReadActivity.isBuy ? ReadActivity.buyBookDir
							: ReadActivity.freeBookDir)
							+ "/" + ReadActivity.bookId;
					// Names such as ../../x that canonicalise outside the book folder are skipped.
					if (!isInsideDir(new File(bookDir), new File(bookDir + "/" + imgName))) {
						continue;
					}
					// The "#" prefix keeps the queue's listener silent for these items, and an
					// image still pending in the queue is not added twice.
					DownloadQueue.getInstance().enqueue("#" + imgName, pic,
							bookDir + "/" + imgName);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return content;
	}

	/** The chapter's text: purchased content comes encrypted, so its tags are looked for in the decrypted text. */
	static String plainText(String content, boolean encrypted) {
		// Any decryption failure yields an empty string, so no image tags are found and no images
		// are queued.
		try {
			return encrypted ? DesCipher.decryptDes(content, AppConstants.appCode) : content;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	private static boolean isInsideDir(File baseDir, File target) throws IOException {
		// The trailing separator keeps a sibling such as /data/book12 from counting as inside
		// /data/book1.
		String basePath = baseDir.getCanonicalPath() + File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	}
}
