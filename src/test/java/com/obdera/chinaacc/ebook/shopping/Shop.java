package com.obdera.chinaacc.ebook.shopping;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.database.MajorDao;
import com.obdera.chinaacc.ebook.app.entity.BookInfo;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.shopping.db.ShopCartDao;
import com.obdera.frame.db.DBManager;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** What the store tests share: a member logged in on the stand-in server, the local majors, waiting. */
final class Shop {

    private Shop() {
    }

    /**
     * Logs "student" in on the stand-in server and keeps the session as the app's login does; the
     * local cart and download rows of earlier tests (the database outlives a test) are cleared.
     */
    static void login(int port) throws Exception {
        new ShopCartDao(null).clearCart();
        DBManager.getInstance().getDatabase().execSQL("delete from book_download");
        URL url = new URL("http://127.0.0.1:" + port
                + "/member/api/member/login?userName=student&passWord=student123&mid=robolectric");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        InputStream in = c.getInputStream();
        JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        in.close();
        PageExtra.setBookId(json.getString("uid"));
        PageExtra.setChapterId(json.getString("sid"));
        PageExtra.setSectionId("student");
        PageExtra.setReadingActive(true);
        AppPreferences.getInstance().setUid(json.getString("uid"));
    }

    static void logout() {
        PageExtra.setBookId("");
        PageExtra.setChapterId("");
        PageExtra.setSectionId("");
        PageExtra.setReadingActive(false);
    }

    /** The majors the start screen keeps locally: the store has a tab per major. */
    static void majors(String... idAndName) {
        MajorDao dao = new MajorDao(null);
        dao.deleteAllMajors();
        for (int i = 0; i + 1 < idAndName.length; i += 2) {
            BookInfo info = new BookInfo();
            info.setBookId(idAndName[i]);
            info.setBookName(idAndName[i + 1]);
            info.setPageCount(i / 2 + 1);
            dao.insertMajor(info);
        }
        AppPreferences.getInstance().setLeadMajorId(idAndName[0]);
    }

    /** Runs the main looper until the condition holds (replies of the stand-in server), at most 5 s. */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
