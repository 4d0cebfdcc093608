/*
 * Drives the exercise screen in Robolectric through one section of four questions, one of each
 * kind, and checks what the member sees, what is stored locally and what the StandIn server
 * receives. Each test starts the server, logs the member in, empties the practice tables and
 * records book 2001 as bought, then builds ExamExerciseAct from an intent naming chapter 1,
 * section 101 and that book. The static helpers page, option and card find the current question
 * view, an option row and the visible answer card. They return null while views are still being
 * built, so every step waits with Wait.until before it acts. ExamToolsTest reuses page.
 */
package com.obdera.chinaacc.ebook.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.exam.adapter.ExamFragmentAdapter;
import com.obdera.chinaacc.ebook.exam.data.ExamDao;
import com.obdera.chinaacc.ebook.exam.ui.ExamExerciseAct;
import com.obdera.chinaacc.ebook.exam.ui.answercard.AnswerCardFragment;
import com.obdera.chinaacc.ebook.exam.view.FilterableViewPager;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.List;

import standin.server.StandInServer;

/** Practice of a section as the reader's catalog starts it: answer each type, the answer card, submit, the report. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExamPracticeTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Member.login();
        Exams.clear();
        // Records book 2001, the ebookID the intent below passes, as bought on the local shelf,
        // after clear has emptied the practice tables.
        Exams.bought(RuntimeEnvironment.getApplication(), "2001");
    }

    @After
    public void tearDown() {
        StandIn.stop();
    }

    @Test
    public void answersSubmitsAndReports() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExamExerciseAct.class)
                .putExtra("chapterID", "1").putExtra("subjectName", "第一章 概述").putExtra("sectionID", "101")
                .putExtra("sectionName", "第一节 会计概念").putExtra("ebookID", "2001").putExtra("source_type", 10);
        // setup() runs create, start, resume and visible, so the views exist once get() returns;
        // the questions arrive later, hence the wait below.
        final ExamExerciseAct act = Robolectric.buildActivity(ExamExerciseAct.class, intent).setup().get();
        final FilterableViewPager pager = (FilterableViewPager) act.findViewById(R.id.question_viewpager);
        // Waits for both the adapter and the first question fragment's view, because the adapter
        // can exist before its page is laid out.
        Wait.until(() -> pager.getAdapter() != null && page(act) != null);
        // One page per question: single choice, multiple choice, true/false and short answer, in
        // the order the steps below answer them.
        assertEquals(4, pager.getAdapter().getCount());
        // Views.texts returns a list, so contains needs an element exactly equal to the counter
        // text; the list itself is the failure message.
        assertTrue(Views.texts(act.findViewById(R.id.current_ques_bar)).toString(),
                Views.texts(act.findViewById(R.id.current_ques_bar)).contains("1/4"));
        Screens.save(act, "exam-question");

        // a favourite (kept here until the next upload)
        Exams.withText(act.findViewById(R.id.current_ques_bar), "收藏").performClick();
        // Question 5001 is on the first page; the favourite lands in the local QZ_MEMBER_FAV_QUES
        // table and is polled until the write is there.
        Wait.until(() -> new ExamDao().hasUserQuestion(Member.UID, "5001", "QZ_MEMBER_FAV_QUES"));
        assertNotNull(Exams.withText(act.findViewById(R.id.current_ques_bar), "已收藏"));
        // taken back, then favourited again: stored as a favourite again
        Exams.withText(act.findViewById(R.id.current_ques_bar), "已收藏").performClick();
        // Counting all of the member's favourite rows, not just 5001, also proves that the second
        // favourite below leaves exactly one row, not a duplicate.
        Wait.until(() -> new ExamDao().countRecords("QZ_MEMBER_FAV_QUES", Member.UID, null) == 0);
        Exams.withText(act.findViewById(R.id.current_ques_bar), "收藏").performClick();
        Wait.until(() -> new ExamDao().countRecords("QZ_MEMBER_FAV_QUES", Member.UID, null) == 1);

        // single choice: a tap answers and moves on
        option(act, "A").performClick();
        // The tap alone moves the pager to index 1; no setCurrentItem is called here.
        Wait.until(() -> pager.getCurrentItem() == 1 && page(act) != null);
        // multiple choice: taps add up; moving on is left to the member
        option(act, "A").performClick();
        option(act, "B").performClick();
        // Multiple choice does not advance on a tap, so the test moves to index 2 itself and waits
        // until the page text is the true/false question.
        pager.setCurrentItem(2);
        Wait.until(() -> page(act) != null && Views.texts(page(act)).toString().contains("会计主体一定是法律主体"));
        // true/false: wrong on purpose
        option(act, "A").performClick();
        // True/false advances like single choice, to the short-answer page at index 3.
        Wait.until(() -> pager.getCurrentItem() == 3 && page(act) != null);
        // short answer: typed
        EditText typed = findEdit(page(act));
        // Only the text is set and nothing is confirmed, yet the card below counts this question
        // as done.
        typed.setText("以实际发生的交易为依据");

        // the answer card: 4 done; submit from it
        Exams.withText(act.findViewById(R.id.do_question_bar), "答题卡").performClick();
        // card() needs both the fragment and its view, because the fragment is added before its
        // view is created.
        Wait.until(() -> card(act) != null && card(act).getView() != null);
        assertTrue(Views.texts(card(act).getView()).toString(), Views.texts(card(act).getView()).contains("已做：4道"));
        // Element equality again: a bare label without its count must not appear, only the
        // combined text asserted above.
        assertFalse(Views.texts(card(act).getView()).toString(), Views.texts(card(act).getView()).contains("已做"));
        card(act).getView().findViewById(R.id.exam_answer_tv_commit).performClick();
        // Lets the commit click's fragment transaction run so the confirmation dialog can be found
        // by its tag.
        Exams.settle();
        DialogFragment ask = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag("commitExamDialog");
        // The buttons live in the dialog's window, not in the activity's view tree, hence the
        // decor view.
        Exams.withText(ask.getDialog().getWindow().getDecorView(), "确定").performClick();

        // the report: 1 of 4 right (the multiple choice lacks C, the true/false is wrong, the short answer is not scored)
        Wait.until(() -> card(act) != null && card(act).isVisible()
                && Views.texts(card(act).getView()).contains("练习报告"));
        // After submit, card() returns the visible report card, since the old answer card is still
        // present underneath.
        List<String> report = Views.texts(card(act).getView());
        // Three scored questions, with the short answer left out; one right gives 1/3, shown as
        // 33.3% with one decimal.
        assertTrue(report.toString(), report.contains("共3道题") && report.contains("33.3%"));
        // Moves the main looper's clock on five seconds so that work posted with a delay after the
        // report appears runs before the screenshot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Screens.save(act, "exam-report");

        // the paper reached the server (with the answers) and the wrong true/false answer joined its error record
        Wait.until(() -> StandInServer.exam().papersOf(Member.UID).size() == 1);
        String paper = StandInServer.exam().papersOf(Member.UID).get(0);
        // The paper is checked as raw JSON text: question 5001 must be present and the
        // multiple-choice answer sent as the joined letters AB.
        assertTrue(paper, paper.contains("\"questionID\":\"5001\"") && paper.contains("\"userAnswer\":\"AB\""));
        // Question 5005 is the true/false answered A on purpose; its error record on the server
        // holds that one answer.
        assertEquals("[A]", StandInServer.exam().errorAnswersOf(Member.UID, "5005").toString());

        // wrong ones only: the analysis pages of the wrong answers (the short answer differs from the model answer too)
        card(act).getView().findViewById(R.id.error_ques_analysis).performClick();
        // The pager is refilled with the three wrong questions only: multiple choice, true/false
        // and short answer.
        Wait.until(() -> pager.getAdapter().getCount() == 3);
        // The analysis page shows the model answer, here the multiple choice's ABC, which the
        // member's AB missed.
        Wait.until(() -> page(act) != null && Views.texts(page(act)).toString().contains("正确答案：ABC"));
    }

    /** Back on the practice after something covered it (paused, resumed): the question shows its options once. */
    @Test
    public void questionShownOnceAfterResume() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExamExerciseAct.class)
                .putExtra("chapterID", "1").putExtra("subjectName", "第一章 概述").putExtra("sectionID", "101")
                .putExtra("sectionName", "第一节 会计概念").putExtra("ebookID", "2001").putExtra("source_type", 10);
        // The controller is kept so that the same activity can be paused and resumed below.
        ActivityController<ExamExerciseAct> controller = Robolectric.buildActivity(ExamExerciseAct.class, intent).setup();
        final ExamExerciseAct act = controller.get();
        // Waits until an option label is drawn, so the snapshot taken next is of a fully filled
        // question.
        Wait.until(() -> page(act) != null && Views.texts(page(act)).contains("A"));
        List<String> shown = Views.texts(page(act));
        controller.pause().resume();
        Exams.settle();
        // List equality compares order and count, so options added a second time on resume would
        // make the lists differ.
        assertEquals(shown, Views.texts(page(act)));
    }

    /** The view of the question the pager shows. */
    static View page(ExamExerciseAct act) {
        // Returns null until the adapter is an ExamFragmentAdapter and the current fragment has a
        // view, which is what the Wait.until calls poll for.
        FilterableViewPager pager = (FilterableViewPager) act.findViewById(R.id.question_viewpager);
        if (!(pager.getAdapter() instanceof ExamFragmentAdapter)) {
            return null;
        }
        Fragment f = ((ExamFragmentAdapter) pager.getAdapter()).getFragmentAt(pager.getCurrentItem());
        return f == null ? null : f.getView();
    }

    /** The option row of the shown question with this label. */
    static View option(ExamExerciseAct act, String label) {
        // The label's text view sits inside the row, so its parent is the clickable row; when no
        // label matches, withText returns null and this throws.
        return (View) Exams.withText(page(act), label).getParent();
    }

    /** The answer card on screen (after submit the report is a new card over the old one). */
    static AnswerCardFragment card(ExamExerciseAct act) {
        // Keeps the first AnswerCardFragment found and lets any visible one replace it. For
        // example, a hidden answer card followed by a visible report gives the report; with none
        // visible, the first one is returned.
        AnswerCardFragment card = null;
        for (Fragment f : act.getSupportFragmentManager().getFragments()) {
            if (f instanceof AnswerCardFragment && (card == null || f.isVisible())) {
                card = (AnswerCardFragment) f;
            }
        }
        return card;
    }

    /**
     * Depth-first search in child order; returns the first EditText, or null when the tree has
     * none.
     */
    private static EditText findEdit(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = findEdit(g.getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }
}
