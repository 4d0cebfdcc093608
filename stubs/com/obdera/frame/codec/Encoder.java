// Stands in for the maker's in-house framework (not served by any registry): only the members the app calls.
package com.obdera.frame.codec;

/** Escapes text for a JavaScript single-quoted string literal (javascript:fn('...')). */
public class Encoder {

	public static String encode(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\\\");
				break;
			case '\'':
				sb.append("\\'");
				break;
			case '"':
				sb.append("\\\"");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\u2028':
				sb.append("\\u2028");
				break;
			case '\u2029':
				sb.append("\\u2029");
				break;
			case '/':
				// "</script>" must not close a surrounding script block.
				sb.append(i > 0 && text.charAt(i - 1) == '<' ? "\\/" : "/");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
