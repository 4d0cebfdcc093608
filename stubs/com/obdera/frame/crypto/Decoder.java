// Stands in for the maker's in-house framework (not served by any registry): only the members the app calls.
package com.obdera.frame.crypto;

import android.util.Base64;

/**
 * Reads the fields the register web page hands to the app: the page sends each one as the
 * Base64 (standard alphabet, with padding) of its UTF-8 bytes. Text that is no such Base64 gives "".
 */
public class Decoder {

	public static String decode(String encoded) {
		if (encoded == null) {
			return "";
		}
		try {
			return new String(Base64.decode(encoded.trim(), Base64.DEFAULT), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
