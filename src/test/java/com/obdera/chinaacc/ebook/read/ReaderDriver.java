/*
 * Shared helpers that reset the reader's stored state and drive ReadActivity for the other reader
 * tests. clearBooks wipes the sample book's files, the reader tables, style preferences, style
 * caches and the login. open starts the activity with the shelf's extras and blocks in waitForPage
 * until a page is ready. swipe sends a drag, runs the curl to its end and waits again. waitForPage
 * and lastPageOfChapter read static state from ReadPage, ReadView and BookCatalog, so they are
 * meant to be called after open.
 */
package com.obdera.chinaacc.ebook.read;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.read.data.BookCatalog;
import com.obdera.chinaacc.ebook.read.data.ReadPage;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.read.view.ReadView;
import com.obdera.chinaacc.ebook.testing.Wait;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Drives the reader as the shelf starts it and as a finger turns its pages. */
final class ReaderDriver {

    private ReaderDriver() {
    }

    /**
     * A fresh reader: no local copies of the sample book (fetched again), no marks, notes,
     * bookmarks or positions from an earlier test, default settings, logged out.
     */
    static void clearBooks() {
        // Both the free and the bought copy are removed, so whichever path open takes has to fetch
        // the book again.
        delete(new java.io.File(ReadActivity.freeBookDir, "2001"));
        delete(new java.io.File(ReadActivity.buyBookDir, "2001"));
        android.database.sqlite.SQLiteDatabase db = com.obdera.frame.db.DatabaseManager.getInstance().getDatabase();
        // Only the rows are deleted; the four tables the reader writes stay in place.
        for (String table : new String[] { "user_action_record", "user_note", "bookmark", "read_position_record" }) {
            db.execSQL("delete from " + table);
        }
        com.obdera.chinaacc.ebook.app.config.AppPreferences prefs = com.obdera.chinaacc.ebook.app.config.AppPreferences.getInstance();
        prefs.setReadFirstRun(false);
        prefs.setReadTextSize(18);
        prefs.setReadTheme(0);
        prefs.setNightModel(false);
        prefs.setModelOfTurnPage(0);
        // ReaderStyle's caches and paints are reset after the preferences, so styles cached by an
        // earlier test do not outlive these defaults.
        com.obdera.chinaacc.ebook.read.data.ReaderStyle.resetCache();
        com.obdera.chinaacc.ebook.read.data.ReaderStyle.resetPaints();
        com.obdera.chinaacc.ebook.app.entity.PageExtra.setLoggedIn(false);
        com.obdera.chinaacc.ebook.app.entity.PageExtra.setUserId("");
    }

    /**
     * Deletes depth first: listFiles gives null for a plain file or a missing path, so those skip
     * the loop, and children go before their folder because File.delete fails on a non-empty
     * directory. Failed deletes are ignored.
     */
    private static void delete(java.io.File f) {
        java.io.File[] children = f.listFiles();
        if (children != null) {
            for (java.io.File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    static ActivityController<ReadActivity> open(String bookId, boolean isBuy) throws InterruptedException {
        Intent intent = new Intent().putExtra("bookId", bookId).putExtra("isBuy", isBuy)
                .putExtra("bookName", "初级会计实务辅导");
        // setup() takes the activity through create, start, resume and visible, but the chapter
        // loads in the background, hence waitForPage.
        ActivityController<ReadActivity> c = Robolectric.buildActivity(ReadActivity.class, intent).setup();
        waitForPage();
        return c;
    }

    /** Waits (main looper and network) until the current chapter is laid out and drawn. */
    static void waitForPage() throws InterruptedException {
        // Needs page slot 2's bitmap drawn, a non-negative chapter index and a non-empty label
        // list for that chapter; the index test comes first because the index is then used to look
        // up the list.
        Wait.until(() -> ReadPage.getInstance(2).bitmap != null && ReadView.getHtmlIndex() >= 0
                && !BookCatalog.getInstance().getPages().isEmpty()
                && BookCatalog.getInstance().getPages().get(ReadView.getHtmlIndex()).labels != null
                && !BookCatalog.getInstance().getPages().get(ReadView.getHtmlIndex()).labels.isEmpty());
        // One last idle runs whatever was posted while waiting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ReadView view(ReadActivity activity) {
        return (ReadView) activity.findViewById(R.id.read);
    }

    /** A horizontal swipe across the page; the curl's scroller is run to its end. */
    static void swipe(ReadView view, float fromX, float toX) throws InterruptedException {
        // Sends down, four moves every 20 ms that each cover a quarter of the distance, then up at
        // 100 ms, all at mid-height; for 400 to 100 the moves land at 325, 250, 175 and 100.
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 4, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
        // Sixty steps of 50 ms move the clock three seconds, calling computeScroll each time as
        // drawing would, so the curl's scroller reaches its end before the wait.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            view.computeScroll();
        }
        waitForPage();
    }

    static int lastPageOfChapter() {
        // The last label's index in the current chapter; it throws if that chapter has no labels
        // yet.
        return BookCatalog.getInstance().getPages().get(ReadView.getHtmlIndex()).labels.size() - 1;
    }
}
