/*
 * Declares the record operations that BookDownloadManager, DownloadQueue and BookFileDownloader
 * call by book id, so they work against this type rather than a database class; the constructor
 * takes a Context but keeps nothing from it.
 */
package com.obdera.chinaacc.ebook.shelf.download;

import android.content.Context;

import com.obdera.chinaacc.ebook.shopping.model.DownLoadBook;

/**
 * 电子书下载记录的数据操作
 */

public abstract class BookDao {
    public abstract void markDownloaded(String bookId);

    public abstract void updateDownloadSize(String bookId, int downloadSize);

    public abstract void updateLoadStateAndSize(String bookId, int loadState, int downloadSize);

    public abstract void markDownloading(String bookId, int fileSize, String downloadUrl);

    public abstract void markDownloadFlag(String bookId, String type);

    public abstract DownLoadBook getDownloadingBook(String bookId);

    public abstract void updateLoadState(String bookId, int loadState);

    public BookDao(Context context) {
    }
}
