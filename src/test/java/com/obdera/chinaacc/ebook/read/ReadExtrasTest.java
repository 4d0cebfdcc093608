/*
 * Drives the reader's extra features under Robolectric: the settings popup, tapping an image, an
 * exercise button, a course video and an embedded video, and the share popup past the book's last
 * page. Each test opens book "2001" through ReaderDriver and calls showPageWith to move to the
 * page holding an element of a given kind. It then calls tap on that element's bounds and checks
 * the Intent the reader started, often building that activity to save a screenshot. The reader's
 * position lives in static state on ReadView and BookCatalog, which the helpers read and write
 * between calls.
 */
package com.obdera.chinaacc.ebook.read;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.exam.ui.ExamExerciseAct;
import com.obdera.chinaacc.ebook.read.data.BookCatalog;
import com.obdera.chinaacc.ebook.read.data.LineSpan;
import com.obdera.chinaacc.ebook.read.layout.ImageElement;
import com.obdera.chinaacc.ebook.read.layout.PageButtonElement;
import com.obdera.chinaacc.ebook.read.layout.PageElement;
import com.obdera.chinaacc.ebook.read.layout.RecordElement;
import com.obdera.chinaacc.ebook.read.layout.VideoElement;
import com.obdera.chinaacc.ebook.read.ui.ImageZoomAct;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.read.view.ReadView;
import com.obdera.chinaacc.ebook.scan.player.PlayController;
import com.obdera.chinaacc.ebook.scan.player.entity.MediaItem;
import com.obdera.chinaacc.ebook.testing.Member;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadExtrasTest {

    /**
     * Page layout depends on these preferences, so fixing text size 18, turn mode 0 and theme 0
     * keeps page counts and touch coordinates the same from run to run; the server is started
     * first so the reader opened later can reach it.
     */
    @Before
    public void setUp() throws Exception {
        StandIn.start();
        ReaderDriver.clearBooks();
        AppPreferences.getInstance().setReadFirstRun(false);
        AppPreferences.getInstance().setModelOfTurnPage(0);
        AppPreferences.getInstance().setReadTextSize(18);
        AppPreferences.getInstance().setReadTheme(0);
    }

    /**
     * Clears the PageExtra login fields so a test that called buy does not leave a logged-in user
     * for the next test.
     */
    @After
    public void tearDown() {
        PageExtra.setLoggedIn(false);
        PageExtra.setUserId("");
        StandIn.stop();
    }

    /**
     * Reads a private field by reflection; getDeclaredField looks only at the owner's runtime
     * class, so a field declared in a superclass throws NoSuchFieldException. Used here for
     * ReadActivity's popupMenu and ReadView's popupWindow.
     */
    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Sends a DOWN and then, 50 ms later, an UP at the rect's centre, then idles the main looper
     * so click handlers posted by the view have run and any started activity is recorded before
     * the caller asserts.
     */
    static void tap(ReadView view, Rect r) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the page that holds the element of the given kind and returns it. */
    static PageElement showPageWith(ReadView view, int kind) throws InterruptedException {
        // Only the current chapter (ReadView.getHtmlIndex) is searched; elements is that chapter's
        // flat element list and labels holds one entry per page whose startIndex is the first
        // element on that page.
        List<PageElement> elements = BookCatalog.getInstance().getPages().get(ReadView.getHtmlIndex()).chapters;
        List<LineSpan> pages = BookCatalog.getInstance().getPages().get(ReadView.getHtmlIndex()).labels;
        // The element kinds the tests ask for match their casts: 1 image, 3 exercise button, 4
        // course video, 5 embedded video.
        for (int e = 0; e < elements.size(); e++) {
            if (elements.get(e).kind == kind) {
                int page = 0;
                // Finds the last page whose startIndex is at or before element e; labels must be
                // in ascending startIndex order. Example: pages starting at 0, 7 and 15 with the
                // element at 9: 7 <= 9 moves to page 1, 15 > 9 stops, so page 1 is shown.
                while (page + 1 < pages.size() && pages.get(page + 1).startIndex <= e) {
                    page++;
                }
                // Waits for the page to be ready after setting it, so the caller can read the
                // element's bounds and loaded state.
                view.setPageIndex(page);
                ReaderDriver.waitForPage();
                return elements.get(e);
            }
        }
        // Reached only when the chapter has no element of that kind; the callers cast and use the
        // result directly.
        return null;
    }

    /**
     * Logs in and records a purchase of book 2001 for Member.UID on the server, so a reader opened
     * with the bought flag set can read past chapter 0.
     */
    static void buy() throws Exception {
        Member.login();
        StandInServer.store().seedPurchase(Member.UID, "2001", "2027-12-31");
    }

    @Test
    public void settingsChangeTextSizeTurnModeThemeBrightnessAndNightMode() throws Exception {
        ActivityController<ReadActivity> c = ReaderDriver.open("2001", false);
        ReadActivity reader = c.get();
        ReadView view = ReaderDriver.view(reader);
        // Page count of chapter 0 at text size 18, compared below against the count at the larger
        // size.
        int pagesAt18 = BookCatalog.getInstance().getPages().get(0).labels.size();
        ReadListsTest.showMenus(view);
        reader.findViewById(R.id.setting).performClick();
        PopupWindow settings = (PopupWindow) field(reader, "popupMenu");
        assertTrue(settings.isShowing());
        View panel = settings.getContentView();

        panel.findViewById(R.id.max_size).performClick();
        ReaderDriver.waitForPage();
        assertEquals(22, AppPreferences.getInstance().getReadTextSize());
        // A larger text size fits less on each page, so the chapter must split into more pages
        // than before.
        assertTrue(BookCatalog.getInstance().getPages().get(0).labels.size() > pagesAt18);

        panel.findViewById(R.id.turn_translation).performClick();
        assertEquals(1, AppPreferences.getInstance().getModelOfTurnPage());

        // The theme buttons are found by tag, and the tag value is the theme number stored in
        // preferences.
        panel.findViewWithTag(2).performClick();
        assertEquals(2, AppPreferences.getInstance().getReadTheme());

        int brightness = AppPreferences.getInstance().getBrightness();
        panel.findViewById(R.id.minus).performClick();
        // Each minus click lowers brightness by 5 with a floor of 0, for example 40 becomes 35 and
        // 3 becomes 0.
        assertEquals(Math.max(0, brightness - 5), AppPreferences.getInstance().getBrightness());
        Screens.save(reader, "read-settings");

        // The settings popup is dismissed before the bottom bar is used; night mode is toggled
        // twice so the test checks both directions and leaves it off.
        settings.dismiss();
        reader.findViewById(R.id.bottom_change_night_day).performClick();
        assertTrue(AppPreferences.getInstance().isNightModel());
        reader.findViewById(R.id.bottom_change_night_day).performClick();
        assertTrue(!AppPreferences.getInstance().isNightModel());
        // Takes the reader down through pause, stop and destroy so its lifecycle code runs before
        // the next open.
        c.pause().stop().destroy();
    }

    @Test
    public void imageOpensZoomedAndExerciseOpensTheQuestions() throws Exception {
        ActivityController<ReadActivity> c = ReaderDriver.open("2001", false);
        ReadActivity reader = c.get();
        ReadView view = ReaderDriver.view(reader);
        // The image must already be loaded before the tap, because the zoom screen is what the tap
        // is expected to open.
        ImageElement image = (ImageElement) showPageWith(view, 1);
        assertTrue(image.loaded);
        tap(view, image.bounds);
        Intent zoom = shadowOf(reader).getNextStartedActivity();
        assertEquals(ImageZoomAct.class.getName(), zoom.getComponent().getClassName());
        // Builds the zoom screen from the exact Intent the reader started, so its extras are the
        // ones the reader supplied.
        ImageZoomAct zoomed = Robolectric.buildActivity(ImageZoomAct.class, zoom).setup().get();
        Screens.save(zoomed, "read-image-zoom");
        c.pause().stop().destroy();

        // After the purchase the reader is reopened with the bought flag set; the first instance
        // is already destroyed.
        buy();
        c = ReaderDriver.open("2001", true);
        reader = c.get();
        view = ReaderDriver.view(reader);
        // a bought chapter comes encrypted: its picture is fetched too
        assertTrue(((ImageElement) showPageWith(view, 1)).loaded);
        // A swipe from x 280 to x 40 turns forward; it repeats until the reader leaves chapter 0,
        // because the exercise and video elements are searched in the chapter it lands in.
        ReaderDriver.swipe(view, 280, 40);
        while (ReadView.getHtmlIndex() == 0) {
            ReaderDriver.swipe(view, 280, 40);
        }
        PageButtonElement exercise = (PageButtonElement) showPageWith(view, 3);
        assertNotNull(exercise.bounds);
        tap(view, exercise.bounds);
        Intent exam = shadowOf(reader).getNextStartedActivity();
        assertEquals(ExamExerciseAct.class.getName(), exam.getComponent().getClassName());
        // The exercise button passes its question id and the book id as string extras.
        assertEquals("5002", exam.getStringExtra("questionID"));
        assertEquals("2001", exam.getStringExtra("ebookID"));
        // the question is not on the phone yet: it is fetched by its chapter and section and shown
        ExamExerciseAct questions = Robolectric.buildActivity(ExamExerciseAct.class, exam).setup().get();
        ViewPager pager = (ViewPager) questions.findViewById(R.id.question_viewpager);
        // Waits until the pager has an adapter or the screen gives up and finishes; the assert
        // then requires that it did not finish and holds exactly one question.
        Wait.until(() -> pager.getAdapter() != null || questions.isFinishing());
        assertTrue(!questions.isFinishing() && pager.getAdapter().getCount() == 1);
        Screens.save(questions, "read-exercise");

        // the course video opens in the course app (a stand-in package of version 7 is installed)
        PackageInfo courseApp = new PackageInfo();
        courseApp.packageName = "com.obdera.standin.course";
        courseApp.versionCode = 7;
        shadowOf(reader.getPackageManager()).installPackage(courseApp);
        // Searched in the same chapter as the exercise; the reader's Intent carries "V7", which
        // matches the versionCode installed above.
        VideoElement video = (VideoElement) showPageWith(view, 4);
        tap(view, video.bounds);
        Intent course = shadowOf(reader).getNextStartedActivity();
        assertEquals("com.obdera.standin.course.action.OPEN", course.getAction());
        assertArrayEquals(new String[] { "C100", "P3", "V7" }, course.getStringArrayExtra("extra_string_array"));
        c.pause().stop().destroy();
    }

    @Test
    public void embeddedVideoOpensThePlayerWithTheServersFile() throws Exception {
        ActivityController<ReadActivity> c = ReaderDriver.open("2001", false);
        ReadActivity reader = c.get();
        ReadView view = ReaderDriver.view(reader);
        // Kind 5 is the embedded video, which the reader plays in its own player rather than in
        // another app.
        RecordElement demo = (RecordElement) showPageWith(view, 5);
        assertNotNull(demo.bounds);
        tap(view, demo.bounds);
        Intent play = shadowOf(reader).getNextStartedActivity();
        assertEquals(PlayController.class.getName(), play.getComponent().getClassName());
        MediaItem video = (MediaItem) play.getSerializableExtra("video");
        assertEquals("会计核算操作演示", video.getTitle());
        // Path and URL are the same, so the player streams straight from the server address.
        assertEquals(video.getPath(), video.getUrl());
        // Fetching the path and comparing it byte for byte with the file on disk shows the Intent
        // points at the server's real video file.
        try (InputStream in = new URL(video.getPath()).openStream()) {
            assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/scan-video.mp4").toPath()), in.readAllBytes());
        }
        // The player built from the reader's Intent must show the item's title in its title view.
        PlayController player = Robolectric.buildActivity(PlayController.class, play).setup().get();
        assertEquals("会计核算操作演示", ((TextView) player.findViewById(R.id.titleTextView)).getText().toString());
        c.pause().stop().destroy();
    }

    @Test
    public void sharingAtTheEndOfTheBookSaysWeChatIsMissing() throws Exception {
        buy();
        ActivityController<ReadActivity> c = ReaderDriver.open("2001", true);
        ReadView view = ReaderDriver.view(c.get());
        // Swipes forward until the reader is in chapter 1 or later and on that chapter's last
        // page.
        while (ReadView.getHtmlIndex() < 1 || ReadView.getPageIndex() < ReaderDriver.lastPageOfChapter()) {
            ReaderDriver.swipe(view, 280, 40);
        }
        // One more forward swipe past the last page is what brings up the share popup.
        ReaderDriver.swipe(view, 280, 40);
        // Advances 400 ms of looper time so that delayed work showing the popup has run before the
        // popup is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        PopupWindow share = (PopupWindow) field(view, "popupWindow");
        assertTrue(share.isShowing());
        share.getContentView().findViewById(R.id.weixin_share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No messaging app is installed under Robolectric, so the share click can only show this
        // toast.
        assertEquals("抱歉，您未安装微信应用，不能分享到微信朋友圈", ShadowToast.getTextOfLatestToast());
        c.pause().stop().destroy();
    }
}
