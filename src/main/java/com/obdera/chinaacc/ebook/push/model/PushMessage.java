/*
 * Plain holder for one msg_push row as read by PushMessageDao: the title, the message flag text
 * and the update time text, all kept as strings.
 */
package com.obdera.chinaacc.ebook.push.model;

public class PushMessage {

	private String message;

	private String title;

	private String updateTime;

	public void setMessage(String message) {
		this.message = message;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

}
