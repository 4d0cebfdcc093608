/*
 * Fetches the major list with the same request the app builds, stores it with MajorSyncTask and
 * reads it back through MajorDao. The request is signed: pkey is a hash of the current time string
 * followed by the personal key, and the same time string is sent alongside it. Four BookInfo
 * records come back and end up as two ReadingState rows, each holding a current book and a
 * previous book.
 */
package com.obdera.chinaacc.ebook.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Handler;

import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.database.MajorDao;
import com.obdera.chinaacc.ebook.app.database.MajorSyncTask;
import com.obdera.chinaacc.ebook.app.entity.BookInfo;
import com.obdera.chinaacc.ebook.app.entity.ReadingState;
import com.obdera.chinaacc.ebook.app.request.MajorListRequest;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.testing.StandIn;
import com.obdera.chinaacc.ebook.testing.Wait;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.util.TimeUtil;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The first real job: the majors from the server into the major table and back. */
@RunWith(RobolectricTestRunner.class)
public class MajorSyncTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
    }

    @After
    public void tearDown() {
        StandIn.stop();
    }

    @Test
    public void majorsFromServerAreStoredAndRead() throws Exception {
        // the request as SplashActivity.requestMajorList builds it
        String time = TimeUtil.format(new Date());
        Map<String, String> params = new HashMap<String, String>();
        // The hash covers the time plus the key, so the time sent must be exactly the string that
        // was signed.
        params.put("pkey", HashUtil.sign(time + AppConfig.getPersonalKey()));
        params.put("time", time);
        String url = StringUtil.buildUrl(AppConfig.getMemberApi() + AppConstants.MAJOR_LIST_PATH, params);
        // The listener puts the parsed list into a one-element array that Wait.until polls. The
        // array's raw List<?> type is why the unchecked cast follows.
        final List<?>[] got = new List<?>[1];
        BaseApplication.getInstance().getRequestQueue().add(new MajorListRequest(url,
                new Response.Listener<List<BookInfo>>() {
                    @Override
                    public void onResponse(List<BookInfo> majors) {
                        got[0] = majors;
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        throw new AssertionError(error);
                    }
                }));
        Wait.until(() -> got[0] != null);
        @SuppressWarnings("unchecked")
        List<BookInfo> majors = (List<BookInfo>) got[0];
        assertEquals(4, majors.size());

        // run() is called directly on the test thread rather than posted, so the rows are written
        // before the read that follows.
        new MajorSyncTask(RuntimeEnvironment.getApplication(), new Handler(), majors).run();

        List<ReadingState> rows = new MajorDao(RuntimeEnvironment.getApplication()).getAllMajors();
        // Four majors become two rows, each pairing a current book with a previous one, in the
        // order the checks below expect.
        assertEquals(2, rows.size());
        assertEquals("1", rows.get(0).getCurrentBook().getBookId());
        assertEquals("会计职称", rows.get(0).getCurrentBook().getBookName());
        assertEquals("注册会计师", rows.get(0).getPreviousBook().getBookName());
        assertEquals("税务师", rows.get(1).getCurrentBook().getBookName());
        assertEquals(4, rows.get(1).getPreviousBook().getPageCount());
        assertNotNull(rows.get(1).getPreviousBook());
    }
}
