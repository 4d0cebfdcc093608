/*
 * Runs queued book downloads inside an Android service. A worker thread started in onCreate takes
 * each book from DownloadQueue in turn, marks it current and blocks in startNextDownload while
 * BookFileDownloader tasks fetch the book file and, for two-part books, its sub-book file.
 * DownloadHandler, which is passed to every downloader, receives messages with codes -1, 5, 6, 7
 * and 8. It merges the two parts' byte counts into one percentage, saves progress, updates the
 * notification and rebroadcasts state on the downloadUpdate action. Receivers for cancel, pause,
 * clean and connectivity loss stop tasks, and pauseAllDownloads empties the queue so the worker
 * loop ends and the service stops itself.
 */
package com.obdera.chinaacc.ebook.shelf.download;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.ui.SplashActivity;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.shelf.db.BookShelfDao;
import com.obdera.chinaacc.ebook.shopping.model.DownLoadBook;
import com.obdera.download.down.DownloadNotifier;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.FileUtil;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StorageUtils;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.util.UserUtil;
import com.obdera.frame.widget.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 下载服务
 */
@SuppressLint("HandlerLeak")
public class BookDownloadService extends Service {

    private Context context;
    /**
     * Counts progress messages between database writes. Starting at 4 makes the very first
     * progress message save at once (4 becomes 5, 5 > 4, reset to 0); after that every fifth
     * message saves. resetProgress leaves it alone, so the count carries across books.
     */
    private int progressSaveCounter = 4;
    /**
     * The overall percentage shown in the notification and broadcast. Download progress is scaled
     * into the first 90 percent, then the unpack timer raises it by one per tick.
     */
    private int percent = 0;
    /**
     * Byte counts of a two-part book. The record fields track the sub-book file and the book
     * fields the main file, so case 5 can add them into one figure; each pair stays 0 until its
     * part reports.
     */
    private int recordSize;
    private int recordDownloaded;
    private int bookSize;
    private String bookName;
    /**
     * Set per part by case 8, or up front by the resume path in startNextDownload. The book is
     * marked downloaded only once both flags are true.
     */
    private boolean recordCompleted = false;
    private boolean bookCompleted = false;
    /**
     * Set by a DownloadRunnable whose download threw. It ends the one-second wait in
     * startNextDownload so the worker stops waiting for the other part.
     */
    private boolean downloadFailed = false;
    private int bookDownloaded;
    private CancelReceiver cancelReceiver;
    private PauseReceiver pauseReceiver;
    private CleanReceiver cleanReceiver;
    private DownloadHandler downloadHandler;
    /**
     * Drives time-based unpacking progress started by case 6. Pause, cancel, clean, error, unpack
     * failure and completion all cancel it.
     */
    private Timer progressTimer;
    /**
     * Store for progress and state. It is taken from DownloadQueue in onCreate and nulled in
     * onDestroy; the handler builds a new BookDownloadDao if a message arrives after that.
     */
    private BookDao downloadStore;
    private DownloadNotifier notifier;
    private String userId;
    /**
     * Downloaders started for the current book. The receivers and the error path stop entries by
     * book id, and the worker loop removes a book's entries after startNextDownload returns.
     */
    private List<BookFileDownloader> downloadTasks;


    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        this.cancelReceiver = new CancelReceiver();
        this.pauseReceiver = new PauseReceiver();
        this.cleanReceiver = new CleanReceiver();
        // Created on the main thread, so handleMessage runs there even though the downloads run on
        // worker threads.
        this.downloadHandler = new DownloadHandler();
        downloadTasks = new ArrayList<BookFileDownloader>();
        // The user id keys the shelf lookup in the worker loop and is handed to every downloader.
        userId = UserUtil.getUid(context);
        notifier =
                DownloadNotifier.getInstance(context, SplashActivity.class, "下载", R.drawable.ic_launcher);
        // Registered before the worker thread starts, so pause, cancel and connectivity broadcasts
        // already reach the service during the first download.
        registerReceivers();
        downloadStore = DownloadQueue.getDao();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Gives this worker thread a Looper, which Android requires of a thread that
                // builds a Handler or Toast, as the toast calls in startNextDownload may.
                Looper.prepare();
                List<DownLoadBook> books = DownloadQueue.getQueue();
                // Takes the head of the queue each round and rereads the queue at the end. Books
                // added during a download are therefore picked up, and a queue emptied by
                // pauseAllDownloads ends the loop.
                while (books.size() > 0) {
                    DownLoadBook book = books.get(0);
                    DownloadQueue.setCurrentBook(book);
                    // Blocks until the current book's downloaders return, or until an early check
                    // (empty path, no network, too little space) bails out.
                    startNextDownload();
                    DownloadQueue.dequeue(book);
                    if (downloadTasks != null) {
                        try {
                            for (int i = 0; i < downloadTasks.size(); i++) {
                                // Drops the finished book's downloaders before moving on to the
                                // next book.
                                if (downloadTasks.get(i).getBookId().equals(book.getBookId())) {
                                    downloadTasks.remove(i);
                                }
                            }
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // A book deleted meanwhile, or whose download failed (the shelf starts it over
                    // from state 0), keeps no zip; a paused one (state 4) resumes from its zip.
                    DownLoadBook record = new BookShelfDao(context).getDownloadInfo(book.getBookId(), userId);
                    if (record == null || record.getLoadState() == 0) {
                        // Walks the book and each chained sub-book. For each, it deletes the file
                        // named by the last URL segment from the book directory; for example, a
                        // URL ending in /a/b.zip removes b.zip.
                        for (DownLoadBook part = book; part != null; part = part.getSubBook()) {
                            String zipUrl = part.getDownLoadPath();
                            AppUtils.deleteFile(AppUtils.getExternalStoragePath() + File.separator + AppConfig.getBookPath()
                                    + File.separator + zipUrl.substring(zipUrl.lastIndexOf("/") + 1));
                        }
                    }
                    books = DownloadQueue.getQueue();
                }
                // 如果队列已经没有书籍则终止服务
                stopSelf();
                // Quitting before loop() makes loop() return straight away, so the thread ends
                // here.
                Looper.myLooper().quit();
                Looper.loop();
            }
        }).start();
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses the default start mode. Books queued later are picked up by the worker loop, not
        // read from the intent.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        // Pauses first, while downloadStore and the notifier still exist, because
        // pauseAllDownloads writes states through the store and cancels the notification.
        pauseAllDownloads();
        unregisterReceiver(cancelReceiver);
        unregisterReceiver(pauseReceiver);
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(cleanReceiver);
        cancelReceiver = null;
        connectivityReceiver = null;
        // Nulled so that handler messages arriving later make a new BookDownloadDao instead of
        // using this one.
        this.downloadStore = null;
        super.onDestroy();
    }

    /**
     * 取消下载
     */
    final class CancelReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Listens on the same downloadUpdate action the service broadcasts on. Only cmd 4
            // acts, so the service's own -1, 0, 5, 6, 7 and 8 broadcasts fall through the switch.
            int cmd = intent.getIntExtra("cmd", -1);
            switch (cmd) {
                case 4:
                    String bookId = intent.getStringExtra("bookid");
                    if (downloadTasks != null) {
                        for (int i = 0; i < downloadTasks.size(); i++) {
                            if (downloadTasks.get(i).getBookId().equals(bookId)) {
                                // Flags every task of the given book as stopped; the tasks stay in
                                // the list.
                                downloadTasks.get(i).setStopped(true);
                            }
                        }
                    }
                    // a cancelled unpacking reports nothing more: its progress stops here
                    if (progressTimer != null) {
                        progressTimer.cancel();
                        progressTimer = null;
                    }
                    break;
            }
        }
    }

    /**
     * 暂停全部下载
     */
    final class PauseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Has the same effect as losing the network: each waiting book is set to state 4, the
            // tasks stop and the queue is cleared.
            pauseAllDownloads();
        }
    }

    /**
     * 删除数据库缓存
     */
    final class CleanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only while a book is current. Each task clears its stored data, and the unpack
            // timer is stopped.
            if (DownloadQueue.getCurrentBook() != null && downloadTasks != null) {
                for (BookFileDownloader downloadTask : downloadTasks) {
                    downloadTask.clearDatabaseData();
                    if (progressTimer != null) {
                        progressTimer.cancel();
                    }
                    progressTimer = null;
                }
            }
        }
    }


    /**
     * Initialised with the instance, so it already exists when registerReceivers runs in onCreate.
     * It reacts only to a lost connection; reconnecting starts nothing.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!NetworkUtil.isConnected(context)) {
                pauseAllDownloads();
            }
        }
    };

    /**
     * 开始下载
     */
    private void startNextDownload() {
        DownLoadBook downloadBook = DownloadQueue.getCurrentBook();
        if (downloadBook != null) {
            bookName = downloadBook.getBookName();
            String url = downloadBook.getDownLoadPath();
            // The file name is the text after the last slash, so .../books/123.zip gives 123.zip.
            String fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
            String path = AppUtils.getExternalStoragePath() + File.separator + AppConfig.getBookPath();
            Logger.info("startDownloadFile", "path = " + path +
                    " downloadUrl = " + url);
            // An empty path or URL ends this book as an error before any task is created.
            if (StringUtil.isEmpty(path) || StringUtil.isEmpty(url)) {
                Logger.info("startDownloadFile", "queue downloadBook = " + downloadBook.toString());
                handleDownloadError(downloadBook.getBookId());
                return;
            }
            FileUtil.createDir(path);
            // No network pauses every book rather than failing only this one. The cleared queue
            // then ends the worker loop after this method returns.
            if (!NetworkUtil.isConnected(context)) {
                pauseAllDownloads();
                // 无网络
                ToastUtil.showToast(context, R.string.no_internet);
                return;
            }
            // This log checks the storage root, while the decision below checks the book
            // directory.
            Logger.info("startDownloadFile", "storage/sdcard0/ checkspace = "
                    + StorageUtils.hasFreeSpace(50, AppUtils.getExternalStoragePath()));
            // Too little free space, judged by hasFreeSpace with 50, also pauses every book
            // instead of skipping this one.
            if (!StorageUtils.hasFreeSpace(50, path)) {
                pauseAllDownloads();
                AppUtils.showToast(context, R.drawable.tips_error,
                        R.string.need_bigger_sd);
                Logger.info("startDownloadFile", "手机存储卡剩余空间不够,无法下载");
                return;
            }
            BookFileDownloader downloader = null;
            try {

                // Three cases follow. A two-part book with a stored record resumes only its
                // unfinished part; a two-part book without a record fetches both parts in
                // parallel; any other book is fetched as one file.
                if (StringUtil.isNotEmpty(downloadBook.getState()) && downloadBook.getState().equals(
                        DownLoadBook.STATE_SCREEN_FILE)) {
                    // A stored record means one part finished on an earlier run, and its state is
                    // compared with the queued one.
                    DownLoadBook book = downloadStore.getDownloadingBook(downloadBook
                            .getBookId());
                    if (book != null) {
                        int size = book.getFileSize();
                        // If the stored state matches the queued state, the main file counts as
                        // done. Its stored size fills both book counters, so case 5 can add it to
                        // the sub-book's progress, and only the sub-book file is fetched.
                        if (book.getState().equals(downloadBook.getState())) {
                            bookSize = size;
                            bookDownloaded = size;
                            bookCompleted = true;
                            String urlChild =
                                    downloadBook.getSubBook().getDownLoadPath();
                            String fileNameChild =
                                    urlChild.substring(urlChild.lastIndexOf("/") + 1, urlChild
                                            .length());
                            downloader =
                                    new BookFileDownloader(downloadBook
                                            .getBookId(), downloadBook.getSubBook()
                                            .getDownLoadPath(), path, fileNameChild, 4,
                                            downloadHandler, context, userId, downloadStore,
                                            downloadBook.getSubBook().getState());
                            downloadTasks.add(downloader);
                            downloader.startDownload();
                            // startDownload runs on this worker thread, so stopDownload follows
                            // once it returns.
                            downloader.stopDownload();
                        } else {
                            // Otherwise the sub-book counts as done with the stored size, and only
                            // the main file is fetched under the queued state.
                            recordSize = size;
                            recordDownloaded = size;
                            recordCompleted = true;
                            downloader =
                                    new BookFileDownloader(downloadBook
                                            .getBookId(), url, path,
                                            fileName, 4, downloadHandler, context, userId,
                                            downloadStore, downloadBook.getState());
                            downloadTasks.add(downloader);
                            downloader.startDownload();
                            downloader.stopDownload();
                        }

                    } else {
                        // No record: both files are downloaded, each with its own state, so the
                        // two parts can be told apart.
                        final BookFileDownloader downloaderBook =
                                new BookFileDownloader(downloadBook.getBookId(),
                                        url, path, fileName, 4, downloadHandler, context,
                                        userId, downloadStore, downloadBook.getState());
                        String urlChild = downloadBook.getSubBook().getDownLoadPath();
                        String fileNameChild =
                                urlChild.substring(urlChild.lastIndexOf("/") + 1, urlChild
                                        .length());
                        final BookFileDownloader downloaderRecord =
                                new BookFileDownloader(downloadBook.getBookId(),
                                        downloadBook.getSubBook().getDownLoadPath(), path,
                                        fileNameChild, 4, downloadHandler, context, userId,
                                        downloadStore, downloadBook.getSubBook().getState());
                        // Cleared before the threads start, so a failure from an earlier book does
                        // not end this wait at once.
                        downloadFailed = false;
                        downloadTasks.add(downloaderBook);
                        downloadTasks.add(downloaderRecord);
                        new Thread(new DownloadRunnable(downloaderBook)).start();
                        new Thread(new DownloadRunnable(downloaderRecord)).start();
                        // 等待书籍与讲解两个下载线程结束
                        while (!downloadFailed
                                && (downloaderBook.isDownloading() || downloaderRecord.isDownloading())) {
                            // Polls once a second. If either part fails it sets downloadFailed,
                            // and the wait ends even if the other part is still running.
                            Thread.sleep(1000);
                        }
                        // Both downloaders are stopped, whether the wait ended normally or through
                        // a failure.
                        downloaderBook.stopDownload();
                        downloaderRecord.stopDownload();
                    }
                } else {
                    // A single-file book is built with the constructor that takes no state.
                    downloader =
                            new BookFileDownloader(downloadBook.getBookId(), url, path,
                                    fileName, 4, downloadHandler, context, userId, downloadStore);
                    downloadTasks.add(downloader);
                    downloader.startDownload();
                    downloader.stopDownload();
                }
            } catch (Exception e) {
                // downloader is set only on the single-task paths; in the two-thread path each
                // DownloadRunnable reports its own error.
                if (downloader != null) {
                    downloader.stopDownload();
                }
                handleDownloadError(downloadBook.getBookId());
            }
        }
    }

    /**
     * 多线程包装
     */
    private class DownloadRunnable implements Runnable {
        private BookFileDownloader task;

        public DownloadRunnable(BookFileDownloader downloadTask) {
            this.task = downloadTask;
        }

        @Override
        public void run() {
            // A failure is caught here, where the polling loop could not see it. The task is
            // marked idle, its database is closed, and downloadFailed is set so startNextDownload
            // stops waiting.
            try {
                task.startDownload();
            } catch (Exception e) {
                task.setDownloading(false);
                task.closeDb();
                downloadFailed = true;
                handleDownloadError(task.getBookId());
                Logger.debug(this.getClass().getSimpleName(), e.toString());
            }
        }
    }

    /**
     * 下载消息处理
     */
    private class DownloadHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // One intent per message; in case 6 the timer task keeps reusing this one.
            Intent intent = new Intent();
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) msg.obj;
            String bookId = (String) map.get("bookid");
            String bookType = (String) map.get("bookType");
            int cmd = msg.what;
            if (downloadStore == null) {
                downloadStore = new BookDownloadDao(context);
            }
            switch (cmd) {
                // Error: the book's tasks are stopped and the counters reset, so the next book
                // starts from zero.
                case -1:
                    Logger.debug("BookDownloadService", "下载出错");
                    handleDownloadError(bookId);
                    if (progressTimer != null) {
                        progressTimer.cancel();
                        progressTimer = null;
                    }
                    resetProgress();
                    break;
                case 5:
                    int downloadSize = (Integer) map.get("downloadSize");
                    int size = (Integer) map.get("size");
                    // This local shadows the field, which is why the field is written as
                    // BookDownloadService.this.percent below.
                    int percent = (Integer) map.get("percent");
                    // For a two-part book, the reporting part's counters are updated and both
                    // parts are combined into one figure.
                    if (StringUtil.isNotEmpty(bookType) && !DownLoadBook.STATE_NONE.equals(bookType)) {
                        if (DownLoadBook.STATE_SCREEN_FILE.equals(bookType)) {
                            bookDownloaded = downloadSize;
                            bookSize = size;
                        } else if (DownLoadBook.STATE_SCREEN_CHILD.equals(bookType)) {
                            recordDownloaded = downloadSize;
                            recordSize = size;
                        }
                        downloadSize = bookDownloaded + recordDownloaded;
                        size = bookSize + recordSize;
                        // Example: main 30 of 100 and sub 10 of 50 give 40 of 150, which is 26
                        // percent, shown as 23 after the 0.9 scale.
                        percent = (int) (((float) ((downloadSize / (float) size)) * 100));
                        // Until both parts have reported a size nothing is shown; the first
                        // message from each part only fills its counters.
                        if (bookSize == 0 || recordSize == 0) {
                            Logger.debug(this.getClass().getSimpleName(), "sizeFile " + bookSize);
                            return;
                        }
                        Logger.debug(this.getClass().getSimpleName(), "文件总大小：：" + size);
                        Logger.debug(this.getClass().getSimpleName(), "下载总大小：：" + downloadSize);
                    }
                    Logger.debug(this.getClass().getSimpleName(), "下载进度：：" + percent);
                    // Downloading fills at most 90 percent; the unpack timer covers the rest.
                    BookDownloadService.this.percent = (int) (percent * 0.90f);
                    notifier.updateProgress(BookDownloadService.this.percent, bookName);
                    // Once the size is reached, nothing is saved or broadcast here; cases 6 and 8
                    // take over.
                    if (downloadSize < size) {
                        // Keeps the in-memory queue entry in step with the latest byte count
                        // between database writes.
                        DownloadQueue.getCurrentBook().setDownLoadSize(downloadSize);
                        progressSaveCounter++;
                        // 保存下载进度数据库
                        if (progressSaveCounter > 4) {
                            downloadStore.updateDownloadSize(bookId, downloadSize);
                            progressSaveCounter = 0;
                        }
                        // 发送下载广播
                        intent.setAction("com.obdera.frame.downloadUpdate");
                        intent.putExtra("cmd", 5);
                        intent.putExtra("bookid", bookId);
                        intent.putExtra("downloadSize", downloadSize);
                        intent.putExtra("size", size);
                        intent.putExtra("percent", BookDownloadService.this.percent);
                        sendBroadcast(intent);
                    }
                    break;
                case 6:
                    // For a two-part book, unpacking progress starts only when both parts report
                    // full sizes. Each part's case 6 that arrives earlier just breaks out.
                    if ((StringUtil.isNotEmpty(bookType) && !DownLoadBook.STATE_NONE.equals(bookType))) {
                        boolean isBook = bookSize != 0 && bookDownloaded == bookSize;
                        boolean isChild =
                                recordSize != 0 && recordDownloaded == recordSize;
                        if (isBook && !isChild) {
                            break;
                        } else if (!isBook && isChild) {
                            break;
                        } else if (!isBook && !isChild) {
                            break;
                        }
                    }
                    // Starts ticking one second after unpacking begins, then every two seconds.
                    progressTimer = new Timer();
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            // Runs on the timer's own thread, not the handler's.
                            BookDownloadService.this.percent += 1;
                            notifier.updateProgress(BookDownloadService.this.percent, bookName);
                            Logger.debug("main", "定时任务执行::" + BookDownloadService.this.percent);
                            // Percent is held below 99: from 98 on, each tick shows 99 in the
                            // notification and broadcasts 98.
                            if (BookDownloadService.this.percent >= 99) {
                                BookDownloadService.this.percent = 98;
                            }
                            // 发送下载广播
                            intent.setAction("com.obdera.frame.downloadUpdate");
                            intent.putExtra("cmd", 5);
                            intent.putExtra("bookid", bookId);
                            intent.putExtra("percent", BookDownloadService.this.percent);
                            sendBroadcast(intent);
                        }
                    };

                    progressTimer.scheduleAtFixedRate(timerTask, 1000, 2000);
                    Logger.debug("BookDownloadService", "解压中");
                    // Tells listeners that unpacking has begun.
                    intent.setAction("com.obdera.frame.downloadUpdate");
                    intent.putExtra("cmd", 6);
                    intent.putExtra("bookid", bookId);
                    sendBroadcast(intent);
                    break;
                case 7:
                    Logger.debug("BookDownloadService", "文件解压失败");
                    // Unpacking failed: the book's tasks are dropped, listeners get cmd 7, the
                    // timer stops and the counters reset.
                    if (downloadTasks != null) {
                        for (int i = 0; i < downloadTasks.size(); i++) {
                            if (downloadTasks.get(i).getBookId().equals(bookId)) {
                                downloadTasks.remove(i);
                            }
                        }
                    }
                    intent.setAction("com.obdera.frame.downloadUpdate");
                    intent.putExtra("cmd", 7);
                    intent.putExtra("bookid", bookId);
                    sendBroadcast(intent);
                    if (progressTimer != null) {
                        progressTimer.cancel();
                        progressTimer = null;
                    }
                    resetProgress();
                    break;
                case 8:
                    // A two-part book completes only when both parts have reported completion. Any
                    // type other than the main-file state counts as the sub-book.
                    if ((StringUtil.isNotEmpty(bookType) && !DownLoadBook.STATE_NONE.equals(bookType))) {
                        if (DownLoadBook.STATE_SCREEN_FILE.equals(bookType)) {
                            bookCompleted = true;
                        } else {
                            recordCompleted = true;
                        }
                        Logger.info(BookDownloadService.class.getSimpleName(),
                                "DownloadBroadcastCMDConstants.COMPLETED , bookCompleted = "
                                        + bookCompleted + ", recordCompleted = " + recordCompleted);
                        // 标记文件下载成功的对应类型
                        downloadStore.markDownloadFlag(bookId, bookType);
                        if (!bookCompleted || !recordCompleted) {
                            break;
                        }
                    }
                    Logger.debug("BookDownloadService", "下载并解压完成");
                    // 标记为下载完成
                    downloadStore.markDownloaded(bookId);
                    // Clears the progress notification once both parts, or the single file, are
                    // done.
                    notifier.cancel();
                    intent.setAction("com.obdera.frame.downloadUpdate");
                    intent.putExtra("cmd", 8);
                    intent.putExtra("bookid", bookId);
                    sendBroadcast(intent);
                    if (progressTimer != null) {
                        progressTimer.cancel();
                        progressTimer = null;
                    }
                    resetProgress();
                    break;
            }
        }
    }

    /**
     * 重置文件下载进度
     *
     * @Title: resetProgress
     */
    private void resetProgress() {
        // Clears the two-part counters and flags; percent, downloadFailed and progressSaveCounter
        // keep their values.
        bookDownloaded = 0;
        recordDownloaded = 0;
        bookSize = 0;
        recordSize = 0;
        bookCompleted = false;
        recordCompleted = false;
    }

    /**
     * 注册广播监听器
     *
     * @Title: registerReceivers
     */
    private void registerReceivers() {
        // Registers four receivers: cancel on downloadUpdate, connectivity on the system change
        // action, and pause and clean on their own action names. onDestroy unregisters all four.
        IntentFilter ifCancel = new IntentFilter();
        ifCancel.addAction("com.obdera.frame.downloadUpdate");
        registerReceiver(this.cancelReceiver, ifCancel);
        IntentFilter ifConnectionChange = new IntentFilter();
        ifConnectionChange.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(connectivityReceiver, ifConnectionChange);
        IntentFilter ifPause = new IntentFilter();
        ifPause.addAction("pauseFileDownloader");
        registerReceiver(this.pauseReceiver, ifPause);
        IntentFilter ifClean = new IntentFilter();
        ifClean.addAction("cleanFileDownloader");
        registerReceiver(this.cleanReceiver, ifClean);
    }

    /**
     * 暂停全部下载
     *
     * @Title: pauseAllDownloads
     */
    private void pauseAllDownloads() {
        // Writes state 4 for every waiting book, stops all tasks, clears the queue and broadcasts
        // cmd 0. With an empty queue only the unpack timer and the notification are cancelled.
        List<DownLoadBook> books = DownloadQueue.getQueue();
        if (books != null && books.size() > 0) {
            for (DownLoadBook book : books) {
                // Each waiting book, including the current one if it is still queued, is written
                // as paused.
                downloadStore.updateLoadState(book.getBookId(), 4);
            }
            if (DownloadQueue.getCurrentBook() != null && downloadTasks != null) {
                for (BookFileDownloader downloadTask : downloadTasks) {
                    downloadTask.setStopped(true);
                }
            }
            // Clearing the queue ends the worker loop once the current book returns, and the loop
            // then stops the service.
            DownloadQueue.clearQueue();
            Intent intent = new Intent();
            intent.setAction("com.obdera.frame.downloadUpdate");
            intent.putExtra("cmd", 0);
            sendBroadcast(intent);

        }
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        // Runs even with an empty queue, so onDestroy always cancels the notification.
        notifier.cancel();
    }

    /**
     * 处理下载出错
     *
     * @Title: handleDownloadError
     */
    private void handleDownloadError(String bookId) {
        // Stops the book's tasks, cancels the notification and broadcasts cmd -1 with the book id.
        // The counters are reset only by the handler's -1 case.
        Logger.info("BookDownloadService", "downloadError bookId = " + bookId);
        if (downloadTasks != null) {
            for (int i = 0; i < downloadTasks.size(); i++) {
                if (downloadTasks.get(i).getBookId().equals(bookId)) {
                    downloadTasks.get(i).setStopped(true);
                }
            }
        }
        notifier.cancel();
        Intent intent = new Intent();
        intent.setAction("com.obdera.frame.downloadUpdate");
        intent.putExtra("cmd", -1);
        intent.putExtra("bookid", bookId);
        sendBroadcast(intent);

    }

}
