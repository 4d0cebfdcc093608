/*
 * Local-database helpers for the shop tests: clear runs in every setUp, and majors runs before a
 * store is opened.
 */
package com.obdera.chinaacc.ebook.shopping;

import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.database.MajorDao;
import com.obdera.chinaacc.ebook.app.entity.BookInfo;
import com.obdera.chinaacc.ebook.shopping.db.ShopCartDao;
import com.obdera.frame.db.DBManager;

/** What the store tests share: no cart of earlier tests, the local majors. */
final class Shop {

    private Shop() {
    }

    /** The local cart and download rows of earlier tests are cleared (the database outlives a test). */
    static void clear() {
        new ShopCartDao(null).clearCart();
        DBManager.getInstance().getDatabase().execSQL("delete from book_download");
    }

    /** The majors the start screen keeps locally: the store has a tab per major. */
    static void majors(String... idAndName) {
        MajorDao dao = new MajorDao(null);
        dao.deleteAllMajors();
        // Arguments are id/name pairs; a trailing odd argument is skipped by i + 1 < length, and
        // page count is the pair's 1-based position, so ids "1" and "4" get 1 and 2.
        for (int i = 0; i + 1 < idAndName.length; i += 2) {
            BookInfo info = new BookInfo();
            info.setBookId(idAndName[i]);
            info.setBookName(idAndName[i + 1]);
            info.setPageCount(i / 2 + 1);
            dao.insertMajor(info);
        }
        // The first id becomes the lead major; called with no arguments, idAndName[0] throws.
        AppPreferences.getInstance().setLeadMajorId(idAndName[0]);
    }
}
