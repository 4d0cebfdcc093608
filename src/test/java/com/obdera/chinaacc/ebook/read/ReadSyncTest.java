/*
 * Checks that highlights and bookmarks made in the reader reach the local server and come back,
 * and that deleting one of two notes on the same passage keeps the other. setUp must run in its
 * order: clearBooks resets PageExtra to logged out, so Member.login comes after it, and the
 * purchase seeded for user 100001 and product 2001 is the same pair that serverList and the later
 * queries use. The first test drives ReadActivity. It then runs each SyncActionService intent the
 * reader queued by hand through runSync, and checks both the database and the server's list. The
 * second test works on ReadRecordDao directly. tearDown logs out and stops the server, so no login
 * state carries into the next test.
 */
package com.obdera.chinaacc.ebook.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.read.data.ReadAction;
import com.obdera.chinaacc.ebook.read.data.ReadRecordDao;
import com.obdera.chinaacc.ebook.read.service.SyncActionService;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.read.view.ReadView;
import com.obdera.chinaacc.ebook.testing.Member;
import com.obdera.chinaacc.ebook.testing.StandIn;
import com.obdera.chinaacc.ebook.testing.Wait;
import com.obdera.frame.db.DatabaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadSyncTest {

    /**
     * Holds the port StandIn.start returned, so serverList asks the same server the reader's sync
     * talks to.
     */
    private int port;

    @Before
    public void setUp() throws Exception {
        port = StandIn.start();
        ReaderDriver.clearBooks();
        AppPreferences.getInstance().setReadFirstRun(false);
        Member.login();
        // The user and product given here are the ones serverList and the book 2001 queries below
        // rely on.
        StandInServer.store().seedPurchase("100001", "2001", "2027-12-31");
    }

    @After
    public void tearDown() {
        // Login state is static, so it is cleared here or it would reach the next test class.
        PageExtra.setLoggedIn(false);
        PageExtra.setUserId("");
        StandIn.stop();
    }

    /**
     * Returns the server's whole note list as one string: the "\\A" delimiter makes Scanner's
     * single next() read up to end of input, and an empty body makes next() throw
     * NoSuchElementException.
     */
    private String serverList() throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + port
                + "/member/api/note/list?userID=100001&productID=2001").openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** Runs the sync service the reader started, until the condition holds. */
    private void runSync(Intent intent, String table, String where) throws Exception {
        // Robolectric only records startService calls, so the service is built from the queued
        // intent and given one start command here; each call builds a fresh service, so running
        // one intent twice syncs twice while the waits check different tables.
        Robolectric.buildService(SyncActionService.class, intent).create().startCommand(0, 1);
        // The where clause is pasted into the SQL as it stands, so callers quote their own values.
        Wait.until(() -> ReadMarksTest.count("select count(*) from " + table + " where " + where) > 0);
    }

    @Test
    public void marksAndBookmarksGoToTheServerAndComeBack() throws Exception {
        ActivityController<ReadActivity> c = ReaderDriver.open("2001", true);
        ReadActivity reader = c.get();
        ReadView view = ReaderDriver.view(reader);
        // The long press at (60, 75) selects text on the drawn page, and high_btn saves it as a
        // highlight, which the later queries find as type 3.
        ReadMarksTest.longPress(view, 60, 75);
        reader.findViewById(R.id.high_btn).performClick();
        // The bookmark this click adds is the row the bookmark-table wait below looks for.
        ReadListsTest.showMenus(view);
        reader.findViewById(R.id.addmark).performClick();
        Application app = RuntimeEnvironment.getApplication();
        // Emptying the queue here makes the getNextStartedService after stop return the upload
        // intent rather than an older one.
        while (shadowOf(app).getNextStartedService() != null) {
            // the opening's read-in sync had nothing to send yet
        }

        // leaving the reader uploads
        c.pause().stop();
        // Pausing and stopping queue one service start, and its syncTime extra tells which
        // direction the sync runs.
        Intent out = shadowOf(app).getNextStartedService();
        assertEquals("synctime_read_out", out.getStringExtra("syncTime"));
        // Each wait ends once a row is flagged issyncs = 1: first the bookmark, then the type 3
        // highlight.
        runSync(out, "bookmark", "issyncs = 1");
        runSync(out, "user_action_record", "issyncs = 1 and type = 3");
        String onServer = serverList();
        // Passing onServer as the message prints the whole list when the check fails.
        assertTrue(onServer, onServer.contains("\"actionType\":1")); // highlight (local 3)
        assertTrue(onServer, onServer.contains("\"actionType\":4")); // bookmark (local 1)
        c.destroy();

        // another phone: nothing local; opening the book syncs in, and the reader shows the highlight
        DatabaseManager.getInstance().getDatabase().execSQL("delete from user_action_record");
        // With both tables empty, any row that shows up next can only come from the server.
        DatabaseManager.getInstance().getDatabase().execSQL("delete from bookmark");
        c = ReaderDriver.open("2001", true);
        // Opening the book again queues a read_in sync, and runSync then waits for book 2001's
        // bookmark and highlight rows.
        Intent in = shadowOf(app).getNextStartedService();
        assertEquals("synctime_read_in", in.getStringExtra("syncTime"));
        runSync(in, "bookmark", "book_id = '2001'");
        runSync(in, "user_action_record", "type = 3 and book_id = '2001'");
        // Exactly one of each must come back, tied to member 100001, so the sync brings back what
        // was sent and adds no duplicates.
        assertEquals(1, ReadMarksTest.count("select count(*) from bookmark where book_id = '2001' and uid = '100001'"));
        assertEquals(1, ReadMarksTest.count(
                "select count(*) from user_action_record where type = 3 and book_id = '2001' and user_id = '100001'"));
        c.pause().stop().destroy();
    }

    @Test
    public void aNoteDeletedOnAnotherPhoneLeavesTheOtherNoteOnThatPassage() throws Exception {
        // two notes on the same text; the second is deleted on another phone and synced in
        ReadRecordDao dao = new ReadRecordDao();
        // Both notes share user, book, chapter, section, type 4 and the range label 3, offsets 0
        // to 10, and differ only in deleteFlag and content, so they land under one action row, as
        // the oid check shows.
        for (String noteId : new String[] { "note-a", "note-b" }) {
            ReadAction note = new ReadAction();
            note.userId = PageExtra.getUserId(); // the logged-in member
            note.bookId = "2001";
            note.chapterId = "11";
            note.sectionId = "12";
            note.type = 4;
            note.startLabel = "3";
            note.startOffSet = 0;
            note.endLabel = "3";
            note.endOffSet = 10;
            // deleteFlag carries the note's own id, the key used by getOidByActionId and
            // deleteNotesByActionId.
            note.deleteFlag = noteId;
            note.noteContent = "笔记 " + noteId;
            dao.saveActionAndNote(note);
        }
        // The action row found by note-a holds two notes, which shows the two saves shared it.
        String oid = dao.getOidByActionId("note-a");
        assertEquals(2, dao.getNotesByActionOid(oid).size());

        // Deletes by note-b's id; the shared action row must then hold only note-a's note, checked
        // by its content.
        dao.deleteNotesByActionId("note-b", 1);
        assertEquals(1, dao.getNotesByActionOid(oid).size());
        assertEquals("笔记 note-a", dao.getNotesByActionOid(oid).get(0).getNoteContent());
    }
}
