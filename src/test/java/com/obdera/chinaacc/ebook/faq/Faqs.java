package com.obdera.chinaacc.ebook.faq;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.faq.db.UserFaqDao;
import com.obdera.chinaacc.ebook.faq.entity.Faq;
import com.obdera.chinaacc.ebook.faq.prefs.FaqPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** What the FAQ tests share: the member "student" (uid 100001) logged in, an empty local store, waiting. */
final class Faqs {

    static final String UID = "100001";

    private Faqs() {
    }

    static void login(Context context) throws Exception {
        // the uploader keeps the first context it is given: a new test has a new application
        java.lang.reflect.Field uploader = com.obdera.chinaacc.ebook.faq.db.FaqUploader.class.getDeclaredField("instance");
        uploader.setAccessible(true);
        uploader.set(null, null);
        PageExtra.setBookId(UID);
        PageExtra.setSectionId("student");
        PageExtra.setReadingActive(true);
        new UserFaqDao().deleteAll();
        FaqPrefs.clearAll(context);
    }

    /** The FAQ rows a screen's list shows. */
    static List<Faq> rows(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.faq_list);
        List<Faq> rows = new ArrayList<Faq>();
        ListAdapter adapter = list == null ? null : list.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add((Faq) adapter.getItem(i));
        }
        return rows;
    }

    /** Lets the main looper and the network work until the condition holds (at most 5 s). */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }
}
