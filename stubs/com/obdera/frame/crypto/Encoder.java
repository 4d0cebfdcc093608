// Stands in for the maker's in-house framework (not served by any registry): only the members the app calls.
package com.obdera.frame.crypto;

/** Another name of HashUtil.hash (the request signature). */
public class Encoder {

	public static String encode(String text) {
		return HashUtil.hash(text);
	}
}
