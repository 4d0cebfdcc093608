/*
 * A process-wide FIFO of file downloads served by a single background worker thread. enqueue adds
 * an item unless one with the same key is still waiting, and starts a worker if none is running.
 * The worker takes items from the head under the instance lock and downloads each one outside it.
 * For keys not starting with "#" it reports the result to the listener. When the queue is empty
 * the worker clears running and exits, so the next enqueue starts a new one.
 */
package com.obdera.chinaacc.ebook.read.task;

import com.obdera.frame.util.FileUtil2;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载队列
 * 
 */
public class DownloadQueue {

	DownloadWorker worker;
	/**
	 * Set in enqueue and cleared by the worker under the same lock, so a new worker is started
	 * only when none is draining the queue.
	 */
	boolean running = false;
	private static DownloadQueue instance;
	private List<DownloadItem> queue = new ArrayList<DownloadItem>();

	private DownloadQueue() {
	}

	public static DownloadQueue getInstance() {
		if (instance == null)
			instance = new DownloadQueue();
		return instance;
	}

	/*
	 * 下载图片入队
	 */
	public synchronized void enqueue(String key, String url, String localPath) {
		boolean has = false;
		if (queue != null) {
			for (DownloadItem m : queue) {
				// Duplicates are checked only against items still waiting; an item the worker has
				// already taken can be queued again.
				if (m.key.equals(key)) {
					has = true;
					break;
				}
			}
		} else {
			queue = new ArrayList<DownloadItem>();
		}
		if (!has) {
			queue.add(new DownloadItem(key, url, localPath));
			startWorker();
		}
	}

	private void startWorker() {
		if (!running) {
			running = true;
			worker = new DownloadWorker();
			worker.start();
		}
	}

	public synchronized void clear() {
		queue.clear();
		// Also drops the listener, so an item already being downloaded still finishes but is not
		// reported.
		this.listener = null;
	}

	class DownloadWorker extends Thread {

		@Override
		public void run() {
			running = true;
			while (true) {
				DownloadItem item;
				synchronized (DownloadQueue.this) {
					if (queue == null || queue.size() == 0) {
						running = false;
						return;
					}
					item = queue.get(0);
					queue.remove(item);
				}
				try {
					URLEncoder.encode(item.url, "UTF-8");
					boolean success = FileUtil2.downloadFile(item.url, item.localPath);
					// Keys starting with "#" are silent downloads; for other keys a failed
					// download is reported with success false.
					if (listener != null && !item.key.startsWith("#")) {
						listener.onDownloadResult(success, item.key);
					}
				} catch (Exception e) {
				}
			}
		}
	}

	DownloadListener listener;

	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}

	public interface DownloadListener {
		void onDownloadResult(boolean success, String key);
	}

	public class DownloadItem {
		String key = "";
		String url;
		String localPath;

		public DownloadItem(String key, String url, String localPath) {
			this.key = key;
			this.url = url;
			this.localPath = localPath;
		}
	}

}
