/*
 * Collects the Robolectric steps the shelf, register and settings tests share: storage, network
 * state, frame timing, and starting and driving activities. Tests call setUp before anything else.
 * start builds an activity from an intent and settles the main looper. next waits for the intent
 * an activity fires and starts it the same way, and login chains start with typing and a click.
 * All state lives in Robolectric shadows and the app's statics, so every helper acts on the whole
 * test process rather than on an instance.
 */
package com.obdera.chinaacc.ebook.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.ui.LoginActivity;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.chinaacc.ebook.testing.Views;
import com.obdera.chinaacc.ebook.testing.Wait;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

/** What the area's tests need of the phone: an SD card, waiting on the network, following screens. */
final class Phone {

    /**
     * Only static helpers; the class is never instantiated.
     */
    private Phone() {
    }

    /**
     * A mounted SD card with 1 GB free (the start screen needs 50 MB); screen frames come with the
     * clock (16 ms), so that endless loading animations don't keep the main looper busy.
     */
    static void setUp() {
        com.obdera.chinaacc.ebook.app.entity.PageExtra.setLoggedIn(false); // nobody logged in yet
        // Runs first so every screen started later in the test sees an active Wi-Fi network;
        // offline() takes it away again.
        online();
        // the preferences of this test's application (the preference classes keep them in a static)
        new com.obdera.chinaacc.ebook.app.config.AppPreferences();
        // a fresh database for each test (the handle is kept across tests in one class)
        com.obdera.frame.db.DatabaseManager.getInstance().getDatabase().close();
        // With the choreographer paused, frame callbacks run only as the clock passes the 16 ms
        // frame delay, so an idle() call cannot be kept busy by a looping animation and frames
        // come as settle() advances the clock.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(16));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The three counts are total, free and available blocks for the card's directory; free and
        // available are each a quarter of the total.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 18, 1 << 18);
    }

    /** The next screen the activity opened (waiting for it), started as the system would. */
    static Activity next(final Activity from) throws Exception {
        // A one-element array lets the lambda keep the intent it polled, since a lambda cannot
        // assign a local; getNextStartedActivity removes the intent it returns, so the captured
        // value is the only copy.
        final Intent[] started = new Intent[1];
        // The assignment sits inside the condition, so the intent kept is the one from the poll
        // that succeeded.
        Wait.until(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return start(started[0]);
    }

    /** The login screen as LeadMajorActivity opens it, with name and password typed and sent. */
    static LoginActivity login(String name, String password) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
        // The extra names the screen to open after a successful login, MainActivity, which is what
        // callers expect next() to return.
        intent.putExtra("classStr", MainActivity.class);
        LoginActivity activity = (LoginActivity) start(intent);
        ((EditText) activity.findViewById(R.id.userNameEditText)).setText(name);
        ((EditText) activity.findViewById(R.id.userPswEditText)).setText(password);
        // The click only sends the request; callers wait for its outcome, for example through
        // next().
        activity.findViewById(R.id.login_btn).performClick();
        return activity;
    }

    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) throws Exception {
        // The class comes from the intent's component, so the intent must be explicit: an implicit
        // intent has a null component and this line throws NullPointerException. The unchecked
        // cast holds only if that class extends Activity.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start, post-create, resume and visible in turn, so the activity
        // returned is already on screen.
        Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        // Work posted during start-up (layout, posts delayed up to 200 ms) has run before the
        // caller reads any view.
        settle();
        return a;
    }

    /** Lets the clock run 200 ms (laying out and drawing the screens, delayed posts). */
    static void settle() {
        // Four 50 ms steps, each followed by an idle, let chains of delayed posts and 16 ms frames
        // run in order within 200 ms; anything delayed beyond that stays queued.
        for (int i = 0; i < 4; i++) {
            ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(50));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Saves the screen with the dialog over it (centred, the screen dimmed) as NAME.png. */
    static void shot(Activity activity, android.app.Dialog dialog, String name) throws Exception {
        // Settling first gives both windows a size; createBitmap throws on a zero width or height.
        settle();
        android.view.View root = activity.getWindow().getDecorView();
        android.view.View top = dialog.getWindow().getDecorView();
        // The bitmap has the activity window's size, so any part of the dialog larger than the
        // screen is cut off.
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas c = new android.graphics.Canvas(b);
        root.draw(c);
        // Translucent black (alpha 0x99) is laid over the screen before the dialog is drawn, so
        // only the screen behind is dimmed.
        c.drawColor(0x99000000);
        // The offset is half the size difference: a 1080 px screen and a 900 px dialog put the
        // dialog 90 px from the left.
        c.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
        top.draw(c);
        // The screens.dir system property can point elsewhere; the default is relative to the
        // working directory.
        java.io.File dir = new java.io.File(System.getProperty("screens.dir", "target/screens"));
        // If the folder already exists, mkdirs returns false and the write still goes ahead.
        dir.mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument has no effect.
            b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Saves the screen as target/screens/NAME.png once it is laid out. */
    static void shot(Activity activity, String name) throws Exception {
        // Settles first so the screen is laid out and has a size before it is saved.
        settle();
        com.obdera.chinaacc.ebook.testing.Screens.save(activity, name);
    }

    /** Connected by Wi-Fi. */
    static void online() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The info reports a connected Wi-Fi network that is available (the true argument), so the
        // app's connectivity checks see it online.
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
    }

    /** No network (the active network goes away). */
    static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With no active network, getActiveNetworkInfo returns null.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** The text of the latest toast, also of the app's own toasts with an icon view. */
    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // No toast has been shown: null.
        if (t == null) {
            return null;
        }
        // Without a custom view, the shadow's recorded text is the toast's text; with one, the
        // text is collected from the view tree.
        if (t.getView() == null) {
            return ShadowToast.getTextOfLatestToast();
        }
        return Views.text(t.getView());
    }

    /** Waits (at most 10 s each) for book downloads still running on their threads, so none reaches the next test. */
    static void awaitDownloads() throws Exception {
        // Scans every live thread's stack for frames of the download library or
        // BookFileDownloader; such a thread is joined for at most 10 s, and the loop moves on
        // whether it ended or not.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            StackTraceElement[] stack = t.getStackTrace();
            for (StackTraceElement e : stack) {
                if (e.getClassName().startsWith("com.obdera.download.")
                        || e.getClassName().startsWith("com.obdera.chinaacc.ebook.shelf.download.BookFileDownloader")) {
                    // Ends this thread's scan, so each thread is joined at most once.
                    t.join(10000);
                    break;
                }
                // the download queue's pause after a book (it then reads the shared queue once more)
                if (e.getClassName().endsWith("BookDownloadService$1") && "sleep".equals(stack[0].getMethodName())) {
                    t.join(1500);
                    break;
                }
            }
        }
        // Runs whatever the finished download threads posted to the main looper before the test
        // ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
