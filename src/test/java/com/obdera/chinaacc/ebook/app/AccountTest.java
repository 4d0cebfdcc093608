/*
 * Robolectric tests of the account lifecycle as seen from the screens. They cover logging out
 * through the settings confirm dialog, being logged out after this device is freed through a
 * separate DeviceLoginRequest, and changing the avatar through the camera and gallery paths into
 * the crop screen and upload. Each test runs between StandIn.start and StandIn.stop and begins by
 * logging in as student through loggedIn, so no test depends on another's session. Dialogs are
 * found through ShadowDialog.getLatestDialog, and Phone.shot records screens at chosen steps.
 */
package com.obdera.chinaacc.ebook.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.LeadMajorActivity;
import com.obdera.chinaacc.ebook.shelf.db.BookShelfDao;
import com.obdera.chinaacc.ebook.shelf.ui.NewSettingAct;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.testing.StandIn;
import com.obdera.chinaacc.ebook.testing.Views;
import com.obdera.chinaacc.ebook.testing.Wait;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.request.DeviceLoginRequest;
import com.obdera.frame.util.VersionUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** Log out from the settings, and kicked out by the server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Phone.setUp();
    }

    @After
    public void tearDown() {
        StandIn.stop();
    }

    /** Logs "student" in through the login screen and returns the shelf it opens. */
    private Activity loggedIn() throws Exception {
        // Phone.next on the login screen gives the activity it opened. The assertion makes a
        // failed login fail here rather than in a later step.
        Activity main = Phone.next(Phone.login("student", "student123"));
        assertTrue(PageExtra.isLoggedIn());
        return main;
    }

    @Test
    public void logoutFromSettings() throws Exception {
        loggedIn();
        Activity settings = Phone.start(new Intent(app, NewSettingAct.class));
        settings.findViewById(R.id.login_state).performClick();
        Phone.settle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        Phone.shot(settings, confirm, "shelf-logout-confirm");
        confirm.findViewById(R.id.dialog_bottom_left_btn).performClick(); // 确定
        Activity lead = Phone.next(settings);
        assertTrue(lead instanceof LeadMajorActivity);
        assertFalse(PageExtra.isLoggedIn());
        // After logout the user id reads as an empty string, not null.
        assertEquals("", PageExtra.getUserId());
    }

    @Test
    public void kickedWhenTheDeviceIsFreedElsewhere() throws Exception {
        Activity main = loggedIn();
        // the member frees this phone from another device
        final boolean[] freed = new boolean[1];
        // Uses user id 100001, the id the student login yields in LoginTest, and this phone's own
        // mid, so the device being freed is the one the test runs on.
        BaseApplication.getInstance().addToRequestQueue(new DeviceLoginRequest(app, "100001",
                VersionUtil.getMid(app), new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // An error response is turned into an AssertionError that carries the
                        // VolleyError.
                        throw new AssertionError(error);
                    }
                }, new Response.Listener<ContentValues>() {
                    @Override
                    public void onResponse(ContentValues response) {
                        freed[0] = true;
                    }
                }));
        Wait.until(() -> freed[0]);
        // the session check runs every 2 minutes
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        // Advancing the clock only makes the two-minute check due; idling the main looper is what
        // runs it.
        shadowOf(Looper.getMainLooper()).idle();
        // Waits for the specific dialog whose text mentions the other device, because the latest
        // dialog could be a different one.
        Wait.until(() -> ShadowDialog.getLatestDialog() != null
                && Views.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("其他设备"));
        Dialog kicked = ShadowDialog.getLatestDialog();
        Phone.settle();
        Phone.settle();
        Phone.shot(main, kicked, "shelf-kicked");
        kicked.findViewById(R.id.button3).performClick(); // 确定: logged out
        assertFalse(PageExtra.isLoggedIn());
        Intent next = shadowOf(app).getNextStartedActivity();
        // Started activities are drained in order until LeadMajorActivity turns up, because other
        // activities can start before it. A null value here means it was never started.
        while (next != null && !next.getComponent().getClassName().endsWith("LeadMajorActivity")) {
            next = shadowOf(app).getNextStartedActivity();
        }
        assertTrue(next != null);
    }

    /**
     * The avatar: the camera (here the test) hands a picture file and CropAct is asked to crop it; the
     * same file picked from the gallery is cropped by CropAct and uploaded. (CropAct's decodeFile of the
     * camera's file needs the JVM option --add-opens java.base/java.io=ALL-UNNAMED, which the pom lacks.)
     */
    @Test
    public void avatarIsCroppedAndUploaded() throws Exception {
        Activity main = loggedIn();
        Phone.settle();
        Phone.settle(); // the side menu's avatar shown (before there is a picture)
        Phone.settle();
        main.findViewById(R.id.user_photo).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.take_photo).performClick();
        // The camera intent carries EXTRA_OUTPUT, the file the camera would write to. The test
        // writes a 120x80 JPEG there itself.
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        android.net.Uri picture = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(120, 80, android.graphics.Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff3366cc);
        try (java.io.FileOutputStream f = new java.io.FileOutputStream(picture.getPath())) {
            photo.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, f);
        }
        // Returning RESULT_OK for the camera intent should start the crop request with the same
        // file path in its "path" extra, which is checked next.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        Intent toCrop = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(picture.getPath(), toCrop.getStringExtra("path"));

        main.findViewById(R.id.user_photo).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.take_img).performClick();
        Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;
        // The gallery returns the picture's Uri as the result data.
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));
        toCrop = shadowOf(main).getNextStartedActivityForResult().intent;
        // CropAct is actually started here, and its result intent is fed back to main as if the
        // crop screen had returned it.
        Activity crop = Phone.start(toCrop);
        crop.findViewById(R.id.crop_ok).performClick();
        shadowOf(main).receiveResult(toCrop, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        // Success is confirmed first by the toast text, then by the stored image URL for user
        // 100001 carrying the server prefix this test expects.
        Wait.until(() -> "个人头像修改成功".equals(Phone.toast()));
        assertTrue(AppPreferences.getInstance().getImageUrl("100001").startsWith("http://127.0.0.1"));
    }
}
