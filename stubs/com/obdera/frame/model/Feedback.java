// Stands in for the maker's in-house framework (not served by any registry): only the members the app calls.
package com.obdera.frame.model;

/** One feedback: its text and the sender's contact (may be empty). */
public class Feedback {

	private final String content;
	private final String contact;

	public Feedback(String content, String contact) {
		this.content = content;
		this.contact = contact;
	}

	public String getContent() {
		return content;
	}

	public String getContact() {
		return contact;
	}
}
