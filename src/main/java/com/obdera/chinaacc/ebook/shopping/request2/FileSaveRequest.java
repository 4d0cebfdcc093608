/*
 * Downloads a text body with a GET request and writes it to a list file on external storage,
 * delivering true when the file was written. parseNetworkResponse decodes the body and calls
 * saveFile unless the body is empty or mentions "code". The Boolean result goes through
 * deliverResponse to the listener. The target folder is chosen from the shared and external flags
 * set in the constructor, with dirName as its last folder.
 */
package com.obdera.chinaacc.ebook.shopping.request2;

import android.os.Environment;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.frame.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public class FileSaveRequest extends Request<Boolean> {
	private Listener<Boolean> listener;
	private String dirName;
	private Boolean shared;
	private Boolean external;

	@Override
	protected void deliverResponse(Boolean response) {
		notifyListener(response);
	}

	public FileSaveRequest(String dirName, Boolean shared, Boolean external, String url,
			Listener<Boolean> listener, ErrorListener errorListener) {
		super(Method.GET, url, errorListener);

		this.dirName = dirName;
		this.shared = shared;
		this.external = external;
		this.listener = listener;
	}

	@Override
	protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
		String dataStr;
		// Stays false for an empty body, a body containing "code" anywhere, or an unsupported
		// charset.
		boolean isSuc = false;
		try {
			dataStr = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			// 数据为空或包含 code 字段时不保存
			if (dataStr != null && !"".equals(dataStr) && dataStr.indexOf("code") < 0) {
				// 文件保存到指定路径
				isSuc = saveFile(dataStr, dirName);
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return Response.success(isSuc, HttpHeaderParser.parseCacheHeaders(response));
	}

	protected void notifyListener(Boolean result) {
		if (listener != null) {
			listener.onResponse(result);
		}
	}

	/**
	 * Writes dataStr to the list file under external storage root, assigned folder and dirName,
	 * replacing any earlier content. Returns false if the file cannot be opened or writing fails.
	 */
	public boolean saveFile(String dataStr, String dirName) {
		boolean isSuc;
		String assignDir;
		OutputStream streamOut;
		FileOutputStream fos;
		// Both flags true picks the book path; any other combination picks the trial path. Both
		// must be non-null, since they are unboxed here.
		if (shared && external) {
			assignDir = AppConfig.getBookPath();
		} else {
			assignDir = AppConfig.getTryPath();
		}
		try {
			// Environment.getExternalStorageDirectory gives the shared external storage root, so
			// writing needs storage access.
			String applicationPath = Environment.getExternalStorageDirectory().toString()
					+ File.separator + assignDir + File.separator + dirName;
			File file1 = new File(applicationPath);
			if (!file1.exists()) {
				// Missing parent folders are created too. If that fails, opening the stream below
				// throws and false is returned.
				file1.mkdirs();
			}
			String filePath = applicationPath + File.separator + AppConfig.getListFileName();
			File listFile = new File(filePath);
			fos = new FileOutputStream(listFile);
		} catch (Exception e) {
			Logger.info("DirectoryRequest", "保存目录 写入文件异常");
			Logger.error("DirectoryRequest", e == null ? "e == null" : e.getMessage());
			return false;
		}
		streamOut = fos;
		// The writer uses the platform default charset, not the charset the body was decoded with.
		OutputStreamWriter outputWriter = new OutputStreamWriter(streamOut);
		try {
			outputWriter.write(dataStr);
			// Closing the writer flushes its buffered text into the stream; isSuc becomes true
			// only after both closes succeed.
			outputWriter.close();
			streamOut.close();
			isSuc = true;
		} catch (Exception e) {
			isSuc = false;
		}
		return isSuc;
	}
}
