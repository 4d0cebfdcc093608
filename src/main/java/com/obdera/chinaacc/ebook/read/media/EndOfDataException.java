/*
 * IOException with no message, used as a signal; decodeStream catches it to stop its loop and
 * write the footer.
 */
package com.obdera.chinaacc.ebook.read.media;

import java.io.IOException;

/**
 * 读完数据
 */
public class EndOfDataException extends IOException {
	/**
	 * Constructs an <code>EndOfDataException</code> with no detail message. A
	 * detail message is a String that describes this particular exception.
	 */
	public EndOfDataException() {
		super();
	}

}
