/*
 * Sets up a member with book 2001 bought and current, and loads their questions into the local
 * database with MemberQuesLoader. The test builds the reminder dialog ExamCleanDialog by hand,
 * using counts read from ExamDao, and taps it to start a practice of the mistakes. In the
 * ExamExerciseAct it starts, the test opens the case question's stem panel and tries to favourite
 * a mistake. It then asks a teacher about it, answers and submits. Finally it puts the right
 * answers in the recycle bin and waits for StandInServer to record that. Pages, options and the
 * answer card are reached through ExamPracticeTest's helpers.
 */
package com.obdera.chinaacc.ebook.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.exam.data.ExamDao;
import com.obdera.chinaacc.ebook.exam.net.MemberQuesLoader;
import com.obdera.chinaacc.ebook.exam.ui.ExamExerciseAct;
import com.obdera.chinaacc.ebook.exam.ui.answercard.ParentContentFragment;
import com.obdera.chinaacc.ebook.exam.ui.dialog.ExamCleanDialog;
import com.obdera.chinaacc.ebook.exam.ui.view.ParentQuestionLittlePanel;
import com.obdera.chinaacc.ebook.exam.view.FilterableViewPager;
import com.obdera.chinaacc.ebook.faq.entity.Faq;
import com.obdera.chinaacc.ebook.scan.ui.CommonFaqAskActivity;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.chinaacc.ebook.testing.Member;
import com.obdera.chinaacc.ebook.testing.Screens;
import com.obdera.chinaacc.ebook.testing.StandIn;
import com.obdera.chinaacc.ebook.testing.Views;
import com.obdera.chinaacc.ebook.testing.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import standin.server.StandInServer;

/**
 * The shelf's wrong-question reminder starts the practice of the member's mistakes; a case question
 * shows its stem; a teacher is asked about a question; after submit the right ones go to the recycle bin.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExamMemberPracticeTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Member.login();
        Exams.clear();
        Exams.bought(RuntimeEnvironment.getApplication(), "2001");
        AppPreferences.getInstance().setExamEbookId("2001");
        // Loads the member's questions before each test, so ExamDao already holds the mistakes
        // that the reminder counts.
        new MemberQuesLoader(RuntimeEnvironment.getApplication()).loadData();
    }

    @After
    public void tearDown() {
        StandIn.stop();
    }

    @Test
    public void reminderPracticeStemFavouriteAndAsk() throws Exception {
        // the reminder's counts: the mistakes outside the recycle bin, all of them from the last sync
        ExamDao dao = new ExamDao();
        // The newest creation time among the mistakes; counting from it gives the same 3 as
        // counting all of them, which shows the last sync brought every one.
        String last = dao.getLatestMisCreateTime(Member.UID);
        assertEquals(3, dao.countRecords("QZ_MEMBER_MIS_QUES", Member.UID, null));
        assertEquals(3, dao.countRecords("QZ_MEMBER_MIS_QUES", Member.UID, last));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The keys ExamCleanDialog reads from its map; the values repeat the counts just asserted.
        Map<String, Object> tip = new HashMap<String, Object>();
        tip.put("ERROR_SUM", 3);
        tip.put("LAST_ERROR_SUM", 3);
        tip.put("LAST_SHOW_DATE", last);
        ExamCleanDialog reminder = new ExamCleanDialog(tip);
        // The tag is empty, since the dialog is used through the reference held here and never
        // looked up.
        reminder.show(main.getSupportFragmentManager(), "");
        Exams.settle();
        reminder.getDialog().findViewById(R.id.exam_clean_last).performClick();
        // The button starts ExamExerciseAct from main, so its intent is taken from main's shadow
        // and the activity is built from it below.
        Intent intent = shadowOf(main).getNextStartedActivity();

        final ExamExerciseAct act = Robolectric.buildActivity(ExamExerciseAct.class, intent).setup().get();
        final FilterableViewPager pager = (FilterableViewPager) act.findViewById(R.id.question_viewpager);
        // Waits for both the adapter and a current page, because the page views are created after
        // the adapter is set.
        Wait.until(() -> pager.getAdapter() != null && ExamPracticeTest.page(act) != null);
        // Three pages, one for each mistake counted above.
        assertEquals(3, pager.getAdapter().getCount());

        // the case question (last, its group sorts after the choices) shows its stem in a panel below
        pager.setCurrentItem(2);
        // The stem text view is created after the page changes, so the wait checks for it and not
        // only for the page.
        Wait.until(() -> ExamPracticeTest.page(act) != null && ExamPracticeTest.page(act).findViewById(R.id.tv_parent_content) != null);
        assertTrue(Views.texts(act.findViewById(R.id.current_ques_bar)).contains("三、案例分析题"));
        Screens.save(act, "exam-case-question");
        View panel = ExamPracticeTest.page(act).findViewById(R.id.tv_parent_content);
        // Walks up from the stem text through its parents to the enclosing
        // ParentQuestionLittlePanel, which is the view that gets the click.
        while (!(panel instanceof ParentQuestionLittlePanel)) {
            panel = (View) panel.getParent();
        }
        panel.performClick();
        Wait.until(() -> Exams.fragment(act, ParentContentFragment.class) != null);
        assertTrue(Views.texts(Exams.fragment(act, ParentContentFragment.class).getView()).toString().contains("甲公司2026年12月"));
        // Back closes the stem fragment, so the question pages are on top again for the steps
        // below.
        act.onBackPressed();
        Exams.settle();

        // a mistake is already one of the member's questions: it is not made a favourite too
        pager.setCurrentItem(0);
        Exams.settle();
        Exams.withText(act.findViewById(R.id.current_ques_bar), "收藏").performClick();
        // Both the toast text and the absent favourite row show that the mistake was not added as
        // a favourite.
        assertEquals("这道题已经在“我的习题”中", ShadowToast.getTextOfLatestToast());
        assertFalse(dao.hasUserQuestion(Member.UID, "5001", "QZ_MEMBER_FAV_QUES"));

        // ask a teacher about it: the ask screen gets the question
        Exams.withText(act.findViewById(R.id.current_ques_bar), "提问").performClick();
        Intent ask = shadowOf(act).getNextStartedActivity();
        assertEquals(CommonFaqAskActivity.class.getName(), ask.getComponent().getClassName());
        // The question travels in the Bundle extra "value" under "faq" as a Faq, whose question id
        // must be 5001, the first page.
        Bundle value = ask.getBundleExtra("value");
        assertEquals("5001", ((Faq) value.getSerializable("faq")).getQuestionIdValue());

        // answered right this time and submitted: the right ones go into the recycle bin
        ExamPracticeTest.option(act, "A").performClick();
        Exams.withText(act.findViewById(R.id.do_question_bar), "交卷").performClick();
        Exams.settle();
        DialogFragment commit = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag("commitExamDialog");
        Exams.withText(commit.getDialog().getWindow().getDecorView(), "确定").performClick();
        // The answer card appears after the commit, and its right button is shown only after that,
        // so all three are waited for before the tap.
        Wait.until(() -> ExamPracticeTest.card(act) != null && ExamPracticeTest.card(act).isVisible()
                && ExamPracticeTest.card(act).getView().findViewById(R.id.public_title_right_button).isShown());
        ExamPracticeTest.card(act).getView().findViewById(R.id.public_title_right_button).performClick();
        Exams.settle();
        DialogFragment recycle = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag("addRecycleDialog");
        Exams.withText(recycle.getDialog().getWindow().getDecorView(), "确定").performClick();
        // Both the server's entry and the toast are waited for, because the request completes
        // after the confirm dialog has closed.
        Wait.until(() -> StandInServer.exam().memberQuestionsOf(Member.UID).contains("5001:1:1:B"));
        Wait.until(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
    }
}
