/*
 * Drives SplashActivity with a member stored as if they had logged in before. setUp stores user
 * 100001 with the password encrypted under AppConstants.appCode, makes it the current uid and
 * saves the running build's versionCode. Each test starts the splash, takes the activity it opens
 * through Phone.next, and checks where it went and what PageExtra holds as the logged-in state.
 * The cases are online, offline, a server refusal for a device limit, and no external storage.
 */
package com.obdera.chinaacc.ebook.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.database.UserDao;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.GuideActivity;
import com.obdera.chinaacc.ebook.app.ui.SplashActivity;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.chinaacc.ebook.testing.StandIn;
import com.obdera.chinaacc.ebook.testing.Wait;
import com.obdera.frame.crypto.CipherUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The start screen: auto-login of the stored member (online, offline) and the storage check. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Phone.setUp();
        // a member who logged in before, on this version of the app
        new UserDao(app).insertUser("100001", "student", CipherUtil.encrypt(AppConstants.appCode, "student123"));
        AppPreferences.getInstance().setUid("100001");
        // Reads versionCode from the package manager, so the stored version always equals the
        // installed build's own.
        AppPreferences.getInstance().setVersion(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);
    }

    @After
    public void tearDown() {
        StandIn.stop();
    }

    /**
     * Starts SplashActivity by its class rather than through the launcher intent; each test calls
     * this only after setUp has stored the member.
     */
    private Activity splash() throws Exception {
        return Phone.start(new Intent(app, SplashActivity.class));
    }

    @Test
    public void storedMemberIsLoggedInOnlineAndGoesToShelf() throws Exception {
        Activity next = Phone.next(splash());
        assertTrue(next instanceof MainActivity); // majors synced, not the first start
        assertTrue(PageExtra.isLoggedIn());
        assertEquals("100001", PageExtra.getUserId());
        assertEquals("student", PageExtra.getUserName());
        // An online login fills the session id from the server; the offline test expects it to
        // stay empty.
        assertFalse(PageExtra.getSessionId().isEmpty()); // the server's session id
    }

    @Test
    public void storedMemberIsLoggedInOffline() throws Exception {
        Phone.offline();
        // Phone.offline runs before the splash is created, so the auto-login has no server from
        // its first step.
        Activity next = Phone.next(splash());
        assertTrue(PageExtra.isLoggedIn());
        assertEquals("100001", PageExtra.getUserId());
        assertEquals("", PageExtra.getSessionId()); // no session without the server
        // The online start lands on MainActivity and this one on GuideActivity; the difference
        // comes only from the majors, which the offline start could not sync.
        assertTrue(next instanceof GuideActivity); // no majors stored yet
    }

    @Test
    public void deviceLimitIsRecordedWithTheNameNotThePassword() throws Exception {
        // "busy" is logged in on two other devices: the server answers -12
        new UserDao(app).insertUser("100003", "busy", CipherUtil.encrypt(AppConstants.appCode, "busy123"));
        // Switches the current uid to the second stored user, so the splash logs in "busy" instead
        // of 100001.
        AppPreferences.getInstance().setUid("100003");
        Phone.next(splash());
        String recorded = "";
        // Joins every message logged under the UserStatistics tag, each followed by a newline, so
        // the contains check below matches a whole entry up to its end.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UserStatistics")) {
            recorded += item.msg + "\n";
        }
        assertTrue(recorded, recorded.contains("login_limit: 100003|busy\n"));
        // The password text must appear in no message under that tag.
        assertFalse(recorded, recorded.contains("busy123"));
    }

    @Test
    public void withoutSdCardTheAppCloses() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Activity splash = splash();
        // The toast can appear after start returns, so the test waits for its exact text; only
        // then does it check that nobody was logged in and that the splash is finishing.
        Wait.until(() -> "请插入SD卡后再使用!".equals(Phone.toast()));
        assertFalse(PageExtra.isLoggedIn());
        assertTrue(splash.isFinishing());
    }
}
