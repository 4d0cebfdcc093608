/*
 * Tests the FAQ tab of the question detail screen. It covers listing FAQs, the buy prompt when the
 * member lacks the question's board, and asking or asking again through CommonFaqAskActivity when
 * they have it. Purchases are seeded through StandInServer.store() before the screen is built, so
 * its first load already sees them. After the ask screen finishes, receiveResult hands its result
 * back to the question screen, and the tests wait for the FAQ count to grow.
 * MessageDialog.instance is cleared before each test, so a dialog left by an earlier test cannot
 * pass the buy-prompt check.
 */
package com.obdera.chinaacc.ebook.scan;

import static com.obdera.chinaacc.ebook.scan.ScanDetailTest.question;
import static com.obdera.chinaacc.ebook.scan.ScanDetailTest.withScan;
import static com.obdera.chinaacc.ebook.scan.ScanTesting.later;
import static com.obdera.chinaacc.ebook.scan.ScanTesting.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.scan.model.ScanFaq;
import com.obdera.chinaacc.ebook.scan.ui.CommonFaqAskActivity;
import com.obdera.chinaacc.ebook.scan.ui.ScanQuestionDetailActivity;
import com.obdera.chinaacc.ebook.testing.Member;
import com.obdera.chinaacc.ebook.testing.StandIn;
import com.obdera.chinaacc.ebook.testing.Wait;
import com.obdera.chinaacc.ebook.view.animation.MessageDialog;
import com.obdera.chinaacc.ebook.view.xlist.XListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ScanFaqTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Member.login();
        MessageDialog.instance = null;
    }

    @After
    public void tearDown() {
        StandIn.stop();
    }

    /**
     * Waits until the FAQ view is inflated and its XListView has an adapter, then returns the
     * wrapped adapter, whose count and items are the FAQs without the list's header and footer.
     * The tests keep this object and see its count grow after a reload.
     */
    private static ListAdapter faqs(Activity screen) throws InterruptedException {
        Wait.until(() -> screen.findViewById(R.id.list_scan_list_root) != null
                && ((XListView) screen.findViewById(R.id.scan_faq_list)).getAdapter() != null);
        return ((HeaderViewListAdapter) ((XListView) screen.findViewById(R.id.scan_faq_list)).getAdapter())
                .getWrappedAdapter();
    }

    /** Opens the ask screen the FAQ view started, writes the question and sends it. */
    private static void askOn(Intent ask, String text, String type) throws InterruptedException {
        assertEquals(CommonFaqAskActivity.class.getName(), ask.getComponent().getClassName());
        CommonFaqAskActivity screen = Robolectric.buildActivity(CommonFaqAskActivity.class, ask).setup().get();
        // The label shown, @针对题目 for a question, must match the expected type.
        assertEquals(type, ((TextView) screen.findViewById(R.id.faq_type)).getText().toString());
        ((EditText) screen.findViewById(R.id.ask_content)).setText(text);
        screen.findViewById(R.id.head_right_tv).performClick();
        // Each poll runs the looper 100 ms until sending completes and the ask screen finishes.
        Wait.until(() -> {
            later(100);
            return screen.isFinishing();
        });
    }

    @Test
    public void questionFaqsShowAndAskingNeedsTheCourse() throws Exception {
        Intent intent = withScan(new Intent(RuntimeEnvironment.getApplication(), ScanQuestionDetailActivity.class),
                question("5001", 31), null);
        ScanQuestionDetailActivity detail = Robolectric.buildActivity(ScanQuestionDetailActivity.class, intent).setup().get();
        Wait.until(() -> ((ListView) detail.findViewById(R.id.scan_option_listView)).getAdapter() != null); // its analysis came
        // The FAQ tab is opened only after the analysis has loaded.
        detail.findViewById(R.id.three_tab).performClick();
        ListAdapter list = faqs(detail);
        assertEquals(1, list.getCount());
        assertEquals("为什么预测不是基本职能？", ((ScanFaq) list.getItem(0)).getContent());

        // not bought: asking shows the buy prompt instead of the ask screen
        detail.findViewById(R.id.head_right_iv).performClick();
        assertTrue(MessageDialog.instance.isShowing());
        assertEquals("购买课程", ((TextView) MessageDialog.instance.findViewById(R.id.alertTitle)).getText().toString());
        // nextStarted gives null when nothing was started.
        assertEquals(null, nextStarted());
    }

    @Test
    public void boughtMemberAsksAboutQuestionSeesItListedAndAsksAgain() throws Exception {
        // The purchase covers board 31, the same board passed to question below, so asking opens
        // the ask screen and the buy strip stays hidden.
        StandInServer.store().seedPurchase(Member.UID, "scanboard-31", "2099-12-31 00:00:00");

        Intent intent = withScan(new Intent(RuntimeEnvironment.getApplication(), ScanQuestionDetailActivity.class),
                question("5001", 31), null);
        ScanQuestionDetailActivity detail = Robolectric.buildActivity(ScanQuestionDetailActivity.class, intent).setup().get();
        Wait.until(() -> ((ListView) detail.findViewById(R.id.scan_option_listView)).getAdapter() != null); // its analysis came
        detail.findViewById(R.id.three_tab).performClick();
        ListAdapter list = faqs(detail);
        assertEquals(android.view.View.GONE, detail.findViewById(R.id.click_ll).getVisibility()); // no buy strip
        detail.findViewById(R.id.head_right_iv).performClick();
        Intent ask = nextStarted();
        // The ask intent carries a bundle named value with faqType 3 and askOrAgainAsk 0 for a
        // first question; asking again sends askOrAgainAsk 1.
        Bundle value = ask.getBundleExtra("value");
        assertEquals("3", value.getString("faqType"));
        assertEquals("0", value.getString("askOrAgainAsk"));
        askOn(ask, "核算职能包括哪些内容？", "@针对题目");
        // back on the FAQ list, which now shows the question just asked
        shadowOf(detail).receiveResult(ask, Activity.RESULT_CANCELED, null);
        Wait.until(() -> list.getCount() == 2);
        assertEquals("核算职能包括哪些内容？", ((ScanFaq) list.getItem(1)).getContent());

        // Row 0's again-ask button starts the ask screen once more, this time as a follow-up.
        list.getView(0, null, null).findViewById(R.id.item_scan_faq_again_ask).performClick();
        Intent again = nextStarted();
        assertEquals("1", again.getBundleExtra("value").getString("askOrAgainAsk"));
        askOn(again, "监督职能又指什么？", "@针对题目");
        shadowOf(detail).receiveResult(again, Activity.RESULT_CANCELED, null);
        Wait.until(() -> list.getCount() == 3);
        // The follow-up, the third FAQ, has topic id 7001.
        assertEquals("7001", ((ScanFaq) list.getItem(2)).getTopicId());
    }

    @Test
    public void boughtMemberMayAskAboutAQuestionWhoseBoardTheScanLeftOpen() throws Exception {
        StandInServer.store().seedPurchase(Member.UID, "scanboard-31", "2099-12-31 00:00:00");
        Intent intent = withScan(new Intent(RuntimeEnvironment.getApplication(), ScanQuestionDetailActivity.class),
                question("5002", 0), null);
        ScanQuestionDetailActivity detail = Robolectric.buildActivity(ScanQuestionDetailActivity.class, intent).setup().get();
        Wait.until(() -> ((ListView) detail.findViewById(R.id.scan_option_listView)).getAdapter() != null); // its analysis came
        detail.findViewById(R.id.three_tab).performClick();
        // no_faq_ask exists only once the empty FAQ view is inflated, so the test polls for it.
        Wait.until(() -> detail.findViewById(R.id.no_faq_ask) != null);
        detail.findViewById(R.id.no_faq_ask).performClick();
        Wait.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent ask = nextStarted();
        askOn(ask, "流动资产还包括哪些？", "@针对题目");
        shadowOf(detail).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertEquals(1, faqs(detail).getCount());
        // the list covers the empty-list block under it
        assertTrue(detail.findViewById(R.id.list_scan_list_root).getBackground() != null);
        com.obdera.chinaacc.ebook.testing.Screens.save(detail, "scan-faq-first-question");
    }
}
