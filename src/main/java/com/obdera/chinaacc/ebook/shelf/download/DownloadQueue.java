/*
 * Holds download state shared process-wide in static fields: the books waiting or being fetched,
 * the book marked current, and the DAO that BookDownloadManager installs.
 */
package com.obdera.chinaacc.ebook.shelf.download;

import java.util.ArrayList;
import java.util.Iterator;

import com.obdera.chinaacc.ebook.shopping.model.DownLoadBook;
import com.obdera.frame.log.Logger;

public class DownloadQueue {
    private static ArrayList<DownLoadBook> queue;
    private static DownLoadBook currentBook;
    private static BookDao dao;

    public static DownLoadBook getCurrentBook() {
        return currentBook;
    }

    /**
     * Created on first use, so callers never get null.
     */
    public static ArrayList<DownLoadBook> getQueue() {
        if (queue == null)
            queue = new ArrayList();
        return queue;
    }

    public static void setCurrentBook(DownLoadBook book) {
        currentBook = book;
    }

    /**
     * Books are appended without a duplicate check, so the same book can appear twice.
     */
    public static void enqueue(DownLoadBook book) {
        getQueue();
        if (queue != null)
            queue.add(book);
    }

    public static void dequeue(DownLoadBook book) {
        if (queue != null)
            queue.remove(book);
    }

    /**
     * Removes only the first book with this id; returning right after the removal keeps the
     * iterator from being used on a changed list.
     */
    public static void removeById(String bookId) {
        Iterator<DownLoadBook> iterator = getQueue().iterator();
        while (true) {
            if (!iterator.hasNext())
                return;
            DownLoadBook book = iterator.next();
            if (!book.getBookId().equals(bookId))
                continue;
            Logger.d("main", "移除下载队列中的某个");
            getQueue().remove(book);
            return;
        }
    }

    /**
     * currentBook is left as it is.
     */
    public static void clearQueue() {
        Logger.d("main", "清除下载队列");
        getQueue().clear();
    }

    public static BookDao getDao() {
        return dao;
    }

    public static void setDao(BookDao bookDao) {
        dao = bookDao;
    }
}
