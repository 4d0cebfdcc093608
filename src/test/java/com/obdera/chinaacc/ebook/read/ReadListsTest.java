/*
 * Checks the list screens reached from the reader's menu: bookmarks, the catalog, highlights,
 * notes and search. Each test taps the page centre with showMenus to bring up the bars, clicks a
 * menu button, and uses started to check and build the screen the reader launched. After acting on
 * the list, it calls backToReader to hand the list's result back to the reader. Positions are read
 * from ReadView's static getters, and stored marks are counted with ReadMarksTest.count.
 */
package com.obdera.chinaacc.ebook.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.read.ui.BookmarkActivity;
import com.obdera.chinaacc.ebook.read.ui.CatalogActivity2;
import com.obdera.chinaacc.ebook.read.ui.NoteListActivity;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.read.ui.SearchActivity;
import com.obdera.chinaacc.ebook.read.ui.SignListActivity;
import com.obdera.chinaacc.ebook.read.view.ReadView;
import com.obdera.chinaacc.ebook.testing.Screens;
import com.obdera.chinaacc.ebook.testing.StandIn;
import com.obdera.chinaacc.ebook.testing.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadListsTest {

    /**
     * Only the turn mode is fixed here, so page turns are the same in every test.
     */
    @Before
    public void setUp() throws Exception {
        StandIn.start();
        ReaderDriver.clearBooks();
        AppPreferences.getInstance().setReadFirstRun(false);
        AppPreferences.getInstance().setModelOfTurnPage(0);
    }

    /**
     * catalogJumpsToTheChosenSection logs in through ReadExtrasTest.buy, so the login fields are
     * cleared here for the next test.
     */
    @After
    public void tearDown() {
        PageExtra.setLoggedIn(false);
        PageExtra.setUserId("");
        StandIn.stop();
    }

    /** A tap in the middle of the page shows the title and bottom bars. */
    static void showMenus(ReadView view) {
        // The tap point is fixed at (160, 235) rather than taken from the view's size; DOWN and UP
        // are sent 50 ms apart, then the looper is idled so the bars are shown before the next
        // click.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 235, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 160, 235, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getNextStartedActivity removes the Intent it returns, so each call sees the next launch. The
     * class check runs before the activity is built with setup, which takes it through create,
     * start and resume.
     */
    static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Robolectric does not deliver a finished activity's result by itself; receiveResult hands the
     * list's result code and Intent to the reader's onActivityResult, with an Intent naming the
     * list's class to stand for the original request.
     */
    static void backToReader(ReadActivity reader, Activity list) throws InterruptedException {
        shadowOf(reader).receiveResult(new Intent(reader, list.getClass()), shadowOf(list).getResultCode(),
                shadowOf(list).getResultIntent());
        ReaderDriver.waitForPage();
    }

    @Test
    public void bookmarkAddedListedJumpedToAndDeleted() throws Exception {
        ActivityController<ReadActivity> c = ReaderDriver.open("2001", false);
        ReadActivity reader = c.get();
        ReadView view = ReaderDriver.view(reader);
        showMenus(view);
        reader.findViewById(R.id.addmark).performClick();
        // Exactly one bookmark row for the book is stored by the single add.
        assertEquals(1, ReadMarksTest.count("select count(*) from bookmark where book_id = '2001'"));

        reader.findViewById(R.id.bookmark).performClick();
        BookmarkActivity list = started(reader, BookmarkActivity.class);
        ListView marks = (ListView) list.findViewById(R.id.mark_list);
        assertEquals(1, marks.getAdapter().getCount());
        Screens.save(list, "read-bookmarks");
        marks.performItemClick(marks.getChildAt(0), 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // The bookmark was added on page 0, so choosing it returns pageIndex 0 with RESULT_OK.
        assertEquals(0, shadowOf(list).getResultIntent().getIntExtra("pageIndex", -1));
        // The reader is moved to page 1 first so the return to page 0 shows the jump really
        // happened.
        view.setPageIndex(1);
        backToReader(reader, list);
        Wait.until(() -> ReadView.getPageIndex() == 0);
        assertEquals(0, ReadView.getPageIndex());

        // Built without an Intent, so this screen reads its rows from the database rather than
        // from the reader.
        BookmarkActivity again = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
        ListView marks2 = (ListView) again.findViewById(R.id.mark_list);
        marks2.getChildAt(0).findViewById(R.id.delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ReadMarksTest.count("select count(*) from bookmark where book_id = '2001'"));
        c.pause().stop().destroy();
    }

    @Test
    public void catalogJumpsToTheChosenSection() throws Exception {
        ReadExtrasTest.buy();
        ActivityController<ReadActivity> c = ReaderDriver.open("2001", true);
        ReadActivity reader = c.get();
        showMenus(ReaderDriver.view(reader));
        reader.findViewById(R.id.catalog).performClick();
        CatalogActivity2 catalog = started(reader, CatalogActivity2.class);
        ExpandableListView tree = (ExpandableListView) catalog.findViewById(R.id.book_catalog_list);
        // After the purchase the catalog lists two chapter groups.
        assertEquals(2, tree.getExpandableListAdapter().getGroupCount());
        tree.expandGroup(1);
        shadowOf(Looper.getMainLooper()).idle();
        Screens.save(catalog, "read-catalog");
        // With group 0 collapsed and group 1 expanded, flat position 0 is group 0, position 1 is
        // group 1 and position 2 is group 1's first child.
        tree.performItemClick(tree.getChildAt(2), 2, 0);
        // The extra named pageIndex carries 1 here, and after the return the reader is in chapter
        // (html index) 1 on page 0.
        assertEquals(1, shadowOf(catalog).getResultIntent().getIntExtra("pageIndex", -1));
        backToReader(reader, catalog);
        // The chapter changes first; the page wait after it lets the new chapter finish its layout
        // before the asserts.
        Wait.until(() -> ReadView.getHtmlIndex() == 1);
        ReaderDriver.waitForPage();
        assertEquals(1, ReadView.getHtmlIndex());
        assertEquals(0, ReadView.getPageIndex());
        c.pause().stop().destroy();
    }

    @Test
    public void highlightAndNoteListsJumpAndDelete() throws Exception {
        ActivityController<ReadActivity> c = ReaderDriver.open("2001", false);
        ReadActivity reader = c.get();
        ReadView view = ReaderDriver.view(reader);
        // A long press on the first body line selects text, and the highlight button stores it.
        ReadMarksTest.longPress(view, 60, 75);
        reader.findViewById(R.id.high_btn).performClick();

        showMenus(view);
        reader.findViewById(R.id.favorites).performClick();
        Intent intent = shadowOf(reader).getNextStartedActivity();
        // Built straight from the Intent without the class check that started does.
        SignListActivity signs = Robolectric.buildActivity(SignListActivity.class, intent).setup().get();
        ListView chapterMarks = (ListView) signs.findViewById(R.id.chapter_list);
        assertEquals(1, chapterMarks.getAdapter().getCount());
        Screens.save(signs, "read-highlights");
        chapterMarks.getChildAt(0).findViewById(R.id.item_root).performClick();
        assertEquals(0, shadowOf(signs).getResultIntent().getIntExtra("pageIndex", -1));
        // Choosing a highlight returns its page and a pid that identifies it.
        assertNotNull(shadowOf(signs).getResultIntent().getStringExtra("pid"));

        SignListActivity again = Robolectric.buildActivity(SignListActivity.class, intent).setup().get();
        ListView rows = (ListView) again.findViewById(R.id.chapter_list);
        // The long click on the row comes before the delete click.
        rows.getChildAt(0).findViewById(R.id.item_root).performLongClick();
        rows.getChildAt(0).findViewById(R.id.delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Rows with execflag 3 are left out of the count, so a delete that marks the row with
        // execflag 3 instead of removing it still counts as gone.
        assertEquals(0, ReadMarksTest.count(
                "select count(*) from user_action_record where type = 3 and execflag <> 3"));

        reader.findViewById(R.id.note).performClick();
        NoteListActivity notes = started(reader, NoteListActivity.class);
        // Only a highlight was made, so the note list must be empty.
        assertEquals(0, ((ListView) notes.findViewById(R.id.chapter_list)).getAdapter().getCount());
        c.pause().stop().destroy();
    }

    @Test
    public void searchFindsTextAndJumpsBackIntoTheReader() throws Exception {
        ActivityController<ReadActivity> c = ReaderDriver.open("2001", false);
        ReadActivity reader = c.get();
        showMenus(ReaderDriver.view(reader));
        reader.findViewById(R.id.seach).performClick();
        SearchActivity search = started(reader, SearchActivity.class);
        EditText keyword = (EditText) search.findViewById(R.id.seach_edit);
        // Focus is set on the view and also recorded on the shadow activity, so code that asks the
        // activity for its focused view gets the keyword field.
        keyword.requestFocus();
        shadowOf(search).setCurrentFocus(keyword);
        keyword.setText("权责发生制");
        search.findViewById(R.id.seach).performClick();
        ListView result = (ListView) search.findViewById(R.id.result);
        // The search is done once the wait indicator is hidden.
        Wait.until(() -> search.findViewById(R.id.wait).getVisibility() != View.VISIBLE);
        // header, the two places in chapter 1, footer
        assertEquals(4, result.getAdapter().getCount());
        Screens.save(search, "read-search");
        // Position 1 is the first match, right after the header.
        result.performItemClick(result.getChildAt(1), 1, 0);
        Intent back = shadowOf(search).getNextStartedActivity();
        assertEquals("search", back.getStringExtra("from"));
        // The search screen starts the reader again with from=search; newIntent delivers that
        // Intent to the running reader instead of building a new one.
        c.newIntent(back);
        Wait.until(() -> ReadView.getPageIndex() > 0);
        // The match is in chapter 0 but beyond its first page, so the chapter stays 0 and the page
        // moves forward.
        assertEquals(0, ReadView.getHtmlIndex());
        assertTrue(ReadView.getPageIndex() > 0);
        c.pause().stop().destroy();
    }
}
