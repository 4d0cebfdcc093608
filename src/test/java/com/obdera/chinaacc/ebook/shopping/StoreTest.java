/*
 * Tests the store tab of the shelf page in MainActivity. It covers class tabs built from the
 * classes seeded through Shop.majors, with the lead class selected, and book lists that grow
 * through onLoadMore. It also covers an empty store when no class is stored, and adding a book to
 * the cart from a list row or from the shelf's action dialog. Package-level static helpers locate
 * the shelf fragment, a child fragment by type, and a class page by its "classID" argument. Other
 * helpers lay out a ListView to find a row by book name and count book rows without headers and
 * footers. The main looper is idled after each click, so that fragment changes and posted work are
 * in place before views are read.
 */
package com.obdera.chinaacc.ebook.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.database.MajorDao;
import com.obdera.chinaacc.ebook.app.ui.ShelfMainFragment;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.chinaacc.ebook.shelf.model.Book;
import com.obdera.chinaacc.ebook.shelf.ui.BookshelfActivity;
import com.obdera.chinaacc.ebook.shopping.db.ShopCartDao;
import com.obdera.chinaacc.ebook.shopping.ui.BookDetailsActivity;
import com.obdera.chinaacc.ebook.shopping.ui.HasSelectedActivity;
import com.obdera.chinaacc.ebook.shopping.ui.BookListFragment;
import com.obdera.chinaacc.ebook.shopping.ui.ShoppingBookListFragment;
import com.obdera.chinaacc.ebook.testing.Member;
import com.obdera.chinaacc.ebook.testing.Screens;
import com.obdera.chinaacc.ebook.testing.StandIn;
import com.obdera.chinaacc.ebook.testing.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoreTest {

    @Before
    public void setUp() throws Exception {
        // Before each test, StandIn starts, a member logs in, and Shop.clear runs.
        StandIn.start();
        Member.login();
        Shop.clear();
    }

    @After
    public void tearDown() {
        StandIn.stop();
    }

    /** The store tab of the shelf page: one tab per class, the books of a class page by page. */
    @Test
    public void storeListsTheBooksOfAClassPageByPage() throws Exception {
        // The arguments are id and name pairs in tab order: ids "1", "4" and "2" give three tabs,
        // and the title at index 1 is the second pair's name.
        Shop.majors("1", "会计职称", "4", "经济师", "2", "注册会计师");
        // Setting the lead class to "4" must open the pager on tab 1, the position of the second
        // pair.
        AppPreferences.getInstance().setLeadMajorId("4");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.title_book_shop).performClick();
        // Idling the main looper runs the posted fragment work, so the store fragment and its
        // pages exist before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ShoppingBookListFragment store = child(shelf(main), ShoppingBookListFragment.class);
        ViewPager pager = (ViewPager) store.getView().findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("经济师", pager.getAdapter().getPageTitle(1));
        assertEquals(1, pager.getCurrentItem());

        // The page is found by its "classID" argument, not by its pager position.
        final BookListFragment page = page(store, "4");
        final ListView list = (ListView) page.getView().findViewById(R.id.lv_book);
        // The first load shows twelve of the class's books.
        Wait.until(() -> books(list) == 12);
        Screens.save(main, "shopping-store-list");

        // pulling up asks for the next rows: the 13th book of the class
        page.onLoadMore();
        // idleFor runs the work that onLoadMore posts with a delay, and the wait then expects one
        // more row: 12 becomes 13.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Wait.until(() -> books(list) == 13);

        // switching to the first class shows its books and makes it the lead class
        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Moving to tab 0 must also store its class, "1", as the lead class.
        assertEquals("1", AppPreferences.getInstance().getLeadMajorId());
        final ListView first = (ListView) page(store, "1").getView().findViewById(R.id.lv_book);
        Wait.until(() -> books(first) == 3);
        assertNotNull(row(first, "初级会计实务辅导"));
    }

    /** With no class stored yet (the start could not fetch them) the store opens without tabs. */
    @Test
    public void storeOpensWithNoClassStored() throws Exception {
        // All stored classes are removed before the activity starts, so the pager adapter ends up
        // with zero pages.
        new MajorDao(null).deleteAllMajors();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.title_book_shop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShoppingBookListFragment store = child(shelf(main), ShoppingBookListFragment.class);
        assertEquals(0, ((ViewPager) store.getView().findViewById(R.id.pager)).getAdapter().getCount());
        Screens.save(main, "shopping-store-empty");
    }

    /** The list's buy button puts the book in the cart; the store's cart icon counts it. */
    @Test
    public void addingFromTheListFillsTheCartAndItsBadge() throws Exception {
        Shop.majors("1", "会计职称");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.title_book_shop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShoppingBookListFragment store = child(shelf(main), ShoppingBookListFragment.class);
        final ListView list = (ListView) page(store, "1").getView().findViewById(R.id.lv_book);
        Wait.until(() -> books(list) == 3);
        TextView badge = (TextView) store.getView().findViewById(R.id.shopping_cart_book_count);
        // The cart badge stays hidden while the cart is empty.
        assertEquals(View.GONE, badge.getVisibility());

        View row = row(list, "初级会计实务辅导");
        row.findViewById(R.id.shopping_item_pay_state).performClick();
        // Adding to the cart finishes within one second of idling, after which the cart holds the
        // single id "2001" and the badge shows "1".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("2001", new ShopCartDao(main).getAllBookIds());
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
        // The row is found again after a fresh layout, so the button text read is the one rebuilt
        // after the cart changed.
        assertEquals("已在购物车", ((Button) row(list, "初级会计实务辅导").findViewById(R.id.shopping_item_pay_state)).getText().toString());
    }

    /** The shelf's book options: "buy" puts the book in the cart and opens it, "details" the details. */
    @Test
    public void addingFromTheShelf() throws Exception {
        Shop.majors("1", "会计职称");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // BookshelfActivity is looked up as a child fragment of the shelf page, and the book is
        // built by hand with id "2002".
        BookshelfActivity shelf = child(shelf(main), BookshelfActivity.class);
        Book book = new Book();
        book.setBookId("2002");
        book.setName("经济法基础辅导");
        book.setPrice("35.00");
        book.setInitPrice("52.00");
        shelf.showBookActions(book, null);
        // showBookActions opens a dialog; its buy item both adds the book to the cart and starts
        // HasSelectedActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.bookbuy).performClick();
        assertEquals("2002", new ShopCartDao(main).getAllBookIds());
        assertEquals(HasSelectedActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        shelf.showBookActions(book, null);
        ShadowDialog.getLatestDialog().findViewById(R.id.bookdetail).performClick();
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(BookDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The test never sets the book's list number, yet the Book sent to the details screen
        // carries "1".
        assertEquals("1", ((Book) details.getSerializableExtra("book")).getListNum());
    }

    static View row(ListView list, String name) {
        // A ListView only creates child views for laid-out rows, so the list is measured and laid
        // out at a fixed 480 by 4000 pixels. The tall height lets more rows become children than a
        // phone screen would show.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.tv_bookName);
            // Header and footer views have no tv_bookName and are skipped by the null check.
            // contentEquals compares against the CharSequence without converting it.
            if (t != null && name.contentEquals(t.getText())) {
                return list.getChildAt(i);
            }
        }
        // A missing row fails the test with the book's name in the message.
        throw new AssertionError("no row " + name);
    }

    static ShelfMainFragment shelf(MainActivity main) {
        // This returns the first ShelfMainFragment the activity's fragment manager holds.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ShelfMainFragment) {
                return (ShelfMainFragment) f;
            }
        }
        throw new AssertionError("no shelf page");
    }

    static <T> T child(Fragment parent, Class<T> type) {
        // Only the parent's child fragment manager is searched, and the first fragment of the
        // requested type wins.
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static BookListFragment page(ShoppingBookListFragment store, String classId) {
        for (Fragment f : store.getChildFragmentManager().getFragments()) {
            // Pages are matched on their "classID" argument, which is compared as a String.
            if (f instanceof BookListFragment && classId.equals(f.getArguments().getString("classID"))) {
                return (BookListFragment) f;
            }
        }
        throw new AssertionError("no page of class " + classId);
    }

    /** Book rows of a store list (without its header and footer). */
    static int books(ListView list) {
        ListAdapter a = list.getAdapter();
        // The adapter's count includes header and footer views, so they are subtracted: twelve
        // books plus one footer give a count of 13, which returns 12. A list without an adapter
        // counts 0.
        return a == null ? 0 : a.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }
}
