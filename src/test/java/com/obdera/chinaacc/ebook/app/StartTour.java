/*
 * Runs the first start of a fresh install as a walk through its screens. It resolves the one
 * launcher activity from the manifest and starts it. Each Phone.next then hands over the activity
 * that the current one started: splash, the guide pages, the major choice, the recommended books,
 * and the shelf with its side menu. Every screen is asserted by class name or type and waited on
 * until its data have loaded. It is then saved as a picture with Phone.shot before the next tap,
 * so the pictures follow the order of the screens.
 */
package com.obdera.chinaacc.ebook.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.chinaacc.ebook.testing.StandIn;
import com.obdera.chinaacc.ebook.testing.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * The start command: the stand-in server, then the app as a phone starts it (the manifest's
 * Application and launcher), following the screens it opens by itself and on a first-time user's
 * taps (choose a major, take the recommended books). Each screen goes to target/screens/start-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTour {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Phone.setUp();
    }

    @After
    public void tearDown() {
        StandIn.stop();
    }

    @Test
    public void firstStart() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
        // Exactly one launcher activity must exist; with none, get(0) would throw, and with
        // several the screen started would depend on query order.
        assertEquals(1, launchers.size());
        launch.setClassName(app, launchers.get(0).activityInfo.name);
        // NEW_TASK is added as when a launcher starts the app from outside any activity.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Activity splash = Phone.start(launch);
        Phone.shot(splash, "start-1-splash");

        // storage check, no stored user, majors from the server, first run → guide pages
        Activity guide = Phone.next(splash);
        assertEquals("GuideActivity", guide.getClass().getSimpleName());
        // The pager is found by searching the decor view for its type, since no id is used for it
        // here.
        ViewPager pager = find(guide.getWindow().getDecorView(), ViewPager.class);
        Phone.shot(guide, "start-2-guide");
        // false skips the scroll animation, and idling the main looper then runs the posted layout
        // work, so the shot below shows the second page.
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        Phone.shot(guide, "start-3-guide-last");
        // Clicks every pager child that has a click listener; children without one are skipped, so
        // only the page with a button to go on reacts.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).hasOnClickListeners()) {
                pager.getChildAt(i).performClick(); // the last page
            }
        }

        Activity lead = Phone.next(guide);
        assertEquals("LeadMajorActivity", lead.getClass().getSimpleName());
        final ListView majors = (ListView) lead.findViewById(R.id.listview_select_coache);
        // The adapter is set only once the majors arrive, so getView is called only after the wait
        // sees it.
        Wait.until(() -> majors.getAdapter() != null);
        Phone.shot(lead, "start-4-choose-major");
        // the first major: 会计职称
        majors.getAdapter().getView(0, null, majors).findViewById(R.id.rl_select_coach_grid_item_root_view)
                .performClick();

        Activity hot = Phone.next(lead);
        assertEquals("HotRecommendBookAct", hot.getClass().getSimpleName());
        final ListView books = (ListView) hot.findViewById(R.id.listview_recommend_books);
        // Waits for exactly two rows, so the shot and the bottom button's tap come only after the
        // list is filled.
        Wait.until(() -> books.getAdapter() != null && books.getAdapter().getCount() == 2);
        Phone.shot(hot, "start-5-recommended-books");
        hot.findViewById(R.id.btn_recomm_book_bottom).performClick();

        Activity main = Phone.next(hot);
        assertTrue(main instanceof MainActivity);
        // The shelf list is looked up inside the wait, because MainActivity builds it after the
        // activity is handed over.
        Wait.until(() -> main.findViewById(R.id.bookshelf_list) != null);
        Phone.shot(main, "start-6-bookshelf");
        // the drawer button opens the side menu
        ((MainActivity) main).toggleMenu();
        // Advances the main looper's clock by 500 ms so the menu's slide animation has ended
        // before the shot.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500)); // the slide ends
        Phone.shot(main, "start-7-side-menu");
    }

    /**
     * Depth-first search that returns the first view of the given type, the root itself included,
     * checking each child's whole subtree before the next child; returns null when nothing in the
     * tree matches.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
