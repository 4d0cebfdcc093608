/*
 * Drives the settings screen against the local server. Each row is clicked and its result checked:
 * the screen it opens, the feedback the server stored, the update check's toast or dialog, the
 * flipped debug flag, and the message screen. A second test puts a book file on the card, turns
 * debug on and confirms clear all data, then expects the splash screen with the file and the flag
 * both gone. tearDown puts back two framework statics the tests change.
 */
package com.obdera.chinaacc.ebook.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.shelf.ui.NewSettingAct;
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

import standin.server.StandInServer;

/** The settings screen: about, feedback, update check, debug switch, messages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * JUnit makes a new instance for each test, so this captures the log switch before the test
     * runs, and tearDown can restore it.
     */
    private final boolean debug = com.obdera.frame.log.Logger.isDebug;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Phone.setUp();
    }

    @After
    public void tearDown() throws Exception {
        StandIn.stop();
        // the framework's preference store and log switch are statics: leave them as the next test expects
        java.lang.reflect.Field f = com.obdera.frame.config.SharedPrefStore.class.getDeclaredField("context");
        // The field is reached through reflection because it is not accessible; setting it to null
        // drops this test's application, since each Robolectric test runs with its own.
        f.setAccessible(true);
        f.set(null, null);
        com.obdera.frame.log.Logger.isDebug = debug;
    }

    @Test
    public void settingsRowsDoTheirJobs() throws Exception {
        final Activity settings = Phone.start(new Intent(app, NewSettingAct.class));
        Phone.shot(settings, "shelf2-settings");

        settings.findViewById(R.id.about_app_rl).performClick();
        // next() consumes the intent it starts, so each later call sees only the intents fired
        // after it.
        Activity about = Phone.next(settings);
        assertTrue(Views.text(about.getWindow().getDecorView()).contains("考试学习电子书"));

        settings.findViewById(R.id.feedback_rl).performClick();
        Activity feedback = Phone.next(settings);
        ((EditText) feedback.findViewById(R.id.ideaEditText)).setText("目录页面打不开");
        feedback.findViewById(R.id.confirm_btn).performClick();
        // The server's store keeps feedback in a field read here through reflection; each entry is
        // a String array with the text first.
        java.lang.reflect.Field f = standin.server.Store.class.getDeclaredField("feedback"); // what the server got
        f.setAccessible(true);
        final java.util.List<?> got = (java.util.List<?>) f.get(StandInServer.store());
        // Polled until the server has recorded at least one entry.
        Wait.until(() -> !got.isEmpty());
        assertEquals("目录页面打不开", ((String[]) got.get(0))[0]);

        settings.findViewById(R.id.check_update_rl).performClick();
        // Either a toast or a dialog is accepted, so the test passes with whichever answer the
        // server's update data produces.
        Wait.until(() -> Phone.toast() != null || org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);

        // The value before the click is read first, so the assertion holds whichever way the flag
        // started: a click must invert it.
        boolean debug = AppPreferences.getInstance().isUsingDebug();
        settings.findViewById(R.id.tv_open_debug).performClick();
        assertEquals(!debug, AppPreferences.getInstance().isUsingDebug());

        settings.findViewById(R.id.msg_rl).performClick();
        // Only the simple-name prefix is checked.
        assertTrue(Phone.next(settings).getClass().getSimpleName().startsWith("Msg"));
    }

    /** Clear all data: after the warning, the app's folder on the SD card and its settings are gone; the app restarts. */
    @Test
    public void clearAllDataRestartsTheApp() throws Exception {
        // A file in the app's book folder on the card; clear all data must remove it.
        final java.io.File book = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "ebook/book/2001/list.xml");
        book.getParentFile().mkdirs();
        book.createNewFile();
        // Turned on so the test can see the settings being wiped.
        AppPreferences.getInstance().setUsingDebug(true);
        Activity settings = Phone.start(new Intent(app, NewSettingAct.class));
        // Opens the warning dialog; its confirm view is clicked on the next line.
        settings.findViewById(R.id.setting_clear).performClick();
        ((com.obdera.chinaacc.ebook.app.util.DeleteConfirmDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getContentView().confirmView.performClick();
        // The restart is seen as the activity the settings screen starts next.
        Activity next = Phone.next(settings);
        assertEquals("SplashActivity", next.getClass().getSimpleName());
        // Both the card folder and the stored debug flag must be gone.
        assertTrue(!book.exists() && !AppPreferences.getInstance().isUsingDebug());
    }
}
