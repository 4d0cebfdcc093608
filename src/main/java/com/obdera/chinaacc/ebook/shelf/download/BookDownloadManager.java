/*
 * Coordinates e-book downloads from the UI side. It keeps a list of book ids being fetched or
 * waiting, adds books to the static DownloadQueue, writes load states through a BookDownloadDao
 * and starts BookDownloadService. Pause and cancel remove a book from both the queue and the id
 * list. Only the book that is DownloadQueue's current one also gets a broadcast with cmd 4 and its
 * id. A new instance clears the queue and installs its DAO there, so books already waiting are
 * dropped.
 */
package com.obdera.chinaacc.ebook.shelf.download;

import android.content.Context;
import android.content.Intent;

import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.shopping.model.DownLoadBook;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.FileUtil;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.widget.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 电子书的下载
 * 
 */

public class BookDownloadManager {

  private static BookDownloadManager instance;
  protected Context context;
  /**
   * Created lazily by ensureIdList; addDownloadingId does not check for duplicates, startDownload
   * does.
   */
  protected List<String> downloadingIds;
  private BookDao dao;

  /**
   * Only the first call creates the instance, so the Context passed then stays in a static field
   * and later arguments are ignored.
   */
  public static BookDownloadManager getInstance(Context context) {
    if (BookDownloadManager.instance == null) {
      BookDownloadManager.instance =
          new BookDownloadManager(context);
    }
    return BookDownloadManager.instance;
  }

  public BookDownloadManager(Context context) {
    this.context = context;
    this.dao = new BookDownloadDao(context);
    DownloadQueue.clearQueue();
    // For a fresh object the list is still null, so this does nothing; the queue clear above is
    // what resets shared state.
    clearDownloadingIds();
    DownloadQueue.setDao(this.dao);
  }

  public void deleteBook(DownLoadBook book) {
    if (book != null) {
      String data = book.getDownLoadPath();
      // 获取电子书在本地存储的具体位置
      String bookName = data.substring(data.lastIndexOf("/") + 1, data.length());
      // The zip lies in the download folder under its file name, the unpacked book in the book
      // folder under its id; both are removed.
      String zipFile =
          AppUtils.getExternalStoragePath() + File.separator + AppConfig.getDownloadPath()
              + File.separator + bookName;
      String bookFile =
          AppUtils.getExternalStoragePath() + File.separator + AppConfig.getBookPath()
              + File.separator + book.getBookId();
      // 删除压缩文件
      if (StringUtil.isNotEmpty(zipFile)) {
        FileUtil.delete(zipFile);
      }
      // 删除电子书文件
      if (StringUtil.isNotEmpty(bookFile)) {
        FileUtil.delete(bookFile);
      }
      // 更新数据库记录
      book.setLoadState(0);
      this.dao.updateLoadState(book.getBookId(), book.getLoadState());
      if (book.getSubBook() != null) {
        // 递归删除其子电子书
        deleteBook(book.getSubBook());
      }
    }
  }

  public void clearDownloadingIds() {
    if ((this.downloadingIds != null) && (!this.downloadingIds.isEmpty()))
      this.downloadingIds.clear();
  }

  /**
   * Scans the whole list; true if any entry equals bookId, false for a null or empty list.
   */
  public boolean isDownloading(String bookId) {
    boolean flag = false;
    if (this.downloadingIds != null && !this.downloadingIds.isEmpty()) {
      Iterator<String> iter = this.downloadingIds.iterator();
      while (true) {
        if (!iter.hasNext())
          return flag;
        String str = (String) iter.next();
        if (str.equals(bookId)) {
          flag = true;
        }
      }
    }
    return flag;
  }

  public void pauseAll() {
    // Only sends the pauseFileDownloader broadcast; queue, id list and stored states stay as they
    // are.
    Logger.d("main", "取消当前所有下载");
    Intent intent = new Intent();
    intent.setAction("pauseFileDownloader");
    this.context.sendBroadcast(intent);
  }


  /**
   * 取消下载中或等待中的
   * */
  public void pauseDownload(String bookId) {
    // Books not in the id list are ignored. The current book goes through cancelDownload;
    // otherwise the queue is searched for a waiting copy.
    if (isDownloading(bookId)) {
      List<DownLoadBook> queue = DownloadQueue.getQueue();
      // 取消下载中的
      if ((queue != null) && (queue.size() > 0)
          && (DownloadQueue.getCurrentBook().getBookId().equals(bookId))) {
        cancelDownload("", DownloadQueue.getCurrentBook());
        return;
      }

      // 取消等待中的
      Iterator<DownLoadBook> iter = queue.iterator();
      while (true) {
        if (!iter.hasNext())
          return;
        DownLoadBook downLoadBook = (DownLoadBook) iter.next();
        if (!downLoadBook.getBookId().equals(bookId))
          continue;
        // A waiting book has no running downloader, so only its state, queue entry and id change.
        this.dao.updateLoadState(downLoadBook.getBookId(), 4);
        DownloadQueue.removeById(bookId);
        removeDownloadingId(bookId);
        return;
      }
    }
  }

  protected void startDownload(String tag, DownLoadBook book) {
    // The book is appended even if already queued; only the id list is checked for duplicates.
    DownloadQueue.enqueue(book);
    if (getDownloadingIds() != null) {
      boolean isExist = getDownloadingIds().contains(book.getBookId());
      if (!isExist) {
        addDownloadingId(book.getBookId());
      }
    } else {
      addDownloadingId(book.getBookId());
    }
    Intent intent = new Intent(this.context, BookDownloadService.class);
    // Started on every call; Android delivers a repeated start to a service that is already
    // running.
    this.context.startService(intent);
  }

  public void resumeDownload(String tag, DownLoadBook book, int index) {
    // State 2 is stored before the book is queued.
    book.setLoadState(2);
    this.dao.updateLoadState(book.getBookId(), book.getLoadState());
    startDownload("", book);
  }

  public void cancelDownload(String tag, DownLoadBook book) {
    //取消当前下载
    DownLoadBook currentBook = DownloadQueue.getCurrentBook();
    // Only the running book gets the broadcast; a waiting book is just removed below.
    if (currentBook != null && currentBook.getBookId().equals(book.getBookId())) {
      Logger.d("main", "暂停当前下载");
      Intent intent = new Intent();
      intent.putExtra("cmd", 4);
      intent.putExtra("bookid", book.getBookId());
      intent.setAction("com.obdera.frame.downloadUpdate");
      this.context.sendBroadcast(intent);
    }

    DownloadQueue.removeById(book.getBookId());
    removeDownloadingId(book.getBookId());
    book.setLoadState(4);
    // State 4 is stored with the downloaded size the caller's book carries.
    this.dao.updateLoadStateAndSize(book.getBookId(),
        book.getLoadState(), book.getDownLoadSize());
  }
  
  public void startDownloadChecked(String tag, DownLoadBook book, int index)
  {
    // An empty download path shows a toast and changes nothing; otherwise the book is queued first
    // and state 2 written afterwards.
    if (StringUtil.isEmpty(book.getDownLoadPath()))
    	ToastUtil.show(this.context, "下载地址是空的，请与客服联系");
    else
    {
      startDownload("", book);
      book.setLoadState(2);
      this.dao.updateLoadState(book.getBookId(), book.getLoadState());
    }
  }
  
  private void ensureIdList() {
    if (downloadingIds == null)
      downloadingIds = new ArrayList<String>();
  }
  
  public void addDownloadingId(String bookId) {
    ensureIdList();
    downloadingIds.add(bookId);
  }
  
  public List<String> getDownloadingIds() {
    ensureIdList();
    return downloadingIds;
  }
  
  public void removeDownloadingId(String bookId) {
    if (this.downloadingIds != null)
      try {
        // remove(Object) drops only the first equal id.
        this.downloadingIds.remove(bookId);
        return;
      } catch (Exception e) {
        e.printStackTrace();
      }
  }
}
