/*
 * Checks voice notes from recording to playback, and how the note list shows the time of each
 * clip. The first test makes a note in the reader and hands NoteActivity a finished clip file, as
 * the recorder would. It saves the note and waits for the upload to mark the row synced. It then
 * reopens the saved note with state_key 1, using rows read back through ReadRecordDao, and taps
 * the clip's icon so that Robolectric's media player plays it. The second test feeds NoteAdapter a
 * record whose text holds two voice tags made by clip, and looks for each tag's formatted time.
 * setUp runs ReadExtrasTest.buy on a fresh book with the server started, and tearDown logs out and
 * stops it.
 */
package com.obdera.chinaacc.ebook.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.EditText;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.read.adapter.NoteAdapter;
import com.obdera.chinaacc.ebook.read.data.ContentRecord;
import com.obdera.chinaacc.ebook.read.data.ResourceInfo;
import com.obdera.chinaacc.ebook.read.ui.NoteActivity;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.read.view.ClickableImageSpan;
import com.obdera.chinaacc.ebook.read.view.ReadView;
import com.obdera.chinaacc.ebook.testing.StandIn;
import com.obdera.chinaacc.ebook.testing.Wait;
import com.obdera.frame.db.DatabaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadVoiceNoteTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        ReaderDriver.clearBooks();
        AppPreferences.getInstance().setReadFirstRun(false);
        ReadExtrasTest.buy();
    }

    @After
    public void tearDown() {
        PageExtra.setLoggedIn(false);
        PageExtra.setUserId("");
        StandIn.stop();
    }

    @Test
    public void voiceNoteIsUploadedSavedAndPlayedBack() throws Exception {
        ActivityController<ReadActivity> c = ReaderDriver.open("2001", true);
        ReadActivity reader = c.get();
        ReadView view = ReaderDriver.view(reader);
        // The long press at (60, 135) selects text, and note_btn starts NoteActivity for a result;
        // that recorded intent is reused to build the note screen.
        ReadMarksTest.longPress(view, 60, 135);
        reader.findViewById(R.id.note_btn).performClick();
        Intent noteIntent = shadowOf(reader).getNextStartedActivityForResult().intent;
        NoteActivity note = Robolectric.buildActivity(NoteActivity.class, noteIntent).setup().get();
        ((EditText) note.findViewById(R.id.et_note_input)).setText("录音笔记：");

        // the microphone's part: the recorder hands over a finished AMR clip
        File clip = new File(Environment.getExternalStorageDirectory(), "ebook/record/1700000000000.amr");
        // The folder is created first because FileOutputStream throws FileNotFoundException when
        // the parent does not exist.
        clip.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(clip)) {
            // The six-byte "#!AMR\n" header plus 320 zero bytes makes a 326-byte file, the size
            // that clip writes into its tags further down.
            out.write("#!AMR\n".getBytes("US-ASCII"));
            out.write(new byte[320]);
        }
        // The record fields feed the saved tag: name "3000" must show up as the name attribute,
        // url is the local clip and sizeBytes is the file's length, "326".
        ResourceInfo record = new ResourceInfo();
        record.name = "3000";
        record.url = clip.getAbsolutePath();
        record.sizeBytes = String.valueOf(clip.length());
        record.localPath = "";
        // Calls the same entry the recorder's callback uses, so the clip is added to the typed
        // text.
        note.onRecordInserted(record);

        // tv_head_right saves the note, and the upload finishes later, so the test polls for
        // issyncs = 1 instead of reading right away.
        note.findViewById(R.id.tv_head_right).performClick();
        Wait.until(() -> ReadMarksTest.count("select count(*) from user_note where issyncs = 1") > 0);
        Cursor row = DatabaseManager.getInstance().getDatabase()
                .rawQuery("select note_content from user_note where issyncs = 1", null);
        assertTrue(row.moveToFirst());
        String saved = row.getString(0);
        row.close();
        // The saved text keeps the typed prefix followed by the voice tag named 3000, and it holds
        // a /member/files/ server path, which shows the clip was uploaded and its address stored.
        assertTrue(saved, saved.startsWith("录音笔记：<cdel_voice name=\"3000\""));
        assertTrue(saved, saved.contains("/member/files/"));

        // reading it back: the clip is an icon; a tap plays it
        Intent read = new Intent(reader, NoteActivity.class).putExtra("state_key", 1)
                .putExtra("note", new com.obdera.chinaacc.ebook.read.data.ReadRecordDao().getNotesByActionOid(
                        new com.obdera.chinaacc.ebook.read.data.ReadRecordDao().getActionsByPage("100001", 0, "2001", "4").get(0).oid).get(0));
        // The note passed in is the first note under the oid of the first type 4 action for user
        // 100001 on book 2001, page 0.
        NoteActivity reading = Robolectric.buildActivity(NoteActivity.class, read).setup().get();
        EditText shown = (EditText) reading.findViewById(R.id.et_note_input);
        // Shown again, the clip must be exactly one ClickableImageSpan rather than tag text.
        ClickableImageSpan[] clips = shown.getText().getSpans(0, shown.length(), ClickableImageSpan.class);
        assertEquals(1, clips.length);
        ResourceInfo played = clips[0].getPageInfo();
        // Both url and localPath get 3000 ms media info, so the shadow player has info for
        // whichever source playback gives it.
        for (String source : new String[] { played.url, played.localPath }) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        clips[0].onTap(shown);
        // Idling the main looper runs the posted playback callbacks, so rl_record_play is visible
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, reading.findViewById(R.id.rl_record_play).getVisibility());
        // The reader opened at the start is still alive behind the note screens and is closed
        // here.
        c.pause().stop().destroy();
    }

    @Test
    public void aNoteWithTwoClipsShowsTheTimeOfEachInTheNoteList() throws Exception {
        ActivityController<ReadActivity> c = ReaderDriver.open("2001", true);
        String first = "1700000000000";
        String second = "1700000600000"; // ten minutes later
        ContentRecord note = new ContentRecord();
        note.source = "第一章 会计概述";
        note.content = "会计<gg>核算与监督";
        note.category = "2026-12-16 10:00";
        // The two names are 600000 ms apart (1700000600000 − 1700000000000), so their formatted
        // times differ and each must be found on its own.
        note.extra = "两段录音：" + clip(first) + "，" + clip(second);
        NoteAdapter adapter = new NoteAdapter(Collections.singletonList(note), c.get());
        // With no convertView, getView inflates a new row, and the FrameLayout only serves as its
        // parent.
        View row = adapter.getView(0, null, new FrameLayout(c.get()));
        String shown = ((TextView) row.findViewById(R.id.note_content)).getText().toString();
        // The expected text is DateUtils.formatMillisString of each tag's name, so the row must
        // turn every name into that time.
        assertTrue(shown, shown.contains(DateUtils.formatMillisString(first)));
        assertTrue(shown, shown.contains(DateUtils.formatMillisString(second)));
        c.pause().stop().destroy();
    }

    /**
     * Builds a voice tag in the saved-note format: the name, a local AMR path, size 326 (the first
     * test's clip length) and a server URL as the body.
     */
    private static String clip(String name) {
        return "<cdel_voice name=\"" + name + "\" localUrl=\"/sdcard/ebook/record/" + name + ".amr\" size=\"326\">"
                + "http://127.0.0.1/member/files/" + name + ".amr</cdel_voice>";
    }
}
