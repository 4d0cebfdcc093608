/*
 * Gives the FAQ tests a clean start and a way to read a list. clear must run in each setUp before
 * any screen is built, since it drops stored FAQs, FAQ prefs and the FaqUploader singleton. rows
 * reads the Faq items behind a screen's faq_list, skipping any header, so counts and indexes match
 * FAQ entries only.
 */
package com.obdera.chinaacc.ebook.faq;

import android.app.Activity;
import android.content.Context;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.faq.db.UserFaqDao;
import com.obdera.chinaacc.ebook.faq.entity.Faq;
import com.obdera.chinaacc.ebook.faq.prefs.FaqPrefs;

import java.util.ArrayList;
import java.util.List;

/** What the FAQ tests share: an empty local store, the rows a list shows. */
final class Faqs {

    private Faqs() {
    }

    /** No FAQs of earlier tests stored, and a fresh uploader. */
    static void clear(Context context) throws Exception {
        // the uploader keeps the first context it is given: a new test has a new application
        java.lang.reflect.Field uploader = com.obdera.chinaacc.ebook.faq.db.FaqUploader.class.getDeclaredField("instance");
        uploader.setAccessible(true);
        uploader.set(null, null);
        new UserFaqDao().deleteAll();
        FaqPrefs.clearAll(context);
    }

    /** The FAQ rows a screen's list shows. */
    static List<Faq> rows(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.faq_list);
        List<Faq> rows = new ArrayList<Faq>();
        // A screen without faq_list, or whose list has no adapter yet, gives an empty list instead
        // of failing, so Wait.until can keep polling until the rows appear.
        ListAdapter adapter = list == null ? null : list.getAdapter();
        // A list with header or footer views wraps its adapter; without unwrapping, the header
        // would be counted and every index would be off by one.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add((Faq) adapter.getItem(i));
        }
        return rows;
    }
}
