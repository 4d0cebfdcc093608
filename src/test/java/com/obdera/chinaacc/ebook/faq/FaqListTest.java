/*
 * Checks the FAQ lists against the StandIn server. Page 3 of MainActivity shows the member's
 * questions from all books, 10 per page, with the newest on top. Load-more adds the remaining 2,
 * giving 12. A question posted straight to the server for another book appears first after a
 * refresh. The one-book screen shows only rows whose getQuestionId is that book, and it keeps a
 * single list fragment when rebuilt. Rows are read through Faqs.rows, so each count is of FAQ
 * items only.
 */
package com.obdera.chinaacc.ebook.faq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.faq.entity.Faq;
import com.obdera.chinaacc.ebook.faq.ui.FaqHostFragment;
import com.obdera.chinaacc.ebook.faq.ui.FaqListFragment;
import com.obdera.chinaacc.ebook.faq.ui.OneBookFaqsAct;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaqListTest {

    /**
     * The port is kept for the direct HTTP post that adds a question outside the app.
     */
    private int port;

    @Before
    public void setUp() throws Exception {
        port = StandIn.start();
        Member.login();
        Faqs.clear(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        StandIn.stop();
    }

    /** Page 3 of the main screen lists the member's questions 10 at a time; pull to refresh brings new ones. */
    @Test
    public void faqPageListsAllBooksAndOneBookListsItsOwn() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.switchPage(3);
        // The first page holds 10 rows although more exist, which is why the load-more step below
        // adds rows.
        Wait.until(() -> Faqs.rows(main).size() == 10);
        assertEquals("反映职能和核算职能是一回事吗？", Faqs.rows(main).get(0).getFaqContent());
        Screens.save(main, "faq-list");

        FaqListFragment list = listOf(main);
        list.onLoadMore();
        // 12 in total after the second page: 10 plus the 2 that remain.
        Wait.until(() -> Faqs.rows(main).size() == 12);

        // a question asked meanwhile (elsewhere) shows on top after a refresh
        StandInServer.store().seedPurchase(Member.UID, "2002", "2099-12-31 00:00:00");
        post("/member/api/faq/submit", "uid=100001&productID=2002&productName=%E7%BB%8F%E6%B5%8E%E6%B3%95&faqFlag=1&questionID=5003&content=new");
        list.onRefresh();
        // The refresh fetches the list again from the top: 12 + 1 = 13, and the new question is
        // first.
        Wait.until(() -> Faqs.rows(main).size() == 13);
        assertEquals("new", Faqs.rows(main).get(0).getFaqContent());

        // the reader's FAQ entry: one book only
        Intent intent = new Intent(main, OneBookFaqsAct.class).putExtra("bookId", "2002");
        final OneBookFaqsAct one = Robolectric.buildActivity(OneBookFaqsAct.class, intent).setup().get();
        // Book 2002 shows 4 rows, including the one just posted; the loop checks that nothing from
        // book 2001 is mixed in.
        Wait.until(() -> Faqs.rows(one).size() == 4);
        for (Faq faq : Faqs.rows(one)) {
            assertEquals("2002", faq.getQuestionId());
        }
    }

    /** Turned (the screen is built again): still one list, of that book only, and its back still leaves. */
    @Test
    public void oneBookListSurvivesRecreation() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OneBookFaqsAct.class).putExtra("bookId", "2001");
        ActivityController<OneBookFaqsAct> controller = Robolectric.buildActivity(OneBookFaqsAct.class, intent).setup();
        Wait.until(() -> Faqs.rows(controller.get()).size() == 9);
        // Recreation rebuilds the activity, so the list is checked again on the new instance from
        // controller.get() after its fetch.
        controller.recreate();
        final OneBookFaqsAct one = controller.get();
        Wait.until(() -> Faqs.rows(one).size() == 9);
        // Exactly one fragment after recreation: a second list fragment added on top of the one
        // restored would make this count 2.
        assertEquals(1, one.getSupportFragmentManager().getFragments().size());
        for (Faq faq : Faqs.rows(one)) {
            assertEquals("2001", faq.getQuestionId());
        }
        // head_left is the header's back control; the screen must finish even after being rebuilt.
        one.findViewById(R.id.head_left).performClick();
        assertTrue(one.isFinishing());
    }

    /**
     * The list fragment sits inside FaqHostFragment's child manager, and it is the first child;
     * without the host the page was never built, and the method fails with an AssertionError.
     */
    private static FaqListFragment listOf(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FaqHostFragment) {
                return (FaqListFragment) f.getChildFragmentManager().getFragments().get(0);
            }
        }
        throw new AssertionError("no FAQ page");
    }

    private void post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }
}
