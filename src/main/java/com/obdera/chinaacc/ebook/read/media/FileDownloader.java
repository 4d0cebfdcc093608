/*
 * Downloads one URL to a local file in the background. download checks its arguments, makes sure
 * the file exists and starts DownloadThread, returning before any data arrives. The thread writes
 * the response body into the file field that download set, and deletes the file on a non-200
 * status or any exception. A failed download therefore leaves no file, while one still running
 * leaves a partial file.
 */
package com.obdera.chinaacc.ebook.read.media;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

import com.obdera.frame.util.StringUtil;

/**
 * 通过网络下载文件
 */
public class FileDownloader {

	/* 网络文件 URL */
	private String url;
	/* 本地存储路径 */
	private String localPath;
	/* 磁盘文件对象 */
	private File file;

	public FileDownloader(String url, String localPath) {
		this.url = url;
		this.localPath = localPath;
	}

	/**
	 * 启动线程下载网络文件
	 */
	public void download() {
		// 校验参数
		if (StringUtil.isEmpty(url) || StringUtil.isEmpty(localPath)) {
			return;
		}

		// 创建文件
		file = new File(localPath);
		// An existing file is reused, and FileOutputStream later overwrites it from the start.
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}

		// 开启网络连接，下载文件
		new DownloadThread().start();
	}

	class DownloadThread extends Thread {
		@Override
		public void run() {
			// The connect and read timeouts are both 5000 ms, and the finally block shuts down the
			// connection manager whatever the outcome.
			DefaultHttpClient httpClient = new DefaultHttpClient();
			// 超时设置
			httpClient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
			httpClient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 5000);
			try {
				// 获取网络文件的输入流
				HttpGet request = new HttpGet(url);
				HttpResponse response = httpClient.execute(request);
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					file.delete();
					return;
				}
				InputStream inputStream = response.getEntity().getContent();

				// 开始下载文件
				if (inputStream != null) {
					FileOutputStream outstream = new FileOutputStream(file);
					byte[] buffer = new byte[1024];
					int len = 0;
					while ((len = inputStream.read(buffer)) != -1) {
						outstream.write(buffer, 0, len);
					}
					outstream.flush();
					if (outstream != null) {
						outstream.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				file.delete();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
		}
	}
}
