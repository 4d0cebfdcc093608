package com.obdera.chinaacc.ebook.app.util;

import java.security.MessageDigest;

public class Md5Util {

	/**
	 * Returns the 32-character lowercase hex MD5 of the string, or null if the digest fails.
	 */
	public static String md5(String str) {
		// getBytes uses the platform default charset.
		byte[] btInput = str.getBytes();
		// 获得MD5摘要算法的 MessageDigest 对象
		MessageDigest mdInst;
		String md5 = null;
		try {
			mdInst = MessageDigest.getInstance("MD5");
			// 使用指定的字节更新摘要
			mdInst.update(btInput);
			// 获得摘要
			byte[] md = mdInst.digest();
			// 把摘要转换成十六进制的字符串形式
			char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
					'9', 'a', 'b', 'c', 'd', 'e', 'f' };
			int j = md.length;
			char str2[] = new char[j * 2];
			int k = 0;
			for (int i = 0; i < j; i++) {
				byte byte0 = md[i];
				// Each byte becomes two hex digits, the high nibble first. The byte is
				// sign-extended to an int, and & 0xf keeps four bits, so 0xA7 becomes "a7".
				str2[k++] = hexDigits[byte0 >>> 4 & 0xf];
				str2[k++] = hexDigits[byte0 & 0xf];
			}
			md5 = new String(str2);
		} catch (Exception e) {
		}
		return md5;
	}

}
