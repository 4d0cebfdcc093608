// Part of the stand-in for the app's servers: the register web page that RegisterWebActivity
// loads (courseapi + USER_REGISTER). The form posts back to the same address; after a successful
// registration the answer page calls the app's JavaScript bridge
// JavaScriptInterface.registerFinished(json) with code, userName, pwd, ssouid, sid, mobile, where
// pwd and mobile are Base64 of their UTF-8 text (what frame.crypto.Decoder reads).
package standin.server;

import java.io.IOException;

final class RegisterPage {

	private final MemberApi member;

	RegisterPage(MemberApi member) {
		this.member = member;
	}

	void handle(Http http) throws IOException {
		String mid = http.get("mid");
		if (!"POST".equalsIgnoreCase(http.method())) {
			http.html(form(http.exchange.getRequestURI().getPath(), mid, "", "", ""));
			return;
		}
		String userName = http.get("userName");
		String password = http.get("passWord");
		String mobile = http.get("mobile");
		String message = "";
		if (!password.equals(http.get("passWord2"))) {
			message = "两次输入的密码不一致";
		} else {
			Object[] result = member.register(userName, password, "", mobile, mid);
			if (result[0] != null) {
				Store.User user = (Store.User) result[0];
				Store.Session session = (Store.Session) result[1];
				String json = Json.write(Json.obj("code", "0", "userName", user.userName,
						"pwd", Http.encodeField(password), "ssouid", user.uid, "sid", session.sid,
						"mobile", Http.encodeField(mobile)));
				http.html(done(json));
				return;
			}
			message = (String) result[2];
		}
		http.html(form(http.exchange.getRequestURI().getPath(), mid, userName, mobile, message));
	}

	/** The user agreement the register page links to. */
	void agreement(Http http) throws IOException {
		http.html(page("用户使用协议", "<p>本协议是测试服务器上的示例文本：注册即表示同意按本应用的规则使用电子书和题库。</p>"));
	}

	private static String form(String action, String mid, String userName, String mobile,
			String message) {
		String error = message.isEmpty() ? "" : "<p class=\"error\">" + Http.escapeXml(message) + "</p>";
		return page("注册", error
				+ "<form method=\"post\" action=\"" + Http.escapeXml(action) + "\">"
				+ "<input type=\"hidden\" name=\"mid\" value=\"" + Http.escapeXml(mid) + "\"/>"
				+ "<p><label>用户名 <input name=\"userName\" value=\"" + Http.escapeXml(userName) + "\"/></label></p>"
				+ "<p><label>密码 <input type=\"password\" name=\"passWord\"/></label></p>"
				+ "<p><label>确认密码 <input type=\"password\" name=\"passWord2\"/></label></p>"
				+ "<p><label>手机号 <input name=\"mobile\" value=\"" + Http.escapeXml(mobile) + "\"/></label></p>"
				+ "<p><a href=\"agreement\">用户使用协议</a></p>"
				+ "<p><button type=\"submit\">注册</button></p>"
				+ "</form>");
	}

	private static String done(String json) {
		// The JSON text goes into the script as a JavaScript string literal; Json.write escapes
		// '<' and '>', so it cannot end the script element.
		String literal = Json.write(json);
		return page("注册成功", "<p>注册成功，正在登录……</p>"
				+ "<script>var result = " + literal + ";"
				+ "if (window.JavaScriptInterface) { window.JavaScriptInterface.registerFinished(result); }"
				+ "</script>");
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"/>"
				+ "<meta name=\"viewport\" content=\"width=device-width\"/><title>" + title + "</title>"
				+ "<style>body{font-family:sans-serif;margin:16px}.error{color:#c00}input{width:90%}</style>"
				+ "</head><body>" + body + "</body></html>";
	}
}
