// Part of the stand-in for the app's servers: the settings/account calls around the side menu
// (file upload and head image, feedback, update check, the account warning page) and the files
// the server keeps (uploaded pictures).
package standin.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class AccountApi {

	static final String FILES = "/files/";

	private final Store store;

	AccountApi(Store store) {
		this.store = store;
	}

	/**
	 * MEMBER_API_PATH (file upload): a multipart/form-data body (the first part that carries a
	 * file name, else the first part) or a plain body. Answers {"code":"1","result":url} with the
	 * address the file can be fetched from.
	 */
	void upload(Http http) throws IOException {
		String type = http.exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] data = http.body;
		String name = "upload";
		if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
			Object[] part = firstPart(http.body, type);
			if (part == null) {
				http.json(Json.obj("code", "-1", "msg", "没有文件"));
				return;
			}
			name = (String) part[0];
			data = (byte[]) part[1];
		}
		if (data.length == 0) {
			http.json(Json.obj("code", "-1", "msg", "没有文件"));
			return;
		}
		int dot = name.lastIndexOf('.');
		String ext = dot < 0 ? "" : name.substring(dot).replaceAll("[^A-Za-z0-9.]", "");
		String path = store.putFile(ext, data);
		http.json(Json.obj("code", "1", "result", http.memberBase() + FILES + path));
	}

	/** GET of a kept file (prefix MEMBER + FILES). */
	void file(Http http) throws IOException {
		String path = http.exchange.getRequestURI().getPath().substring((StandInServer.MEMBER + FILES).length());
		byte[] data = store.file(path);
		if (data == null) {
			http.send(404, "text/plain; charset=UTF-8", "no such file: " + path);
			return;
		}
		String type = path.endsWith(".png") ? "image/png"
				: path.endsWith(".jpg") || path.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
		http.sendRange(type, data);
	}

	/** UPLOAD_HEAD_IMAGE: uid, imgurl → the member's head image is that address. */
	void headImage(Http http) throws IOException {
		String imgUrl = http.get("imgurl");
		synchronized (store) {
			Store.User user = store.userById(http.get("uid"));
			if (user == null || imgUrl.isEmpty()) {
				http.json(Json.obj("code", "-1", "msg", "用户或头像地址错误"));
				return;
			}
			user.imgUrl = imgUrl;
		}
		http.json(Json.obj("code", "1", "msg", "头像已更新"));
	}

	/** frame.analysis.FeedbackSender: content, contact, version, platform. */
	void feedback(Http http) throws IOException {
		String content = http.get("content").trim();
		if (content.isEmpty()) {
			http.json(Json.obj("code", "-1", "msg", "反馈内容为空"));
			return;
		}
		int n = store.addFeedback(content, http.get("contact"), http.get("version"));
		http.json(Json.obj("code", "1", "msg", "反馈已收到", "id", String.valueOf(n)));
	}

	/** frame.update.UpdateChecker: the latest version of the app and where to get it. */
	void version(Http http) throws IOException {
		String latest = store.setting("latest_version");
		http.json(Json.obj("code", "1", "version", latest, "url", store.setting("latest_url"),
				"msg", "最新版本 " + latest));
	}

	/** AnalysisConfig.WARNING_URL (UserWarningWebActivity): the devices the account is used on. */
	void warning(Http http) throws IOException {
		StringBuilder sb = new StringBuilder();
		synchronized (store) {
			Store.User user = store.userById(http.get("uid"));
			if (user == null) {
				sb.append("<p>没有这个账号。</p>");
			} else {
				sb.append("<p>账号 ").append(Http.escapeXml(user.userName))
						.append(" 当前登录的设备：</p><ul>");
				for (String device : user.devices.values()) {
					sb.append("<li>").append(Http.escapeXml(device)).append("</li>");
				}
				sb.append("</ul><p>如果有不认识的设备，请修改密码。</p>");
			}
		}
		http.html("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"/><title>账号提醒</title></head><body>"
				+ sb + "</body></html>");
	}

	/** The first part of a multipart body: {file name, bytes}, or null. */
	private static Object[] firstPart(byte[] body, String contentType) {
		int b = contentType.indexOf("boundary=");
		if (b < 0) {
			return null;
		}
		String boundary = contentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		Object[] first = null;
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, delimiter, start);
			if (headerEnd < 0 || next < 0) {
				break;
			}
			String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
			int fn = headers.indexOf("filename=\"");
			if (fn >= 0) {
				String name = headers.substring(fn + 10, headers.indexOf('"', fn + 10));
				return new Object[] { name, data };
			}
			if (first == null) {
				first = new Object[] { "upload", data };
			}
			pos = next;
		}
		return first;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
