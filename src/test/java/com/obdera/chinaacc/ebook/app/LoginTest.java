/*
 * Robolectric tests of LoginActivity. They cover an online login that stores the account and opens
 * MainActivity, a refused wrong password, a login at the device limit that frees a device through
 * the kick dialog, and an offline login checked against an account already stored in UserDao. Each
 * test calls StandIn.start and Phone.setUp first and StandIn.stop afterwards. Logged-in state is
 * read back through PageExtra, and stored passwords are compared after CipherUtil.decrypt with
 * AppConstants.appCode.
 */
package com.obdera.chinaacc.ebook.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.database.UserDao;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.entity.UserAccount;
import com.obdera.chinaacc.ebook.app.ui.LoginActivity;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.chinaacc.ebook.testing.StandIn;
import com.obdera.chinaacc.ebook.testing.Wait;
import com.obdera.frame.crypto.CipherUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Log in online (device limit, wrong password) and offline with the stored account. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Phone.setUp();
    }

    @After
    public void tearDown() {
        StandIn.stop();
    }

    @Test
    public void onlineLoginStoresAccountAndOpensTarget() throws Exception {
        LoginActivity activity = Phone.login("student", "student123");
        Phone.shot(activity, "shelf-login");
        Activity main = Phone.next(activity);
        assertTrue(main instanceof MainActivity);
        // The login screen finishes itself once the target screen has opened.
        assertTrue(activity.isFinishing());
        assertTrue(PageExtra.isLoggedIn());
        assertEquals("100001", PageExtra.getUserId());
        assertEquals("student", PageExtra.getUserName());
        assertFalse(PageExtra.getSessionId().isEmpty()); // the session id
        UserAccount stored = new UserDao(activity).findUser("100001");
        assertEquals("student", stored.getUsername());
        // The password is stored encrypted with appCode, and decrypting it must give back the
        // typed password.
        assertEquals("student123", CipherUtil.decrypt(AppConstants.appCode, stored.getPassword()));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        final LoginActivity activity = Phone.login("student", "wrong");
        // A refusal shows only as a toast: the screen stays open and no session is set.
        Wait.until(() -> "用户名或密码错误".equals(Phone.toast()));
        assertFalse(PageExtra.isLoggedIn());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deviceLimitFreesADeviceAndLogsIn() throws Exception {
        LoginActivity activity = Phone.login("busy", "busy123");
        Wait.until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog kick = ShadowDialog.getLatestDialog();
        ListView devices = (ListView) kick.findViewById(R.id.lv_dialog_kick);
        assertEquals(2, devices.getCount());
        Phone.shot(activity, kick, "shelf-login-device-limit");
        // After the first device is freed the login continues, and the busy account ends up logged
        // in as id 100003.
        kick.findViewById(R.id.tv_ok_dialog_kick).performClick(); // frees the first device
        assertTrue(Phone.next(activity) instanceof MainActivity);
        assertEquals("100003", PageExtra.getUserId());
    }

    @Test
    public void offlineLoginWithStoredAccount() throws Exception {
        // The account is written with the same appCode encryption that the online login uses, so
        // the offline check can match "teacher123" against it.
        new UserDao(RuntimeEnvironment.getApplication()).insertUser("100002", "teacher",
                CipherUtil.encrypt(AppConstants.appCode, "teacher123"));
        Phone.offline();
        LoginActivity activity = Phone.login("teacher", "teacher123");
        // The offline path has no Phone.next step, so idling the main looper is what lets the
        // login finish before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(PageExtra.isLoggedIn());
        assertEquals("100002", PageExtra.getUserId());
    }
}
