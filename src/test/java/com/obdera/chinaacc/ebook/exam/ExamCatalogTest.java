/*
 * Opens the first exam book from page 2 and checks its catalog. It reads the header's title and
 * total from ExamBookCategoryFragment, and the counts per chapter and per section from views the
 * adapter builds. It then opens the recycle bin, empties it through the confirm dialog, and
 * compares the member's whole question list on StandInServer to an exact string. Last it switches
 * back to the book list, which must leave the stored exam book id empty.
 */
package com.obdera.chinaacc.ebook.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.exam.ui.ExamAllBookFragment;
import com.obdera.chinaacc.ebook.exam.ui.ExamBookCategoryFragment;
import com.obdera.chinaacc.ebook.exam.ui.ExamBookDetailFragment;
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

/** A book's catalog with the count of the member's questions per chapter and section; the recycle bin; switching book. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExamCatalogTest {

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
    public void catalogCountsRecycleBinAndSwitch() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.switchPage(2);
        Wait.until(() -> Exams.rows((ListView) main.findViewById(R.id.all_book_list)) == 2);
        Exams.row((ListView) main.findViewById(R.id.all_book_list), 0).performClick();

        // The catalog view and its adapter appear only after the book opens and its data load, so
        // both are waited for before use.
        Wait.until(() -> {
            ExpandableListView catalog = (ExpandableListView) main.findViewById(R.id.exam_catalog_list);
            return catalog != null && catalog.getExpandableListAdapter() != null;
        });
        ExpandableListView catalog = (ExpandableListView) main.findViewById(R.id.exam_catalog_list);
        // The header with the book's title and total is in ExamBookCategoryFragment's view, not in
        // the catalog list.
        View category = Exams.fragment(main, ExamBookCategoryFragment.class).getView();
        List<String> head = Views.texts(category);
        assertTrue(head.toString(), head.contains("初级会计实务辅导") && head.contains("习题：4道"));
        catalog.expandGroup(0);
        // The group view is built straight from the adapter with no view to reuse, so its texts
        // come from the adapter's binding and not from what is on screen.
        List<String> chapter1 = Views.texts(catalog.getExpandableListAdapter().getGroupView(0, true, null, catalog));
        assertTrue(chapter1.toString(), chapter1.contains("第一章 概述") && chapter1.contains("3道"));
        // Child 1 of group 0 is the chapter's second section, whose count must be 1.
        List<String> section102 = Views.texts(catalog.getExpandableListAdapter().getChildView(0, 1, true, null, catalog));
        assertTrue(section102.toString(), section102.contains("第二节 会计要素") && section102.contains("1道"));
        // Settling lets the expanded group lay out before the screenshot.
        Exams.settle();
        Screens.save(main, "exam-catalog");

        // the recycle bin holds the question put there; emptying it empties it on the server too
        main.findViewById(R.id.exam_btn_collector).performClick();
        // The bin list must show exactly one row, the question put there, before the clear button
        // is tapped.
        Wait.until(() -> Exams.rows(binList(main)) == 1);
        main.findViewById(R.id.exam_title_clear).performClick();
        Exams.settle();
        ExamBookDetailFragment detail = Exams.fragment(main, ExamBookDetailFragment.class);
        // The clear dialog is a child fragment of the detail fragment, so it is found in that
        // fragment's child manager and not in the activity's.
        DialogFragment ask = (DialogFragment) detail.getChildFragmentManager().findFragmentByTag("clearRecycleDialog");
        Exams.withText(ask.getDialog().getWindow().getDecorView(), "确定").performClick();
        Wait.until(() -> Exams.rows(binList(main)) == 0);
        // Compares the whole list in the server's order, so an extra, missing or reordered
        // question fails the check, not only a leftover bin entry.
        assertEquals("[5001:1:0:B, 5004:1:0:AB, 5009:1:0:B, 5002:2:0:, 5003:1:0:A]",
                StandInServer.exam().memberQuestionsOf(Member.UID).toString());

        // switching book goes back to the list
        main.findViewById(R.id.exam_btn_allques).performClick();
        // Settling lets the view change finish before the switch button is tapped.
        Exams.settle();
        main.findViewById(R.id.book_switch_btn).performClick();
        Wait.until(() -> Exams.fragment(main, ExamAllBookFragment.class) != null
                && Exams.fragment(main, ExamAllBookFragment.class).isVisible());
        // Switching back resets the stored exam book id to empty.
        assertEquals("", AppPreferences.getInstance().getExamEbookId());
    }

    /**
     * Looked up again on each call, because the waits above keep retrying until the detail
     * fragment's list is attached and filled.
     */
    private static ListView binList(MainActivity main) {
        View list = Exams.fragment(main, ExamBookDetailFragment.class).getView().findViewById(R.id.all_ques_list);
        return (ListView) list;
    }
}
