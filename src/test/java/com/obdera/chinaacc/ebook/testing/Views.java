/*
 * Collects the strings that the visible text views of a view tree show, so tests can assert on
 * screen text without knowing view ids.
 */
package com.obdera.chinaacc.ebook.testing;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** What a screen shows as text. */
public final class Views {

    private Views() {
    }

    /** The texts of the visible text views under the view (itself included), in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    /** Those texts joined by "|" (of a text view, its text). */
    public static String text(View view) {
        // For example, a title "Books" above a button "Open" gives "Books|Open", and a tree with
        // no text gives "".
        return String.join("|", texts(view));
    }

    private static void collect(View view, List<String> texts) {
        // An INVISIBLE or GONE view is skipped together with its whole subtree. Parents are not
        // checked, so the view passed in is judged only by its own flag.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so no empty item is joined. Buttons and edit fields are
        // TextViews too and are counted.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth first, with a parent before its children and the children in index order; this
            // is the layout order the texts come out in.
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
