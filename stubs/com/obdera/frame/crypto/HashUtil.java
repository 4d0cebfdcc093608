// Stands in for the maker's in-house framework (not served by any registry): only the members the app calls.
package com.obdera.frame.crypto;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The request signature ("pkey"): the MD5 of the UTF-8 bytes of the text the caller joined
 * (fields + time + key), as 32 lower-case hex digits. hash(String) is the one implementation;
 * every other name here, DigestUtil, crypto.Encoder and the two Encryptor classes delegate to it.
 */
public class HashUtil {

	public static String hash(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest((text == null ? "" : text).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(32);
			for (byte b : digest) {
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The first length hex digits of hash(text). */
	public static String hash(String text, int length) {
		String h = hash(text);
		return length >= h.length() ? h : h.substring(0, Math.max(0, length));
	}

	public static String hashToLength(String text, int length) {
		return hash(text, length);
	}

	public static String digest(String text) {
		return hash(text);
	}

	public static String encode(String text) {
		return hash(text);
	}

	public static String md5(String text) {
		return hash(text);
	}

	public static String sign(String text) {
		return hash(text);
	}

	public static String signSession(String text) {
		return hash(text);
	}

	public static String hashOf(String text) {
		return hash(text);
	}

	public static String hashText(String text) {
		return hash(text);
	}
}
