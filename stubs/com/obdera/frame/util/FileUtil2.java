// Stands in for the maker's in-house framework (not served by any registry): only the members the app calls.
package com.obdera.frame.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Synchronous download of one URL to a local file. */
public class FileUtil2 {

	/** Downloads url to localPath (through a temporary file); true on HTTP 2xx with the body written. */
	public static boolean downloadFile(String url, String localPath) {
		HttpURLConnection conn = null;
		File target = new File(localPath);
		File tmp = new File(localPath + ".tmp");
		try {
			if (target.getParentFile() != null) {
				target.getParentFile().mkdirs();
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				return false;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try {
				FileUtil.copy(in, out);
			} finally {
				out.close();
				in.close();
			}
			if (target.exists()) {
				target.delete();
			}
			return tmp.renameTo(target);
		} catch (Exception e) {
			tmp.delete();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
