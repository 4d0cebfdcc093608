/*
 * Walks a logged-in member from the exam book list to one book's catalog, then into the question
 * lists of a chapter and of a section. Along the way it switches the list between the favourites
 * and mistakes filters through the header popup. It checks the Intents sent to ExamExerciseAct,
 * both for opening one question and for practising a filtered section. Because the detail fragment
 * appears and disappears asynchronously, the list is always fetched again through questions(main)
 * and polled with Wait.until. The test ends by starting a refresh and destroying the activity,
 * then idling the main looper past the point when a reload would be due.
 */
package com.obdera.chinaacc.ebook.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.exam.net.QuesListLoader;
import com.obdera.chinaacc.ebook.exam.ui.ExamAllQuesDetailFragment;
import com.obdera.chinaacc.ebook.exam.ui.ExamAllQuestionsFragment;
import com.obdera.chinaacc.ebook.exam.ui.ExamExerciseAct;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** A chapter's or section's own questions, all / favourites / mistakes; practice them or open one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExamQuestionListTest {

    /**
     * Before each test, StandIn starts, a member logs in, and Exams.clear runs.
     */
    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Member.login();
        Exams.clear();
    }

    @After
    public void tearDown() {
        StandIn.stop();
        // examMode is a static field on MainActivity, so it is reset here to keep it from carrying
        // over into the next test.
        MainActivity.examMode = false;
    }

    @Test
    public void filtersAndStartsPractice() throws Exception {
        // setup() takes the activity through create, start and resume so that its views exist.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = controller.get();
        main.switchPage(2);
        // Page 2 fills all_book_list asynchronously, so the test polls until two book rows are
        // there.
        Wait.until(() -> Exams.rows((ListView) main.findViewById(R.id.all_book_list)) == 2);
        Exams.row((ListView) main.findViewById(R.id.all_book_list), 0).performClick();
        // Both the view and its adapter are checked, because the catalog list can exist before its
        // adapter has been set.
        Wait.until(() -> main.findViewById(R.id.exam_catalog_list) != null
                && ((ExpandableListView) main.findViewById(R.id.exam_catalog_list)).getExpandableListAdapter() != null);
        ExpandableListView catalog = (ExpandableListView) main.findViewById(R.id.exam_catalog_list);
        ExpandableListAdapter chapters = catalog.getExpandableListAdapter();

        // chapter 1: two mistakes of section 101 and the case question's mistake of section 102
        chapters.getGroupView(0, false, null, catalog).findViewById(R.id.exam_start_chapter_exercise).performClick();
        // questions(main) is called again on every poll, because the detail fragment only becomes
        // visible after the chapter click has been handled.
        Wait.until(() -> Exams.rows(questions(main)) == 3);
        assertTrue(Views.texts(Exams.row(questions(main), 0)).toString(), Views.texts(Exams.row(questions(main), 0)).contains("错题"));
        Screens.save(main, "exam-chapter-questions");
        // The favourites filter leaves this chapter's list empty, and switching back to mistakes
        // brings the three rows back.
        filter(main, R.id.exam_myques_popup_collect);
        Wait.until(() -> Exams.rows(questions(main)) == 0);
        filter(main, R.id.exam_myques_popup_error);
        Wait.until(() -> Exams.rows(questions(main)) == 3);

        // open one question: it is shown with its answer
        Exams.row(questions(main), 0).performClick();
        // getNextStartedActivity takes the Intent that the row click tried to start, so nothing
        // has to be launched.
        Intent one = shadowOf(main).getNextStartedActivity();
        assertEquals(ExamExerciseAct.class.getName(), one.getComponent().getClassName());
        assertEquals(14, one.getIntExtra("source_type", 0));
        assertEquals(QuesListLoader.QueryType.QUESTION_ID, one.getSerializableExtra("loadType"));
        assertEquals(ExamExerciseAct.ExamShowType.SHOW_MEMBER_QUES, one.getSerializableExtra("showType"));

        // back to the catalog; section 201 holds one favourite, practised with the favourites filter
        Exams.fragment(main, ExamAllQuesDetailFragment.class).getView().findViewById(R.id.iv_head_left).performClick();
        Wait.until(() -> !MainActivity.examMode && main.findViewById(R.id.exam_catalog_list) != null
                && main.findViewById(R.id.exam_catalog_list).isShown());
        // The adapter is read again after returning, so the child view is built from the adapter
        // the catalog now holds.
        chapters = ((ExpandableListView) main.findViewById(R.id.exam_catalog_list)).getExpandableListAdapter();
        // getChildView(1, 0) builds the first section row of the second chapter, without a
        // convertView, and clicks that row's start button.
        chapters.getChildView(1, 0, true, null, catalog).findViewById(R.id.exam_start_section_exercise).performClick();
        Wait.until(() -> Exams.rows(questions(main)) == 1);
        Exams.settle();
        filter(main, R.id.exam_myques_popup_collect);
        Wait.until(() -> Exams.rows(questions(main)) == 1 && Views.texts(Exams.row(questions(main), 0)).contains("收藏"));
        Exams.settle();
        View start = Exams.fragment(main, ExamAllQuesDetailFragment.class).getView().findViewById(R.id.exam_allques_start);
        TextView tip = (TextView) Exams.fragment(main, ExamAllQuesDetailFragment.class).getView().findViewById(R.id.exam_tv_starttip);
        // The tip must report a total of one question, which is the single favourite left by the
        // filter.
        assertTrue(tip.getText().toString(), tip.getText().toString().contains("共有1道"));
        start.performClick();
        Intent practice = shadowOf(main).getNextStartedActivity();
        assertEquals(ExamExerciseAct.ExamShowType.DO_MEMBER_QUES, practice.getSerializableExtra("showType"));
        // Practice loads by section, and loadID carries the section id "201" as a String.
        assertEquals(QuesListLoader.QueryType.SECTION_ID, practice.getSerializableExtra("loadType"));
        assertEquals("201", practice.getStringExtra("loadID"));

        // the list is pulled to refresh and the app left before the reload is due
        Exams.fragment(main, ExamAllQuestionsFragment.class).onRefresh();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static ListView questions(MainActivity main) {
        ExamAllQuesDetailFragment detail = Exams.fragment(main, ExamAllQuesDetailFragment.class);
        // This returns null while the detail fragment is missing, has no view, or is hidden, so
        // polling callers keep waiting instead of reading a stale list.
        if (detail == null || detail.getView() == null || !detail.isVisible()) {
            return null;
        }
        return (ListView) detail.getView().findViewById(R.id.all_ques_list);
    }

    private static void filter(MainActivity main, int item) {
        // The right header button opens a PopupWindow, and the filter item is clicked in the
        // latest popup the application shadow recorded. This only works if the button opens the
        // popup synchronously.
        main.findViewById(R.id.iv_head_right).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(item).performClick();
    }
}
