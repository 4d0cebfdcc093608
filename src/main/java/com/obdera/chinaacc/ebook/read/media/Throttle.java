/*
 * Returns true when called within timeout ms of the previous call. Every call resets the one
 * static timestamp shared by all callers, so a steady stream of quick calls keeps returning true.
 */
package com.obdera.chinaacc.ebook.read.media;

/**
 * 流量控制，过滤在规定间隔内的重复事件
 */
public class Throttle {
	public static long lastCallTime;

	public static boolean checkInterval(int timeout) {
		long current = System.currentTimeMillis();
		if (current - lastCallTime < timeout) {
			lastCallTime = current;
			return true;
		}
		lastCallTime = current;
		return false;
	}
}
