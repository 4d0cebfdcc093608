// Part of the stand-in for the app's servers (member API, course pages): shared request/reply
// helpers of the handlers. JDK only.
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One request: its parameters (query and form body together) and the ways to answer it. */
final class Http {

	final HttpExchange exchange;
	final Map<String, String> params = new LinkedHashMap<String, String>();
	byte[] body = new byte[0];

	Http(HttpExchange exchange) throws IOException {
		this.exchange = exchange;
		parse(exchange.getRequestURI().getRawQuery());
		body = readAll(exchange.getRequestBody());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
			parse(new String(body, StandardCharsets.UTF_8));
		}
	}

	String method() {
		return exchange.getRequestMethod();
	}

	/** http://HOST/member as the app reached this server (the Host header, else this server's port). */
	String memberBase() {
		String host = exchange.getRequestHeaders().getFirst("Host");
		if (host == null) {
			host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
		}
		return "http://" + host + StandInServer.MEMBER;
	}

	/** The whole number the text holds, or otherwise. */
	static int number(String s, int otherwise) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	/** The trimmed parts of the text between the separators (a regex, e.g. ","), the empty ones left out. */
	static List<String> list(String s, String sep) {
		List<String> out = new ArrayList<String>();
		for (String part : s.split(sep)) {
			if (!part.trim().isEmpty()) {
				out.add(part.trim());
			}
		}
		return out;
	}

	/** The parameter, or "" when it is missing. */
	String get(String name) {
		String v = params.get(name);
		return v == null ? "" : v;
	}

	void json(Object value) throws IOException {
		send(200, "application/json; charset=UTF-8", Json.write(value));
	}

	void xml(String text) throws IOException {
		send(200, "text/xml; charset=UTF-8", text);
	}

	void html(String text) throws IOException {
		send(200, "text/html; charset=UTF-8", text);
	}

	void send(int status, String contentType, String text) throws IOException {
		send(status, contentType, text.getBytes(StandardCharsets.UTF_8));
	}

	void send(int status, String contentType, byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.getResponseHeaders().set("Cache-Control", "no-cache");
		exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		if (data.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(data);
			out.close();
		}
		exchange.close();
	}

	/**
	 * The whole data, or the one byte range "bytes=from-[to]" asked for (resumed and multi-thread
	 * downloads, video players).
	 */
	void sendRange(String type, byte[] data) throws IOException {
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range == null || !range.matches("bytes=\\d+-\\d*")) {
			send(200, type, data);
			return;
		}
		String[] r = range.substring(6).split("-", -1);
		int from = Math.min(Integer.parseInt(r[0]), data.length);
		int to = r[1].isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(r[1]), data.length - 1);
		exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
		send(206, type, Arrays.copyOfRange(data, from, Math.max(from, to + 1)));
	}

	private void parse(String raw) {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(decode(key), decode(value));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/** MD5 of the UTF-8 text as 32 lower-case hex digits (the app's request signature). */
	static String md5(String text) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The encoding of the register page's pwd/mobile fields (frame.crypto.Decoder reads it). */
	static String encodeField(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	static String escapeXml(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
