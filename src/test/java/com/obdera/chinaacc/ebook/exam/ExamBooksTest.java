/*
 * Tests the list of the member's exam books on page 2 of MainActivity. It waits for two rows and
 * checks the first row's title and question count. In edit mode it deletes the second book and
 * checks that StandInServer no longer lists its question 5003, then opens the remaining book's
 * catalog. Last it seeds 120 mistakes for book 2101 and checks that opening that book starts
 * ExamGetDataDialog with ranges of questions. Choosing a range there must start ExamExerciseAct
 * for 2101.
 */
package com.obdera.chinaacc.ebook.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.exam.ui.ExamAllBookFragment;
import com.obdera.chinaacc.ebook.exam.ui.ExamBookDetailFragment;
import com.obdera.chinaacc.ebook.exam.ui.ExamExerciseAct;
import com.obdera.chinaacc.ebook.exam.ui.dialog.ExamGetDataDialog;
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

import java.util.List;

import standin.server.StandInServer;

/** Page 2 of the main screen: the member's exam books; delete one; open one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExamBooksTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Member.login();
        Exams.clear();
    }

    @After
    public void tearDown() {
        StandIn.stop();
    }

    @Test
    public void listsDeletesAndOpensBooks() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.switchPage(2);
        // The list is looked up again inside the lambda, so the wait keeps retrying until the page
        // has attached it and filled two rows.
        Wait.until(() -> Exams.rows((ListView) main.findViewById(R.id.all_book_list)) == 2);
        final ListView list = (ListView) main.findViewById(R.id.all_book_list);
        List<String> first = Views.texts(Exams.row(list, 0));
        assertTrue(first.toString(), first.contains("初级会计实务辅导") && first.contains("习题：4道"));
        Screens.save(main, "exam-books");

        // edit mode: a tap on a book asks, "确定" deletes its questions on the server and here
        main.findViewById(R.id.tv_head_right).performClick();
        Exams.row(list, 1).performClick();
        // Settling lets the confirm dialog show before the fragment manager is asked for it by
        // tag.
        Exams.settle();
        DialogFragment ask = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("deleteBookConfirmDialog");
        ask.getDialog().findViewById(R.id.dialog_bottom_right_btn).performClick();
        Wait.until(() -> Exams.rows(list) == 1);
        assertTrue(Views.texts(Exams.row(list, 0)).contains("初级会计实务辅导"));
        // The deleted book's question must be gone from the member's questions on StandInServer,
        // not only from the list on screen.
        assertFalse(StandInServer.exam().memberQuestionsOf(Member.UID).toString().contains("5003:"));

        // a tap on a book of up to 100 questions opens its catalog (page 202)
        Exams.row(list, 0).performClick();
        Wait.until(() -> Exams.fragment(main, ExamBookDetailFragment.class) != null);
        // Opening a book stores its id as the current exam book; the second half clears it again.
        assertEquals("2001", AppPreferences.getInstance().getExamEbookId());

        // a book of more questions asks for a range of 50 first
        StandInServer.exam().seedMistakes(Member.UID, "2101", 120);
        // Clears the stored book id that opening 2001 set, then shows the list again and waits for
        // both books.
        AppPreferences.getInstance().setExamEbookId("");
        main.switchPage(102);
        Wait.until(() -> Exams.rows(list) == 2);
        Exams.row(list, 1).performClick();
        // For this book the tap starts an activity instead of a fragment, so the intent is taken
        // from main's shadow and the dialog is built from it by hand.
        Intent range = shadowOf(main).getNextStartedActivity();
        assertEquals(ExamGetDataDialog.class.getName(), range.getComponent().getClassName());
        ExamGetDataDialog dialog = Robolectric.buildActivity(ExamGetDataDialog.class, range).setup().get();
        // 120 questions in ranges of 50 give 1--50, 51--100 and 101--120; finding the short last
        // label shows that the full count reached the dialog.
        assertNotNull(Exams.withText(dialog.getWindow().getDecorView(), "101--120道题"));
        Exams.withText(dialog.getWindow().getDecorView(), "51--100道题").performClick();
        // peek leaves the intent queued, so the same intent is read again below.
        Wait.until(() -> shadowOf(dialog).peekNextStartedActivity() != null);
        Intent practice = shadowOf(dialog).peekNextStartedActivity();
        assertEquals(ExamExerciseAct.class.getName(), practice.getComponent().getClassName());
        assertEquals("2101", practice.getStringExtra("loadID"));
    }
}
