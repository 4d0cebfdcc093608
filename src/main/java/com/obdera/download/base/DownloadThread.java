/*
 * Downloads one fixed-size block of a file over HTTP and writes it at the same offset of the local
 * file, so several threads can fill one file side by side. Thread n (counted from 1) owns bytes
 * blockSize*(n-1) up to blockSize*n-1, capped at the downloader's file size. It resumes after the
 * bytes it is told are already done. After every read it reports the new per-thread total and the
 * increment to the downloader, and it checks the downloader's stop flag between reads. The owner
 * reads isFinished and isFailed once the thread has ended.
 */
package com.obdera.download.base;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载一个文件块的线程：从 块起点+已下载 处用 Range 请求读到块尾，写入文件的同一位置，
 * 并把进度报给下载器（断点保存在下载器的数据库里）。
 */
public class DownloadThread extends Thread {

    private final BaseFileDownloader downloader;
    private final URL url;
    private final File saveFile;
    private final int blockSize;
    private int downloaded;
    private final int threadId;
    private boolean finished = false;
    private boolean failed = false;

    public DownloadThread(BaseFileDownloader downloader, URL url, String saveDir, String fileName,
            int blockSize, int downloaded, int threadId) {
        this.downloader = downloader;
        this.url = url;
        this.saveFile = new File(saveDir, fileName);
        this.blockSize = blockSize;
        this.downloaded = downloaded;
        this.threadId = threadId;
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        RandomAccessFile out = null;
        InputStream in = null;
        try {
            // Example: blockSize 1000, threadId 3, downloaded 250 and file size 2600 give start
            // 2250 and end min(3000, 2600)-1 = 2599.
            int start = blockSize * (threadId - 1) + downloaded;
            int end = Math.min(blockSize * threadId, downloader.getFileSize()) - 1;
            // A block that is already fully written, or a thread whose block lies past the end of
            // the file, ends at once as finished without opening a connection.
            if (start > end) {
                finished = true;
                return;
            }
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("GET");
            // Asks for the unencoded bytes so that the Range offsets match positions in the file.
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
            int code = conn.getResponseCode();
            boolean wholeFile = start == 0 && end == downloader.getFileSize() - 1;
            // Only 206 is accepted, except for a plain 200 when the requested range is the whole
            // file. A 200 body starts at byte 0 and could not be written at a later offset.
            if (code != HttpURLConnection.HTTP_PARTIAL && !(code == HttpURLConnection.HTTP_OK && wholeFile)) {
                failed = true;
                return;
            }
            in = conn.getInputStream();
            // The "rwd" mode writes file content synchronously to the device, and seek puts this
            // block's bytes at their own offset.
            out = new RandomAccessFile(saveFile, "rwd");
            out.seek(start);
            byte[] buffer = new byte[8192];
            int len;
            while (!downloader.isStopped() && (len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                downloaded += len;
                downloader.saveBlockProgress(threadId, downloaded);
                downloader.addDownloaded(len);
            }
            // Reaching the end of the stream without a stop counts as finished. After a stop, the
            // block counts as finished only if downloaded has reached blockSize.
            finished = !downloader.isStopped() || downloaded >= blockSize;
        } catch (Exception e) {
            e.printStackTrace();
            failed = true;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isFailed() {
        return failed;
    }
}
