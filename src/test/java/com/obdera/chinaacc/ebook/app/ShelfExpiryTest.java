/*
 * Checks how the shelf treats bought books that have an end time. setUp seeds two purchases of
 * member 100001 on StandInServer: 2001 ends in five days and 2002 ended three days ago. The test
 * logs in and waits for the login's sync to store the purchases locally, then follows the app on
 * to MainActivity. The ended book must count as not bought and must leave the shelf, while the
 * ending book stays and brings up a popup reminder showing its title.
 */
package com.obdera.chinaacc.ebook.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.PopupWindow;

import com.obdera.chinaacc.ebook.shelf.db.BookShelfDao;
import com.obdera.chinaacc.ebook.shelf.model.Book;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.chinaacc.ebook.testing.StandIn;
import com.obdera.chinaacc.ebook.testing.Views;
import com.obdera.chinaacc.ebook.testing.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import standin.server.StandInServer;

/** Bought books that end: not bought once ended, a reminder when less than 10 days are left. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShelfExpiryTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Formats the current time plus the given days in the yyyy-MM-dd HH:mm:ss form passed to
     * seedPurchase; 24L makes the product a long, so the milliseconds cannot overflow int, and a
     * negative count gives a past time, e.g. -3 gives three days before now.
     */
    private static String inDays(int days) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(new Date(System.currentTimeMillis() + days * 24L * 3600 * 1000));
    }

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Phone.setUp();
        StandInServer.store().seedPurchase("100001", "2001", inDays(5));  // ends in 5 days
        StandInServer.store().seedPurchase("100001", "2002", inDays(-3)); // ended 3 days ago
    }

    @After
    public void tearDown() {
        StandIn.stop();
    }

    @Test
    public void expiredBookLeavesTheShelfAndEndingBookIsReminded() throws Exception {
        Activity login = Phone.login("student", "student123");
        final BookShelfDao dao = new BookShelfDao(app);
        // 2001 showing as bought is the sign that the sync has finished, so the check on 2002
        // below does not run before the data arrive.
        Wait.until(() -> dao.isBookPurchased("100001", "2001")); // the login's sync
        assertFalse(dao.isBookPurchased("100001", "2002")); // the ended purchase is not bought any more
        MainActivity main = (MainActivity) Phone.next(login);
        Wait.until(() -> {
            List<Book> books = dao.getShelfBooks("100001");
            // Waits until the shelf holds exactly one book and its download record is filled, so
            // the book-id check below runs on a finished list.
            return books != null && books.size() == 1 && books.get(0).getDownloadBook() != null;
        });
        assertEquals("2001", dao.getShelfBooks("100001").get(0).getBookId()); // 2002 was removed
        // The reminder is a popup window shown after the shelf loads, so the test waits until the
        // latest popup exists and is showing before reading its text.
        Wait.until(() -> shadowOf(app).getLatestPopupWindow() != null
                && shadowOf(app).getLatestPopupWindow().isShowing());
        PopupWindow reminder = shadowOf(app).getLatestPopupWindow();
        String text = Views.text(reminder.getContentView());
        assertTrue(text, text.contains("初级会计实务辅导"));
    }
}
