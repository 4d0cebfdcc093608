/*
 * Shared helpers for the exam tests. clear empties every practice table and resets the exam book
 * preference, since both outlive a test. bought stores a shelf row, and settle lets background
 * requests and main-looper work finish. fragment, withText, rows and row find fragments, labelled
 * views and list rows. The class has only static members and a private constructor.
 */
package com.obdera.chinaacc.ebook.exam;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.shelf.db.BookShelfDao;
import com.obdera.chinaacc.ebook.testing.Member;
import com.obdera.frame.db.DatabaseManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the exam tests share: no practice data of earlier tests, the bought book, finding views. */
final class Exams {

    private Exams() {
    }

    /** The tables question practice keeps (emptied before each test: the database outlives a test). */
    private static final String[] TABLES = { "QZ_EXERCISE_RECORD", "QZ_MEMBER_BOOK_UPDATE", "QZ_MEMBER_CHAPTER",
            "QZ_MEMBER_EBOOK", "QZ_MEMBER_ERROR_RECORD", "QZ_MEMBER_FAV_QUES", "QZ_MEMBER_MIS_QUES", "QZ_MEMBER_SECTION",
            "QZ_MEMBER_UPDATE", "QZ_QUESTION", "QZ_QUESTION_MISTAKE_RECORD", "QZ_QUESTION_OPTION", "QZ_QUESTION_TYPE",
            "QZ_SUBMIT_EXAM_HISTORY", "QZ_SUBMIT_EXAM_USERANSWER" };

    /** No question practice data stored yet. */
    static void clear() {
        SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
        for (String table : TABLES) {
            // A null where clause deletes every row of the table.
            db.delete(table, null, null);
        }
        // The current exam book is a preference, reset so that no test inherits the previous
        // test's book.
        AppPreferences.getInstance().setExamEbookId("");
    }

    /** The member bought the book (the local shelf says so). */
    static void bought(Context context, String bookId) {
        // Saves one shelf row for the logged-in member and the given book id.
        new BookShelfDao(context).saveShelfBook(1, Member.UID, bookId, "1", "2099-12-31 00:00:00");
    }

    /** Idles a while so requests under way finish. */
    static void settle() throws Exception {
        // Ten rounds of 50 ms: the looper's clock moves on and the real sleep lets worker threads
        // run, about half a second of each; the final idle then runs whatever they posted.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first fragment of the type anywhere in the activity's fragment tree. */
    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        // Breadth-first walk over the top-level fragments, then the children of each added
        // fragment; null entries in the lists are skipped.
        List<Fragment> todo = new ArrayList<Fragment>(activity.getSupportFragmentManager().getFragments());
        while (!todo.isEmpty()) {
            Fragment f = todo.remove(0);
            if (f == null) {
                continue;
            }
            if (type.isInstance(f)) {
                return type.cast(f);
            }
            if (f.isAdded()) {
                todo.addAll(f.getChildFragmentManager().getFragments());
            }
        }
        return null;
    }

    /** The visible text view under the view that shows exactly this text. */
    static View withText(View view, String text) {
        // A view that is not visible is skipped together with all its children, so a hidden label
        // with the same text never matches.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The whole text must match exactly; the first match found depth-first in child order
        // wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The number of rows of a list (header and footer rows left out); 0 while it has none. */
    static int rows(ListView list) {
        if (list == null || list.getAdapter() == null) {
            return 0;
        }
        // getCount includes header and footer rows: 5 with one header and one footer gives 3.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Row views of a list, built by its adapter (header rows left out). */
    static View row(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        // The position is shifted past the headers, and the adapter builds a new row view because
        // no old view is passed for reuse.
        int index = position + list.getHeaderViewsCount();
        return adapter.getView(index, null, list);
    }
}
