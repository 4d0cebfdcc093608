/*
 * Posts form fields and one file as a multipart/form-data body over HttpURLConnection and returns
 * the server's reply as UTF-8 text. The body is written in order: one part per params entry, then
 * the file part, then the closing boundary. The response is read only after the output is closed.
 * Every failure, including a status other than 200, returns an empty string, and the connection is
 * always released in finally.
 */
package com.obdera.chinaacc.ebook.app.util;

import com.obdera.frame.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * 带签名参数的文件上传：把参数和文件以 multipart/form-data 提交到 url，返回服务器的应答。
 */
public class FileUploader {

	private static final String LINE_END = "\r\n";

	/**
	 * @param url 上传地址（已带 pkey/time）
	 * @param params 随文件提交的表单参数
	 * @param filePath 要上传的文件
	 * @return 应答内容，失败时为 ""
	 */
	public static String upload(String url, Map<String, String> params, String filePath) {
		// A random UUID serves as the boundary, so it is unlikely to occur inside the fields or
		// the file.
		String boundary = UUID.randomUUID().toString();
		HttpURLConnection conn = null;
		try {
			File file = new File(filePath);
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Times out after 10 s while connecting or 20 s while waiting for data.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// Each field part is a boundary line, a disposition header, a blank line, the
				// value and a line end, all encoded as UTF-8.
				out.write(("--" + boundary + LINE_END
						+ "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END + LINE_END
						+ entry.getValue() + LINE_END).getBytes("UTF-8"));
			}
			// The file part is always named "file" and carries the file's own name and a generic
			// binary content type.
			out.write(("--" + boundary + LINE_END
					+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"" + LINE_END
					+ "Content-Type: application/octet-stream" + LINE_END + LINE_END).getBytes("UTF-8"));
			InputStream in = new FileInputStream(file);
			// The file bytes are streamed straight into the request body.
			FileUtil.copy(in, out);
			in.close();
			// The line end finishes the file data, and the boundary followed by "--" marks the end
			// of the whole body.
			out.write((LINE_END + "--" + boundary + "--" + LINE_END).getBytes("UTF-8"));
			out.flush();
			out.close();
			// A non-200 status returns the same empty string as a failure, so callers cannot tell
			// the two apart.
			if (conn.getResponseCode() != 200) {
				return "";
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			FileUtil.copy(is, body);
			is.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
