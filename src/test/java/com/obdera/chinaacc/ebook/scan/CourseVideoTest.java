/*
 * Checks course videos reached from the scan detail screen: the free views counting down to the
 * buy prompt, the player's controls and kept position, and playback of a local encrypted file. A
 * course test goes from ScanPointDetailActivity through courses, which opens the list, and
 * watchFree, which taps the first course and the dialog's button, to get the PlayController
 * intent. Player tests then build that screen, fire surfaceReady and read its private VideoPlayer
 * through playerOf. setUp clears the static MessageDialog.instance so that a dialog from an
 * earlier test is not taken for a new one, and makes every media source report ten minutes.
 */
package com.obdera.chinaacc.ebook.scan;

import static com.obdera.chinaacc.ebook.scan.ScanDetailTest.point;
import static com.obdera.chinaacc.ebook.scan.ScanDetailTest.withScan;
import static com.obdera.chinaacc.ebook.scan.ScanTesting.later;
import static com.obdera.chinaacc.ebook.scan.ScanTesting.nextStarted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.scan.player.PlayController;
import com.obdera.chinaacc.ebook.scan.player.VideoPlayer;
import com.obdera.chinaacc.ebook.scan.player.entity.MediaItem;
import com.obdera.chinaacc.ebook.scan.ui.ScanPointDetailActivity;
import com.obdera.chinaacc.ebook.testing.Member;
import com.obdera.chinaacc.ebook.testing.Screens;
import com.obdera.chinaacc.ebook.testing.StandIn;
import com.obdera.chinaacc.ebook.testing.Wait;
import com.obdera.chinaacc.ebook.view.animation.MessageDialog;
import com.obdera.encode.Encode;
import com.obdera.frame.util.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CourseVideoTest {

    /**
     * Ten minutes in milliseconds; the clock's "/10:00" and the seek near the end both rest on it.
     */
    private static final int DURATION = 600000;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Member.login();
        MessageDialog.instance = null;
        // the device's decoder: any source the player is given plays for ten minutes
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    }

    @After
    public void tearDown() {
        StandIn.stop();
    }

    /**
     * Opens the course tab and waits until the list's adapter holds exactly two courses.
     */
    private static ListView courses(ScanPointDetailActivity detail) throws InterruptedException {
        detail.findViewById(R.id.courseBtn).performClick();
        ListView list = (ListView) detail.findViewById(R.id.scan_course_listView);
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        return list;
    }

    /** Taps the course and, in the dialog, "watch free"; returns the player intent (or null). */
    private static Intent watchFree(ListView list) throws InterruptedException {
        // Taps the first course, passing no view and position 0, and button1 in the dialog that
        // opens takes the free view.
        list.performItemClick(null, 0, 0);
        MessageDialog dialog = MessageDialog.instance;
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.button1).performClick();
        Intent[] started = new Intent[1];
        // The lambda stores the intent through a one-element array because it cannot assign a
        // local; a null return means the wait ended on the dialog with no player started.
        Wait.until(() -> (started[0] = nextStarted()) != null || MessageDialog.instance != null);
        return started[0];
    }

    @Test
    public void freeViewsRunOutThenTheBuyPromptShows() throws Exception {
        Intent intent = withScan(new Intent(RuntimeEnvironment.getApplication(), ScanPointDetailActivity.class),
                null, point("301", "31", "会计的基本职能"));
        ScanPointDetailActivity detail = Robolectric.buildActivity(ScanPointDetailActivity.class, intent).setup().get();
        ListView list = courses(detail);
        // Once the list is open, the free count starts at ten.
        assertEquals(10, AppPreferences.getInstance().getScanCourseVideoCount());

        // Each round watches once, so after watch n the count is 10 − n and the rounds check 9
        // down to 0, each time starting PlayController.
        for (int left = 9; left >= 0; left--) {
            Intent player = watchFree(list);
            assertEquals(PlayController.class.getName(), player.getComponent().getClassName());
            assertEquals(left, AppPreferences.getInstance().getScanCourseVideoCount());
        }
        // no free view left: the dialog only offers buying
        list.performItemClick(null, 0, 0);
        // At zero the tap brings up the dialog with the used-up message, which only offers buying.
        assertTrue(MessageDialog.instance.isShowing());
        assertTrue(((TextView) MessageDialog.instance.findViewById(R.id.message)).getText().toString()
                .contains("您已用完免费看课服务"));
        MessageDialog.instance.dismiss();

        // a count kept on the phone does not pass the server's check: it answers -1 and the
        // buy prompt shows instead of the player
        AppPreferences.getInstance().setScanCourseVideoCount(5);
        // With the local count forced to 5 the server's -1 decides: no player starts, the prompt
        // shows, and the local count is set back to 0.
        assertNull(watchFree(list));
        assertTrue(MessageDialog.instance.isShowing());
        assertTrue(((TextView) MessageDialog.instance.findViewById(R.id.message)).getText().toString()
                .contains("您已用完免费看课服务"));
        assertEquals(0, AppPreferences.getInstance().getScanCourseVideoCount());
    }

    /**
     * Reads the private videoPlayer field by reflection, so renaming or retyping that field breaks
     * these tests.
     */
    private static VideoPlayer playerOf(PlayController screen) throws Exception {
        java.lang.reflect.Field f = PlayController.class.getDeclaredField("videoPlayer");
        f.setAccessible(true);
        return (VideoPlayer) f.get(screen);
    }

    /** Tells the screen its surface exists, as the window does on a device. */
    private static void surfaceReady(PlayController screen) {
        SurfaceView surface = (SurfaceView) screen.findViewById(R.id.surfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceCreated(holder);
        }
    }

    @Test
    public void playerPlaysPausesSeeksLocksAndKeepsThePosition() throws Exception {
        Intent intent = withScan(new Intent(RuntimeEnvironment.getApplication(), ScanPointDetailActivity.class),
                null, point("301", "31", "会计的基本职能"));
        ScanPointDetailActivity detail = Robolectric.buildActivity(ScanPointDetailActivity.class, intent).setup().get();
        // The "video" extra's path is fetched and compared byte for byte with the file the server
        // serves.
        Intent play = watchFree(courses(detail));
        MediaItem video = (MediaItem) play.getSerializableExtra("video");
        assertEquals("会计的基本职能精讲", video.getTitle());
        try (InputStream in = new URL(video.getPath()).openStream()) {
            assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/scan-video.mp4").toPath()),
                    in.readAllBytes());
        }

        ActivityController<PlayController> controller = Robolectric.buildActivity(PlayController.class, play).setup();
        PlayController screen = controller.get();
        assertEquals("会计的基本职能精讲", ((TextView) screen.findViewById(R.id.titleTextView)).getText().toString());
        surfaceReady(screen);
        VideoPlayer player = playerOf(screen);
        // prepared, resumed at the course's start (15 s) and playing; the clock shows the progress
        Wait.until(() -> player.getReady() && player.getCurrentPosition() >= 15000);
        TextView progress = (TextView) screen.findViewById(R.id.progressTextView);
        // Each poll moves 200 ms through later until the clock ends with the total, 10:00 for
        // 600000 ms.
        Wait.until(() -> {
            later(200);
            return progress.getText().toString().endsWith("/10:00");
        });
        // A screenshot named scan-player is stored while the clock shows the total.
        Screens.save(screen, "scan-player");

        // playButton toggles: the first click leaves getReady false, the second makes it true
        // again.
        screen.findViewById(R.id.playButton).performClick();
        assertFalse(player.getReady());
        screen.findViewById(R.id.playButton).performClick();
        assertTrue(player.getReady());

        SeekBar seek = (SeekBar) screen.findViewById(R.id.trackSeekbar);
        // Setting progress alone does not seek; onStopTrackingTouch is what hands 120000 ms to the
        // player.
        seek.setProgress(120000);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        Wait.until(() -> player.getCurrentPosition() >= 120000);
        // From 120000, next must reach at least 135000, 15 s on, and previous must then go back
        // below 135000.
        screen.findViewById(R.id.nextButton).performClick();
        Wait.until(() -> player.getCurrentPosition() >= 135000);
        screen.findViewById(R.id.previousButton).performClick();
        Wait.until(() -> player.getCurrentPosition() < 135000);

        // locked: a tap no longer shows or hides the controls
        screen.findViewById(R.id.imageLock).performClick();
        assertTrue(screen.isLocked());
        boolean shown = screen.findViewById(R.id.controlLayout).isShown();
        // A down and up at (100, 100) make one tap, and while locked the control layout's shown
        // state must stay as it was.
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals(shown, screen.findViewById(R.id.controlLayout).isShown());
        screen.findViewById(R.id.imageLock).performClick();
        assertFalse(screen.isLocked());

        // leaving keeps the position for the next time
        int at = player.getCurrentPosition();
        // Pausing stores the position in AppPreferences under the video's URL, the same key the
        // check reads.
        controller.pause();
        assertEquals(at, AppPreferences.getInstance().getIntValue(video.getUrl()));
    }

    @Test
    public void localEncryptedVideoIsDecodedAndPlayedToItsEnd() throws Exception {
        // as an e-book's own video (ReadView): a local file, in the default proxy mode
        File file = File.createTempFile("lesson", ".mp4");
        // The plain bytes are kept to compare with the file while it plays.
        byte[] plain = Files.readAllBytes(new File("stubs/server/data/scan-video.mp4").toPath());
        Files.write(file.toPath(), plain);
        // Encrypts the file in place with the app's key, and 0 is the result the test requires.
        assertEquals(0, Encode.Encodefile4self(file.getPath(), AppUtils.getEncodeKey(RuntimeEnvironment.getApplication())));

        MediaItem video = new MediaItem();
        video.setPath(file.getPath());
        // Path and url both point at the local file, so the kept position is stored under that
        // path.
        video.setUrl(file.getPath());
        video.setTitle("本地视频");
        Intent play = new Intent(RuntimeEnvironment.getApplication(), PlayController.class).putExtra("video", video);
        PlayController screen = Robolectric.buildActivity(PlayController.class, play).setup().get();
        surfaceReady(screen);
        VideoPlayer player = playerOf(screen);
        Wait.until(player::getReady);
        // While the video plays, the file on disk holds the plain bytes again.
        assertArrayEquals(plain, Files.readAllBytes(file.toPath()));

        // the end of the video closes the player and clears the kept position
        AppPreferences.getInstance().putInt(video.getUrl(), 30000);
        // Seeks to 500 ms before the end, and each poll moves 500 ms until the screen is
        // finishing, which the end of the video brings about.
        player.seekTo(DURATION - 500);
        Wait.until(() -> {
            later(500);
            return screen.isFinishing();
        });
        // The end resets the kept position from 30000 to 0, and isEncode returning 1 shows the
        // file was encrypted again.
        assertEquals(0, AppPreferences.getInstance().getIntValue(video.getUrl()));
        assertEquals(1, Encode.isEncode(file.getPath())); // encrypted again on the card
    }
}
