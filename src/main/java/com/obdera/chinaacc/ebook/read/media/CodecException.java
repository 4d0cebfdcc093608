/*
 * IOException subtype carrying only a detail message; IOException handlers also catch it.
 */
package com.obdera.chinaacc.ebook.read.media;

import java.io.IOException;

public class CodecException extends IOException {
	public CodecException(String msg) {
		super(msg);
	}
}
