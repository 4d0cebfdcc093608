// Stands in for the maker's in-house framework (not served by any registry): only the members the app calls.
package com.obdera.lib.crypto;

import com.obdera.frame.crypto.HashUtil;

/** The request signature (another name of HashUtil.hash). */
public class Encryptor {

	public static String encrypt(String text) {
		return HashUtil.hash(text);
	}
}
