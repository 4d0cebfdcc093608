/*
 * Downloads one file over HTTP using several threads, each filling a fixed-size block of a
 * preallocated local file, and resumes from per-block progress kept in a DownloadDb. startDownload
 * first calls initDownload, which connects, reads the content length, discards a local file of the
 * wrong length, restores saved block offsets and computes blockSize. It then starts one
 * DownloadThread per unfinished block and polls them every pollInterval milliseconds, restarting
 * failed ones and calling onProgress. connect either opens the URL directly or, when a
 * DownloadConfig is available, swaps its host for a server IP fetched from a configured IP
 * service; connectWithIps is the fallback path. The connection, ipUrl, serverIp and counters are
 * shared instance state across these steps.
 */
package com.obdera.download.base;

import android.content.Context;

import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.obdera.download.down.DownloadConfig;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.config.ConfigManager;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.DateUtil;
import com.obdera.frame.util.FileUtil;
import com.obdera.frame.util.StringUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public abstract class BaseFileDownloader {
    // Volley's default User-Agent.
    private static final String USER_AGENT = "volley/0";
    /**
     * Key under which block progress is stored, built in initDownload as primary id, "_" and
     * secondary id; stays empty if building it throws.
     */
    private String taskKey = "";
    protected DownloadConfig config;

    // 下载线程
    private DownloadThread[] threads;

    // 下载线程数
    protected int threadCount;
    // 下载文件存放目录
    protected String saveDir;
    // 下载文件名
    protected String fileName;

    /**
     * Each connection attempt overwrites this, and initDownload reads the content length from
     * whichever was opened last.
     */
    protected HttpURLConnection connection = null;
    // 已下载文件大小
    protected int downloaded = 0;
    // 原始文件大小
    protected int fileSize = 0;
    // 每个线程下载大小
    protected int blockSize;
    // 每个线程下载进度
    protected Map<Integer, Integer> blockProgress = new ConcurrentHashMap<Integer, Integer>();
    // 停止下载
    protected boolean stopped = false;
    // 下载中标记
    protected boolean downloading = true;
    // 查询下载线程是否结束的间隔
    protected int pollInterval = 1000;
    public boolean isStopped() {
        return stopped;
    }

    /**
     * Filled by fetchServerIp from the single-IP endpoint; keeps its old value when the reply code
     * is not 1 or the request fails.
     */
    private String serverIp = "";
    /**
     * Request URL, later rewritten with an IP host; it must hold a URL before startDownload,
     * because initDownload connects to it first.
     */
    protected String ipUrl;

    /**
     * IP list from the download-IP endpoint, split on '#', so "a#b" gives two entries tried in
     * that order.
     */
    private String[] ips;

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public int getFileSize() {
        return fileSize;
    }

    // 数据库操作
    protected DownloadDb db;
    protected File outputFile;
    /**
     * Whole percentage downloaded, truncated; e.g. 512 of 2048 bytes gives 25.
     */
    protected int percent;

    protected Context context;

    // 同步修改已下载的值
    protected synchronized void addDownloaded(int downloadedAdd) {
        // Synchronized so increments from several threads are not lost.
        downloaded += downloadedAdd;
    }

    // 保存每个线程断点信息
    protected synchronized void saveBlockProgress(int tid, int downloadedAdd) {
        // Replaces the block's stored value rather than adding to it, both in memory and in the
        // database, so a later run resumes from exactly this value.
        blockProgress.put(tid, downloadedAdd);
        db.saveBlockProgress(taskKey, tid, downloadedAdd);
    }

    /**
     * Opens a GET connection and returns true only on response code 200. With an available config
     * it goes only through the fetched server IP and has no further fallback. Otherwise it tries
     * the URL as given and falls back to connectWithIps on a non-200 code or an exception. A
     * malformed urlStr throws before either branch.
     */
    public boolean connect(String urlStr) throws Exception {
        boolean isConnected = false;
        URL url = new URL(urlStr);
        if (config != null && config.isAvailable()) {
            fetchServerIp(false);
            if(StringUtil.isNotEmpty(serverIp)) {
                ipUrl = StringUtil.replaceHost(urlStr, serverIp);
                Logger.info("BaseFileDownloader", "ip地址=" + ipUrl);
                try {
                    connection = (HttpURLConnection) new URL(ipUrl).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("Accept", "*/*");
                    connection.setRequestProperty("Accept-Language", "zh-CN");
                    connection.setRequestProperty("Referer", ipUrl);
                    connection.setRequestProperty("Charset", "UTF-8");
                    connection.setRequestProperty("User-Agent", USER_AGENT);
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.connect();
                    Logger.info("BaseFileDownloader", "响应码" + connection.getResponseCode());
                    if (connection.getResponseCode() == 200) {
                        isConnected = true;
                    } else {
                        Logger.info("BaseFileDownloader", "响应码不等于200");
                        isConnected = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.info("BaseFileDownloader", "连接异常");
                    isConnected = false;
                }
            }else{
                Logger.info("BaseFileDownloader", "ip为空");
                isConnected = false;
            }
        } else {
            Logger.info("BaseFileDownloader", "下载地址：" + urlStr);
            try {
                // The host is resolved only for logging, but an unknown host throws here and so
                // also takes the IP fallback path.
                String ip = InetAddress.getByName(url.getHost())
                        .getHostAddress();
                Logger.info("BaseFileDownloader", "ip地址" + ip);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(10000);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Accept", "*/*");
                connection.setRequestProperty("Accept-Language", "zh-CN");
                connection.setRequestProperty("Referer", urlStr);
                connection.setRequestProperty("Charset", "UTF-8");
                connection.setRequestProperty("User-Agent", USER_AGENT);
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.connect();
                int code = connection.getResponseCode();
                Logger.info("BaseFileDownloader", "响应码" + code);
                if (code == 200) {
                    isConnected = true;
                } else {
                    Logger.warn("BaseFileDownloader", "换IP重试连接");
                    isConnected = connectWithIps(urlStr, url, isConnected);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.warn("BaseFileDownloader", "换IP重试连接");
                isConnected = connectWithIps(urlStr, url, isConnected);
            }
        }
        return isConnected;
    }

    /**
     *
     * 连接ips里的ip重试，zip通过getDownIp.shtm获取ip列表，
     * 其他的通过getServerIP.shtm获取服务器ip
     */
    private boolean connectWithIps(String urlStr, URL url, boolean isConnected) {
        // Zip URLs try every listed IP in order and stop at the first that answers 200; other URLs
        // get one attempt at the single server IP. If nothing succeeds, the incoming isConnected
        // is returned, which both callers pass as false.
        if (urlStr.contains(".zip")) {
            fetchServerIp(true);
            if (ips != null && ips.length != 0) {
                for (int i = 0; i < ips.length; i++) {
                    serverIp = ips[i];
                    if (connectToIp(urlStr, url)) {
                        isConnected = true;
                        break;
                    }
                }
            }
        } else {
            fetchServerIp(false);
            if (StringUtil.isNotEmpty(serverIp)) {
                isConnected = connectToIp(urlStr, url);
            }
        }
        return isConnected;
    }

    // 换IP重试连接
    private boolean connectToIp(String urlStr, URL url) {
        // Overwrites ipUrl and connection even when the attempt fails, so after a failed retry
        // both refer to the last IP tried.
        ipUrl = StringUtil.replaceHost(urlStr, serverIp);
        Logger.info("BaseFileDownloader", "ip地址=" + ipUrl);
        boolean isConnected;
        try {
            connection = (HttpURLConnection) new URL(ipUrl).openConnection();
            connection.setConnectTimeout(10000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Accept-Language", "zh-CN");
            connection.setRequestProperty("Referer", ipUrl);
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.connect();
            int code = connection.getResponseCode();
            Logger.info("BaseFileDownloader", "响应码" + code);
            if (code == 200) {
                isConnected = true;
            } else {
                isConnected = false;
            }
        } catch (Exception e) {
            Logger.error("BaseFileDownloader", e.toString());
            e.printStackTrace();
            isConnected = false;
        }
        return isConnected;
    }
    /**
     * Asks the IP service for either the IP list or one server IP, storing it in ips or serverIp.
     * It blocks on future.get() with no timeout until Volley delivers the reply. Any failure,
     * including a reply code other than 1, is only logged and leaves the previous values in place.
     */
    private void fetchServerIp(boolean isGetIpList){
        String time = DateUtil.format(new Date());
        // The pkey is a hash of "1", the formatted time and a fixed key, matching the time and
        // platformSource values sent with it.
        String pkey = HashUtil.hash("1" + time
                + "YOUR_PRIVATE_KEY");
        Map<String, String> map = new HashMap<String, String>();
        map.put("time", time);
        map.put("pkey", pkey);
        map.put("platformSource", "1");
        // A fresh random number per call makes every request URL distinct.
        map.put("random", String.valueOf(new Random().nextLong()));
        // School, site and down parameters are added only when a config is available.
        if (config != null && config.isAvailable()) {
            map.put("schoolID", config.getSchoolId());
            map.put("siteID", config.getSiteId());
            map.put("down", "1");
        }

        String strUrl = "";
        String ipService = ConfigManager.getInstance().getProperties().getProperty("ipservice");
        if (isGetIpList) {
            strUrl = StringUtil.buildUrl(ipService + "/analysisApi/getDownIp.shtm", map);
        } else {
            strUrl = StringUtil.buildUrl(ipService + "/analysisApi/getServerIP.shtm", map);
        }
        RequestFuture<String> future = RequestFuture.newFuture();
        BaseApplication.getInstance().getRequestQueue().add(new StringRequest(strUrl, future, future));
        try {
            JSONObject json = new JSONObject(future.get());
            int code = json.optInt("code");
            if (code == 1) {
                if (isGetIpList) {
                    ips = json.optString("ip").split("#");
                } else {
                    serverIp = json.optString("serverIp");
                }
            }
        } catch (Exception e) {
            Logger.error("BaseFileDownloader", e.toString());
        }
    }

    /**
     * 下载初始化
     *
     * @throws Exception
     */
    private void initDownload() throws Exception {
        try {
            taskKey = config.getTaskInfo().getPrimaryId() + "_"
                    + config.getTaskInfo().getSecondaryId();
        } catch (Exception e) {
            Logger.error("BaseFileDownloader", e.toString());
            e.printStackTrace();
        }


        // Sized here, but threads start only in startDownload.
        threads = new DownloadThread[threadCount];

        // 连接文件地址
        if (!connect(ipUrl)) {
            throw new Exception("responseCode not equal 200 ");
        }
        // 获取文件大小
        fileSize = connection.getContentLength();
        // A missing length reads as -1 and is rejected, since blocks cannot be sized without it.
        if (fileSize <= 0) {
            throw new RuntimeException("Unkown file size ");
        }
        Logger.info("BaseFileDownloader", "文件名：" + fileName);

        // 设置输出文件及路径
        if (StringUtil.isNotEmpty(saveDir)) {
            FileUtil.createDir(saveDir);
            outputFile = new File(saveDir, fileName);
        }

        // 数据库操作实例
        db = new DownloadDb(context);
        // A local file of the wrong length is deleted and its saved progress cleared; a file of
        // matching length keeps its progress for resuming, and a missing file also clears
        // progress.
        if (outputFile.exists()) {
            if (outputFile.length() != fileSize) {
                Logger.logFormat("BaseFileDownloader", "文件大小变化，上次%d", outputFile.length());
                // 文件不一致，删除文件，重新下载
                outputFile.delete();
                db.clearTask(taskKey);
            }
        } else {
            // 文件不存在，重新下载
            db.clearTask(taskKey);
        }
        // 获得下载记录，并更新已下载大小
        Map<Integer, Integer> savedProgress = db.loadBlockProgress(taskKey);
        if (savedProgress.size() > 0) {
            for (Map.Entry<Integer, Integer> entry : savedProgress.entrySet()) {
                blockProgress.put(entry.getKey(), entry.getValue());
            }
        }
        // Saved offsets count toward downloaded only when every block, keyed 1 to thread count,
        // has an entry; a partial record is ignored here and reset in startDownload.
        if (blockProgress.size() == threads.length) {
            for (int i = 0; i < threads.length; i++) {
                downloaded += blockProgress.get((i + 1));
            }
        }

        // 设置每个线程下载大小
        blockSize = (fileSize % threads.length) == 0 ? fileSize / threads.length : fileSize
                / threads.length + 1;
        // blockSize above is the ceiling of fileSize over the thread count, e.g. 10 bytes over 3
        // threads gives 4, so the last block is shorter; percent here reflects only resumed
        // progress.
        percent = (int) ((float) downloaded / getFileSize() * 100);
        Logger.info("BaseFileDownloader", "文件总大小" + fileSize + "，下载块大小" + blockSize);

        // Runs after size, block size and resumed percent are known, before any thread starts.
        onStart();
    }

    // 开始时回调函数，用户可根据参数设置界面
    public abstract void onStart();

    public abstract void onProgress() throws Exception;

    /**
     * Runs the whole download on the calling thread, sleeping between polls, and returns only once
     * no started thread is unfinished.
     */
    public void startDownload() throws Exception {
        initDownload();
        // 创建与原始文件同样大小的本地文件
        RandomAccessFile randOut = null;
        randOut = new RandomAccessFile(outputFile, "rw");
        if (fileSize > 0) {
            // Preallocates the full length so every block's byte range exists before any thread
            // starts.
            randOut.setLength(fileSize);
        }
        randOut.close();
        URL url = null;
        url = new URL(ipUrl);

        // Without a complete saved record, every block restarts from offset 0 and downloaded is
        // reset.
        if (blockProgress.size() != threads.length) {
            // 创建断点Map，根据子线程数添加Map
            blockProgress.clear();
            for (int i = 0; i < threads.length; i++) {
                // 默认每个文件已下载大小都为0
                blockProgress.put(i + 1, 0);
            }
            downloaded = 0;
        }

        // 启动未下载完成的线程
        for (int i = 0; i < threads.length; i++) {
            // A block starts only if its saved offset is below blockSize and the file is
            // incomplete; finished blocks leave a null slot that the poll loop skips.
            if ((blockProgress.get((i + 1)) < blockSize)
                    && (downloaded < fileSize)) {
                threads[i] = new DownloadThread(this, url, saveDir,
                        fileName, blockSize,
                        (blockProgress.get((i + 1))), (i + 1));
                threads[i].setPriority(7);
                threads[i].start();
            } else {
                threads[i] = null;
            }
        }

        // Older stored progress is replaced by the current block map before polling begins.
        db.clearTask(taskKey);
        db.saveBlockMap(taskKey, blockProgress);

        while (downloading) {
            Thread.sleep(pollInterval);

            // Completion is assumed and then undone by any unfinished thread, so the loop ends
            // only when every non-null thread reports finished.
            downloading = false; // 假定全部线程下载完成
            for (int i = 0; i < threads.length; i++) {
                if (threads[i] != null && !threads[i].isFinished()) {
                    downloading = true;// 如果线程未完成下载任务,则重置标志
                    if (threads[i].isFailed()) {// 如果下载失败,再重新下载
                        // A failed thread is replaced by a new one that resumes from its block's
                        // latest offset in blockProgress.
                        threads[i] = new DownloadThread(this, url, saveDir,
                                fileName, blockSize, blockProgress
                                .get((i + 1)), (i + 1));
                        threads[i].setPriority(7);
                        threads[i].start();
                    }
                }
            }
            // Computed in float and truncated, e.g. 1023 of 2048 bytes gives 49.
            percent = (int) ((float) downloaded / fileSize * 100);
            Logger.info("BaseFileDownloader", "已下载" + downloaded + "，百分比" + percent);
            onProgress();

        }
        // Stored progress is kept only when stopped, so a later run can resume from it.
        if (!stopped) {
            db.clearTask(taskKey);
        }
        // The database is left open only when the loop ended below 100 percent without a stop.
        if (percent >= 100 || stopped) {
            closeDb();
        }
    }

    /**
     * Does nothing if initDownload never created the database.
     */
    public void closeDb() {
        if (db != null) {
            db.close();
        }
    }
}
