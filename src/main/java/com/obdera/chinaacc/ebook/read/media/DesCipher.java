/*
 * Encrypts and decrypts strings with single DES. encryptDes encrypts the string's default-charset
 * bytes and passes the ciphertext to StringEncoder to get text. decryptDes first runs
 * StringDecoder and then decrypts. Both helpers rebuild the key from the key string on every call.
 */
package com.obdera.chinaacc.ebook.read.media;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesCipher {

	public static String encryptDes(String in, String key) throws Exception {
		// DESKeySpec uses the first 8 key bytes and throws InvalidKeyException if fewer are given.
		byte[] bs = encryptBytes(in.getBytes(), key.getBytes());
		StringEncoder e = new StringEncoder();
		return e.encodeBytes(bs);
	}

	public static String decryptDes(String text, String key) throws Exception {
		// A null text returns null instead of failing.
		if (text == null) return null;
		StringDecoder d = new StringDecoder();

		byte[] bs = decryptBytes(d.decodeString(text), key.getBytes());
		return new String(bs);
	}

	/**
	 * 加密
	 */
	private static byte[] encryptBytes(byte[] data, byte[] key) throws Exception {
		// 生成一个可信任的随机数源
		SecureRandom sr = new SecureRandom();

		// 从原始密钥数据创建DESKeySpec对象
		DESKeySpec dks = new DESKeySpec(key);

		// 创建一个密钥工厂，然后用它把DESKeySpec转换成一个SecretKey对象
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey securekey = keyFactory.generateSecret(dks);

		// Cipher对象实际完成加密操作
		Cipher cipher = Cipher.getInstance("DES");

		// 用密钥初始化Cipher对象
		cipher.init(Cipher.ENCRYPT_MODE, securekey, sr);

		// Uses the provider's default mode and padding for plain DES; decryption needs the same
		// defaults.
		return cipher.doFinal(data);
	}

	/**
	 * 解密
	 */
	private static byte[] decryptBytes(byte[] data, byte[] key) throws Exception {
		// 生成一个可信任的随机数源
		SecureRandom sr = new SecureRandom();

		// 从原始密钥数据创建DESKeySpec对象
		DESKeySpec dks = new DESKeySpec(key);

		// 创建一个密钥工厂，然后用它把DESKeySpec转换成一个SecretKey对象
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey securekey = keyFactory.generateSecret(dks);

		// Cipher对象实际完成解密操作
		Cipher cipher = Cipher.getInstance("DES");

		// 用密钥初始化Cipher对象
		cipher.init(Cipher.DECRYPT_MODE, securekey, sr);

		return cipher.doFinal(data);
	}
}
