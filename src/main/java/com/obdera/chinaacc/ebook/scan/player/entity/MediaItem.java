/*
 * Serializable holder for a media entry's title, playback url and resource path, with plain
 * getters and setters; every field starts null.
 */
package com.obdera.chinaacc.ebook.scan.player.entity;

import java.io.Serializable;

public class MediaItem implements Serializable {

	private String title; // 标题
	private String url; // 播放地址
	private String path; // 资源路径

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

}
