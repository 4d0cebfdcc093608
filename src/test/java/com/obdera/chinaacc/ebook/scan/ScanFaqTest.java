package com.obdera.chinaacc.ebook.scan;

import static com.obdera.chinaacc.ebook.scan.ScanDetailTest.point;
import static com.obdera.chinaacc.ebook.scan.ScanDetailTest.question;
import static com.obdera.chinaacc.ebook.scan.ScanDetailTest.withScan;
import static com.obdera.chinaacc.ebook.scan.ScanTesting.later;
import static com.obdera.chinaacc.ebook.scan.ScanTesting.nextStarted;
import static com.obdera.chinaacc.ebook.scan.ScanTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.scan.model.ScanFaq;
import com.obdera.chinaacc.ebook.scan.request.FaqListRequest;
import com.obdera.chinaacc.ebook.scan.ui.CommonFaqAskActivity;
import com.obdera.chinaacc.ebook.scan.ui.ScanPointDetailActivity;
import com.obdera.chinaacc.ebook.scan.ui.ScanQuestionDetailActivity;
import com.obdera.chinaacc.ebook.testing.StandIn;
import com.obdera.chinaacc.ebook.view.animation.MessageDialog;
import com.obdera.chinaacc.ebook.view.xlist.XListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ScanFaqTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        ScanTesting.signIn();
        MessageDialog.instance = null;
    }

    @After
    public void tearDown() {
        StandIn.stop();
    }

    private static ListAdapter faqs(Activity screen) throws InterruptedException {
        waitFor(() -> screen.findViewById(R.id.list_scan_list_root) != null
                && ((XListView) screen.findViewById(R.id.scan_faq_list)).getAdapter() != null);
        return ((HeaderViewListAdapter) ((XListView) screen.findViewById(R.id.scan_faq_list)).getAdapter())
                .getWrappedAdapter();
    }

    /** Opens the ask screen the FAQ view started, writes the question and sends it. */
    private static void askOn(Intent ask, String text, String type) throws InterruptedException {
        assertEquals(CommonFaqAskActivity.class.getName(), ask.getComponent().getClassName());
        CommonFaqAskActivity screen = Robolectric.buildActivity(CommonFaqAskActivity.class, ask).setup().get();
        assertEquals(type, ((TextView) screen.findViewById(R.id.faq_type)).getText().toString());
        ((EditText) screen.findViewById(R.id.ask_content)).setText(text);
        screen.findViewById(R.id.head_right_tv).performClick();
        waitFor(() -> {
            later(100);
            return screen.isFinishing();
        });
    }

    @Test
    public void questionFaqsShowAndAskingNeedsTheCourse() throws Exception {
        Intent intent = withScan(new Intent(RuntimeEnvironment.getApplication(), ScanQuestionDetailActivity.class),
                question("5001", 31), null);
        ScanQuestionDetailActivity detail = Robolectric.buildActivity(ScanQuestionDetailActivity.class, intent).setup().get();
        detail.findViewById(R.id.three_tab).performClick();
        ListAdapter list = faqs(detail);
        assertEquals(1, list.getCount());
        assertEquals("为什么预测不是基本职能？", ((ScanFaq) list.getItem(0)).getContent());

        // not bought: asking shows the buy prompt instead of the ask screen
        detail.findViewById(R.id.head_right_iv).performClick();
        assertTrue(MessageDialog.instance.isShowing());
        assertEquals("购买课程", ((TextView) MessageDialog.instance.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(null, nextStarted());
    }

    @Test
    public void boughtMemberAsksAboutQuestionAndAsksAgainAboutPoint() throws Exception {
        StandInServer.store().seedPurchase(ScanTesting.UID, "scanboard-31", "2099-12-31 00:00:00");

        Intent intent = withScan(new Intent(RuntimeEnvironment.getApplication(), ScanQuestionDetailActivity.class),
                question("5001", 31), null);
        ScanQuestionDetailActivity detail = Robolectric.buildActivity(ScanQuestionDetailActivity.class, intent).setup().get();
        detail.findViewById(R.id.three_tab).performClick();
        faqs(detail);
        detail.findViewById(R.id.head_right_iv).performClick();
        Intent ask = nextStarted();
        Bundle value = ask.getBundleExtra("value");
        assertEquals("3", value.getString("faqType"));
        assertEquals("0", value.getString("askOrAgainAsk"));
        askOn(ask, "核算职能包括哪些内容？", "@针对题目");

        Intent pointIntent = withScan(new Intent(RuntimeEnvironment.getApplication(), ScanPointDetailActivity.class),
                null, point("301", "31", "会计的基本职能"));
        ScanPointDetailActivity pointDetail = Robolectric.buildActivity(ScanPointDetailActivity.class, pointIntent).setup().get();
        pointDetail.findViewById(R.id.three_tab).performClick();
        ListAdapter list = faqs(pointDetail);
        list.getView(0, null, null).findViewById(R.id.item_scan_faq_again_ask).performClick();
        Intent again = nextStarted();
        assertEquals("1", again.getBundleExtra("value").getString("askOrAgainAsk"));
        assertEquals("4", again.getBundleExtra("value").getString("faqType"));
        askOn(again, "监督职能又指什么？", "@针对知识点");

        // both questions are on the server now, the second in the first one's topic
        List<ScanFaq> questionFaqs = new ArrayList<ScanFaq>();
        List<ScanFaq> pointFaqs = new ArrayList<ScanFaq>();
        new FaqListRequest(detail, "0", question("5001", 31), null, "1", "11",
                m -> questionFaqs.addAll((List<ScanFaq>) m.obj)).request();
        new FaqListRequest(detail, "1", null, point("301", "31", "会计的基本职能"), "1", "11",
                m -> pointFaqs.addAll((List<ScanFaq>) m.obj)).request();
        waitFor(() -> questionFaqs.size() == 2 && pointFaqs.size() == 2);
        assertEquals("核算职能包括哪些内容？", questionFaqs.get(0).getContent());
        assertEquals("监督职能又指什么？", pointFaqs.get(0).getContent());
        assertEquals("7002", pointFaqs.get(0).getTopicId());
    }
}
