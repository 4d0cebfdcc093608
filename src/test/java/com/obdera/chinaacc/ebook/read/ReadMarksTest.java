/*
 * Checks marks made on selected text, the database rows they leave behind, and how overlapping
 * highlights are merged. longPress selects text at a point on the page, and the reader's buttons
 * store the mark. The queries show the stored types: 3 for a highlight, 2 for a wave line and 4
 * for a note. count reads single numbers back from the app database, and redraw repaints the
 * current page from the stored marks. The last test sends records straight to ProgressSynchronizer
 * without the UI.
 */
package com.obdera.chinaacc.ebook.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.read.data.ActionCache;
import com.obdera.chinaacc.ebook.read.data.Note;
import com.obdera.chinaacc.ebook.read.data.ProgressSynchronizer;
import com.obdera.chinaacc.ebook.read.data.ReadAction;
import com.obdera.chinaacc.ebook.read.data.ReadPage;
import com.obdera.chinaacc.ebook.read.data.SelectionManager;
import com.obdera.chinaacc.ebook.read.ui.NoteActivity;
import com.obdera.chinaacc.ebook.read.ui.NoteListActivity;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.read.view.ReadView;
import com.obdera.chinaacc.ebook.testing.Screens;
import com.obdera.chinaacc.ebook.testing.StandIn;
import com.obdera.frame.db.DatabaseManager;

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
public class ReadMarksTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        ReaderDriver.clearBooks();
        AppPreferences.getInstance().setReadFirstRun(false);
        AppPreferences.getInstance().setModelOfTurnPage(0);
    }

    /**
     * These tests never log in, so only the server needs stopping.
     */
    @After
    public void tearDown() {
        StandIn.stop();
    }

    /**
     * Calls onLongPress directly instead of sending timed events, so no long-press delay has to
     * pass; the looper is idled so the selection UI is shown before a button is clicked.
     */
    static void longPress(ReadView view, int x, int y) {
        long t = SystemClock.uptimeMillis();
        view.onLongPress(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs raw SQL on the app database and returns the first column of the first row, so it is
     * only meant for single-value queries such as count(*).
     */
    static int count(String sql) {
        Cursor c = DatabaseManager.getInstance().getDatabase().rawQuery(sql, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /** Draws the current page again with the marks stored for it. */
    static void redraw(ReadView view) {
        // Reloads ActionCache instance 2 and clears ReadPage's pages, then sets the same page
        // index so that page is built again with the reloaded marks.
        ActionCache.getInstance(2).load("");
        ReadPage.recycleAll();
        view.setPageIndex(ReadView.getPageIndex());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void highlightWaveLineAndNoteOnSelectedText() throws Exception {
        ActivityController<ReadActivity> c = ReaderDriver.open("2001", false);
        ReadActivity reader = c.get();
        ReadView view = ReaderDriver.view(reader);

        // highlight the first body line
        longPress(view, 60, 75);
        reader.findViewById(R.id.high_btn).performClick();
        assertEquals(1, count("select count(*) from user_action_record where type = 3 and book_id = '2001'"));

        // wave line under the third line
        longPress(view, 60, 135);
        reader.findViewById(R.id.line_btn).performClick();
        assertEquals(1, count("select count(*) from user_action_record where type = 2 and book_id = '2001'"));

        // a note on a later line: the note screen shows the quote, the note is stored
        longPress(view, 60, 285);
        reader.findViewById(R.id.note_btn).performClick();
        // The note button starts NoteActivity for a result, with the selected text passed as the
        // Serializable "note".
        Intent noteIntent = shadowOf(reader).getNextStartedActivityForResult().intent;
        Note quote = (Note) noteIntent.getSerializableExtra("note");
        assertTrue(quote.content.length() > 0);
        ActivityController<NoteActivity> nc = Robolectric.buildActivity(NoteActivity.class, noteIntent).setup();
        NoteActivity noteScreen = nc.get();
        assertEquals(quote.content, ((TextView) noteScreen.findViewById(R.id.tv_book_quote)).getText().toString());
        ((EditText) noteScreen.findViewById(R.id.et_note_input)).setText("核算与监督是会计的两项基本职能");
        // The header's right button saves the note; idling lets the save finish before the rows
        // are counted.
        noteScreen.findViewById(R.id.tv_head_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count("select count(*) from user_note where note_content = '核算与监督是会计的两项基本职能'"));
        assertEquals(1, count("select count(*) from user_action_record where type = 4 and book_id = '2001'"));
        // Hands the note screen's result to the reader's onActivityResult, because Robolectric
        // does not return it on its own.
        shadowOf(reader).receiveResult(noteIntent, 2001, shadowOf(noteScreen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        redraw(view);
        Screens.save(reader, "read-page-highlight-note");

        // the note list: the note is there, a tap jumps to it, delete removes it
        NoteListActivity list = Robolectric.buildActivity(NoteListActivity.class).setup().get();
        ListView notes = (ListView) list.findViewById(R.id.chapter_list);
        assertEquals(1, notes.getAdapter().getCount());
        Screens.save(list, "read-notes");
        notes.getChildAt(0).findViewById(R.id.item_root).performClick();
        // The note sits on chapter 0's first page, so tapping it returns pageIndex 0.
        assertEquals(0, shadowOf(list).getResultIntent().getIntExtra("pageIndex", -1));
        NoteListActivity again = Robolectric.buildActivity(NoteListActivity.class).setup().get();
        ListView rows = (ListView) again.findViewById(R.id.chapter_list);
        rows.getChildAt(0).findViewById(R.id.item_root).performLongClick();
        rows.getChildAt(0).findViewById(R.id.delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A note counts as deleted when it is gone or marked with execflag 3.
        assertEquals(0, count("select count(*) from user_note where execflag <> 3"));
        c.pause().stop().destroy();
    }

    @Test
    public void selectionLeftOpenIsGoneWhenTheReaderOpensAgain() throws Exception {
        // Leaves a selection open when the reader is destroyed; the SelectionManager singleton
        // must report no selection once the reader opens again.
        ActivityController<ReadActivity> c = ReaderDriver.open("2001", false);
        longPress(ReaderDriver.view(c.get()), 60, 135);
        c.pause().stop().destroy();
        ActivityController<ReadActivity> again = ReaderDriver.open("2001", false);
        assertFalse(SelectionManager.getInstance().hasSelection());
        again.pause().stop().destroy();
    }

    @Test
    public void aHighlightOverTwoEarlierOnesIsKeptAsOne() throws Exception {
        // two highlights in a paragraph, then one that spans both
        for (int[] range : new int[][] { { 2, 5 }, { 8, 12 }, { 0, 20 } }) {
            ReadAction highlight = new ReadAction();
            highlight.userId = "";
            highlight.bookId = "2001";
            highlight.chapterId = "11";
            highlight.sectionId = "12";
            highlight.type = 3;
            // A fresh random oid makes each record distinct, so they are merged only by their
            // ranges.
            highlight.oid = java.util.UUID.randomUUID().toString();
            highlight.startLabel = "3";
            highlight.startOffSet = range[0];
            highlight.endLabel = "3";
            highlight.endOffSet = range[1];
            new ProgressSynchronizer().syncRecord(highlight);
        }
        assertEquals(1, count("select count(*) from user_action_record where type = 3 and book_id = '2001'"));
        // The one row left spans 0 to 20; json_text is start label:offset;end label:offset, so
        // 3:0;3:20.
        assertEquals(1, count("select count(*) from user_action_record where json_text = '3:0;3:20'"));
    }
}
