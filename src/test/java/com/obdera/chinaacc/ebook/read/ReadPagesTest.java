/*
 * Checks page turning, the trial limit and restoring the reading position on book 2001.
 * ReaderDriver.swipe from x 280 to x 40 turns forward and from 40 to 280 turns back. The turn mode
 * is stored in preferences before each open, and positions are read from ReadView's static
 * getters.
 */
package com.obdera.chinaacc.ebook.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;

import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.ui.ReadBuyActivity;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.read.view.ReadView;
import com.obdera.chinaacc.ebook.testing.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadPagesTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        ReaderDriver.clearBooks();
        AppPreferences.getInstance().setReadFirstRun(false);
    }

    @After
    public void tearDown() {
        StandIn.stop();
    }

    @Test
    public void pagesTurnInEachMode() throws Exception {
        // Each mode 0 to 2 is stored first and then gets a new reader, which is fully destroyed at
        // the end of the pass.
        for (int mode = 0; mode <= 2; mode++) {
            AppPreferences.getInstance().setModelOfTurnPage(mode);
            ActivityController<ReadActivity> c = ReaderDriver.open("2001", false);
            ReadView view = ReaderDriver.view(c.get());
            view.setPageIndex(0);
            ReaderDriver.swipe(view, 280, 40);
            assertEquals("mode " + mode, 1, ReadView.getPageIndex());
            // the page info line: progress through the book and the clock
            String progress = ((TextView) c.get().findViewById(R.id.page_index)).getText().toString();
            // The progress must have two decimals and a percent sign, such as 3.45%, and cannot be
            // 0.00% once a page has been turned.
            assertTrue(progress, progress.matches("\\d+\\.\\d\\d%") && !progress.equals("0.00%"));
            // The clock is shown as HH:MM with two digits each.
            assertTrue(((TextView) c.get().findViewById(R.id.time)).getText().toString().matches("\\d\\d:\\d\\d"));
            ReaderDriver.swipe(view, 40, 280);
            assertEquals("mode " + mode, 0, ReadView.getPageIndex());
            c.pause().stop().destroy();
        }
    }

    @Test
    public void trialBookStopsAtTheTrialBoundaryWithTheBuyScreen() throws Exception {
        AppPreferences.getInstance().setModelOfTurnPage(1);
        ActivityController<ReadActivity> c = ReaderDriver.open("2001", false);
        ReadView view = ReaderDriver.view(c.get());
        // The book is opened as not bought, so going forward from chapter 0's last page must leave
        // the chapter at 0 and start the buy screen for this book.
        view.setPageIndex(ReaderDriver.lastPageOfChapter());
        ReaderDriver.swipe(view, 280, 40);
        assertEquals(0, ReadView.getHtmlIndex());
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(ReadBuyActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2001", next.getStringExtra("bookid"));
        c.pause().stop().destroy();
    }

    @Test
    public void readingPositionIsRestoredOnTheNextOpen() throws Exception {
        AppPreferences.getInstance().setModelOfTurnPage(0);
        ActivityController<ReadActivity> c = ReaderDriver.open("2001", false);
        ReadView view = ReaderDriver.view(c.get());
        ReaderDriver.swipe(view, 280, 40);
        ReaderDriver.swipe(view, 280, 40);
        int page = ReadView.getPageIndex();
        // The page must be past 0, otherwise restoring it could not be told apart from opening at
        // the start.
        assertTrue(page >= 1);
        c.pause().stop().destroy();

        c = ReaderDriver.open("2001", false);
        // The reopened reader returns to the same chapter and page without any move by the test.
        assertEquals(0, ReadView.getHtmlIndex());
        assertEquals(page, ReadView.getPageIndex());
        c.pause().stop().destroy();
    }
}
