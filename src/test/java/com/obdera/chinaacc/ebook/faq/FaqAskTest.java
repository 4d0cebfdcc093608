/*
 * Drives the ask screen end to end against the StandIn server for a member who owns book 2001,
 * then checks the result on the one-book list and in the local UserFaqDao store. Each test builds
 * CommonFaqAskActivity with a bundle like the ones the exercise and reader screens pass, types
 * text into ask_content and taps head_right_tv. The tests then wait for the screen to finish,
 * because sending is asynchronous. The server's seeded questions for book 2001 end at id 30012, so
 * a new question is given 30013 and a follow-up 30014. These ids are what tie a resent draft and a
 * follow-up back to their topic.
 */
package com.obdera.chinaacc.ebook.faq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.faq.db.UserFaqDao;
import com.obdera.chinaacc.ebook.faq.entity.Faq;
import com.obdera.chinaacc.ebook.faq.ui.FaqDetailActivity;
import com.obdera.chinaacc.ebook.faq.ui.OneBookFaqsAct;
import com.obdera.chinaacc.ebook.read.data.ReadAction;
import com.obdera.chinaacc.ebook.read.data.ReadRecordDao;
import com.obdera.chinaacc.ebook.scan.ui.CommonFaqAskActivity;
import com.obdera.chinaacc.ebook.testing.Member;
import com.obdera.chinaacc.ebook.testing.StandIn;
import com.obdera.chinaacc.ebook.testing.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FaqAskTest {

    private Application app;
    /**
     * Port of the running server, kept so the failure test can restart it on the same address
     * after stopping it.
     */
    private int port;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        port = StandIn.start();
        // Without this purchase the member does not own book 2001, and the ask and list screens
        // for it have nothing to act on.
        StandInServer.store().seedPurchase(Member.UID, "2001", "2099-12-31 00:00:00");
        Member.login();
        // Clears local FAQs, prefs and the uploader singleton, so rows and ids left by an earlier
        // test cannot shift the indexes and counts asserted below.
        Faqs.clear(app);
    }

    @After
    public void tearDown() {
        StandIn.stop();
    }

    /** Asking about an exam question (as the exercise screen opens the ask screen): it is sent and listed. */
    @Test
    public void questionAboutAnExamQuestionIsSentAndListed() throws Exception {
        Faq faq = new Faq();
        faq.setQuoteContent("下列各项中，属于会计基本职能的是");
        faq.setQuestionIdValue("5001");
        faq.setFaqType("1");
        faq.setChapterName("第一章 概述");
        faq.setSectionId("101");
        faq.setSectionName("第一节 会计概念");
        faq.setQuestionId("2001");
        // Mode "0" is a first question, not a follow-up; type "1" marks it as being about an exam
        // question, with questionIdValue 5001 as the anchor.
        final CommonFaqAskActivity ask = send(ask("0", "1", faq), "监督职能怎么体现？");
        // The ask screen finishes once the send is handled; the list is only built after that, so
        // that its fetch includes the new question.
        Wait.until(ask::isFinishing);

        final OneBookFaqsAct list = Robolectric.buildActivity(OneBookFaqsAct.class,
                new Intent(app, OneBookFaqsAct.class).putExtra("bookId", "2001")).setup().get();
        // Nine seeded questions plus the one just asked give 10 rows, and the newest one is at
        // index 0.
        Wait.until(() -> Faqs.rows(list).size() == 10);
        Faq asked = Faqs.rows(list).get(0);
        assertEquals("监督职能怎么体现？", asked.getFaqContent());
        // The listed row's getIsRead holds the book title text that the passage test sets through
        // setIsRead. getBookId holds the server's id for the new question.
        assertEquals("初级会计实务辅导", asked.getIsRead());
        assertEquals("0", asked.getIsDraft());
        assertEquals("30013", asked.getBookId());
    }

    /**
     * A question about a passage whose sending fails stays as a draft; the detail screen resends
     * it, and asking again from there sends a follow-up on the same topic.
     */
    @Test
    public void failedPassageQuestionStaysADraftIsResentAndAskedAgain() throws Exception {
        // the reader keeps the marked passage as a question action before it opens the ask screen
        ReadAction action = new ReadAction();
        // The oid links this reader action to the Faq below; the same oid is expected on the row
        // once the server accepts the resent draft.
        action.oid = "oid-1";
        action.userId = Member.UID;
        action.bookId = "2001";
        action.chapterId = "1";
        action.sectionId = "102";
        // Type 8 is the action type the reader stores for a question on a passage. The startLabel
        // and jsonText values cover the same paragraph and offsets, 2:0 to 2:6, as the ptag and
        // position fields of the Faq.
        action.type = 8;
        action.startLabel = "2";
        action.jsonText = "2:0;2:6";
        action.pieceId = "1";
        action.pieceName = "上册";
        new ReadRecordDao().saveAction(action);
        Faq faq = new Faq();
        faq.setOid("oid-1");
        faq.setBookName("2026-04-01 10:00:00");
        faq.setAnswerDate("2026-04-01 10:00:00");
        faq.setQuoteContent("会计要素包括资产、负债、所有者权益、收入、费用和利润。");
        faq.setIsAnswer("0");
        faq.setIsRead("初级会计实务辅导");
        faq.setChapterName("第一章 概述");
        faq.setSectionName("第二节 会计要素");
        faq.setQuestionId("2001");
        faq.setFaqType("1");
        faq.setSectionId("102");
        faq.setFaqTypeValue("2");
        faq.setIsTopic("1");
        faq.setStartPtag("2");
        faq.setStartPosition("0");
        faq.setEndPtag("2");
        faq.setEndPosition("6");
        // Type "2" marks a question about a passage. The screen is built while the server is still
        // up, so only the send itself fails.
        CommonFaqAskActivity ask = ask("0", "2", faq);
        // Stopping the server here makes the upload fail. The screen still finishes, and the
        // question is kept locally with isDraft "1" and no server id, which is why getBookId is
        // null.
        StandIn.stop();
        send(ask, "收入和利润有什么区别？");
        Wait.until(ask::isFinishing);
        // The local store only holds this member's own asks, so index 0 is the draft just saved.
        Faq draft = new UserFaqDao().getFaqsByBook("2001", "10").get(0);
        assertEquals("1", draft.getIsDraft());
        assertNull(draft.getBookId());

        // the server is back: the detail screen offers to send it again
        StandInServer.start(port);
        // The restarted server is given the purchase again, as setUp did before the stop, before
        // anything is sent to it.
        StandInServer.store().seedPurchase(Member.UID, "2001", "2099-12-31 00:00:00");
        final FaqDetailActivity detail = Robolectric.buildActivity(FaqDetailActivity.class,
                new Intent(app, FaqDetailActivity.class).putExtra("faq", draft)).setup().get();
        View resend = detail.findViewById(R.id.faq_detail_repeat_upload_tv);
        // The resend control is only shown for a draft, so this checks that the detail screen got
        // the row with isDraft "1".
        assertEquals(View.VISIBLE, resend.getVisibility());
        resend.performClick();
        // iv_title_right, the ask-again action, becomes visible once the resend succeeds; the test
        // waits on it because the upload is asynchronous.
        Wait.until(() -> detail.findViewById(R.id.iv_title_right).getVisibility() == View.VISIBLE);
        // The resent draft is given the next server id, 30013, and keeps its oid "oid-1", so the
        // reader action still matches it.
        Faq sent = new UserFaqDao().getReadState("30013");
        assertEquals("oid-1", sent.getOid());

        // asking again continues the topic
        detail.findViewById(R.id.iv_title_right).performClick();
        // The ask-again tap does not open the screen itself; the test takes the intent it started
        // and builds the ask screen from it, so that screen gets the topic data the detail screen
        // put in.
        Intent again = shadowOf(detail).getNextStartedActivity();
        final CommonFaqAskActivity followUp = send(
                Robolectric.buildActivity(CommonFaqAskActivity.class, again).setup().get(), "那费用呢？");
        Wait.until(followUp::isFinishing);
        List<Faq> rows = new UserFaqDao().getFaqsByBook("2001", "20");
        Faq last = rows.get(0);
        assertEquals("那费用呢？", last.getFaqContent());
        // The follow-up is given 30014, and its topic id is the resent question's id 30013. Two
        // local rows remain because the draft turned into the sent question instead of being
        // copied.
        assertEquals("30014", last.getBookId());
        assertEquals("30013", last.getTopicId());
        assertEquals("0", last.getIsDraft());
        assertEquals(2, rows.size());
    }

    /** Asking again on an answered question about an exam question continues its topic. */
    @Test
    public void askingAgainOnAnExamQuestionContinuesTheTopic() throws Exception {
        final OneBookFaqsAct list = Robolectric.buildActivity(OneBookFaqsAct.class,
                new Intent(app, OneBookFaqsAct.class).putExtra("bookId", "2001")).setup().get();
        // With no new question asked, the list shows only the 9 seeded rows; the newest, id 30012,
        // already has an answer.
        Wait.until(() -> Faqs.rows(list).size() == 9);
        Faq answered = Faqs.rows(list).get(0);
        assertEquals("30012", answered.getBookId());
        FaqDetailActivity detail = Robolectric.buildActivity(FaqDetailActivity.class,
                new Intent(app, FaqDetailActivity.class).putExtra("faq", answered)).setup().get();
        detail.findViewById(R.id.iv_title_right).performClick();
        final CommonFaqAskActivity again = send(Robolectric.buildActivity(CommonFaqAskActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get(), "反映职能具体指什么？");
        Wait.until(again::isFinishing);
        // The follow-up is the only question stored locally in this test, so the newest local row
        // is the one just sent.
        Faq sent = new UserFaqDao().getFaqsByBook("2001", "1").get(0);
        assertEquals("反映职能具体指什么？", sent.getFaqContent());
        // The follow-up's topic id is the id of the answered question it continues.
        assertEquals("30012", sent.getTopicId());
    }

    /**
     * Builds the ask screen from a bundle under the "value" extra, the form the ask screen reads
     * its mode, type and Faq from. The Faq travels as a Serializable.
     */
    private CommonFaqAskActivity ask(String mode, String type, Faq faq) {
        Bundle bundle = new Bundle();
        bundle.putString("askOrAgainAsk", mode);
        bundle.putString("faqType", type);
        bundle.putSerializable("faq", faq);
        Intent intent = new Intent(app, CommonFaqAskActivity.class).putExtra("value", bundle);
        return Robolectric.buildActivity(CommonFaqAskActivity.class, intent).setup().get();
    }

    /**
     * Returns the same screen so a caller can wait on it to finish. The click starts the send; it
     * does not wait for it.
     */
    private static CommonFaqAskActivity send(CommonFaqAskActivity ask, String text) {
        ((EditText) ask.findViewById(R.id.ask_content)).setText(text);
        ask.findViewById(R.id.head_right_tv).performClick();
        return ask;
    }
}
