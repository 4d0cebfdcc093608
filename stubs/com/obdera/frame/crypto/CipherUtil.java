// Stands in for the maker's in-house framework (not served by any registry): only the members the app calls.
package com.obdera.frame.crypto;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible local storage of a secret (the saved password): AES/ECB/PKCS5Padding with a 128-bit key
 * made from the MD5 of the UTF-8 key text; the cipher text is Base64 (no line breaks).
 */
public class CipherUtil {

	public static String encrypt(String key, String plain) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, keyOf(key));
		return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	public static String decrypt(String key, String cipherText) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, keyOf(key));
		return new String(cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP)), "UTF-8");
	}

	private static SecretKeySpec keyOf(String key) throws Exception {
		byte[] raw = MessageDigest.getInstance("MD5").digest((key == null ? "" : key).getBytes("UTF-8"));
		return new SecretKeySpec(raw, "AES");
	}
}
