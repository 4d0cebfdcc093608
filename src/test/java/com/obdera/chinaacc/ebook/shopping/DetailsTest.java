/*
 * Follows a book from the store to its details and catalog, first as a book not bought and then as
 * a bought one. The first test reaches the store page for class 1 through StoreTest's helpers,
 * opens the details from a row and then the catalog. It checks where each chapter leads: the
 * reader, or the buy prompt that fills the cart. The second test builds the details straight from
 * a Book marked bought and checks that the catalog's exam icon starts the exercise screen.
 */
package com.obdera.chinaacc.ebook.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.ReadBuyActivity;
import com.obdera.chinaacc.ebook.exam.ui.ExamExerciseAct;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.shelf.model.Book;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.chinaacc.ebook.shopping.db.ShopCartDao;
import com.obdera.chinaacc.ebook.shopping.ui.BookCatalogActivity;
import com.obdera.chinaacc.ebook.shopping.ui.BookDetailsActivity;
import com.obdera.chinaacc.ebook.shopping.ui.HasSelectedActivity;
import com.obdera.chinaacc.ebook.shopping.ui.ShoppingBookListFragment;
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

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailsTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Member.login();
        Shop.clear();
    }

    @After
    public void tearDown() {
        StandIn.stop();
    }

    /**
     * A store row opens the book's details; its catalog opens the trial chapter in the reader and
     * sends a chapter that is not free to the buy prompt, which puts the book in the cart.
     */
    @Test
    public void detailsAndCatalogOfABookNotBought() throws Exception {
        // One major, so the store has a single tab whose class id is 1.
        Shop.majors("1", "会计职称");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.title_book_shop).performClick();
        // Idling the main looper lets the store fragments attach before they are searched.
        shadowOf(Looper.getMainLooper()).idle();
        ShoppingBookListFragment store = StoreTest.child(StoreTest.shelf(main), ShoppingBookListFragment.class);
        final ListView list = (ListView) StoreTest.page(store, "1").getView().findViewById(R.id.lv_book);
        Wait.until(() -> StoreTest.books(list) == 3);
        View row = StoreTest.row(list, "初级会计实务辅导");
        // The position comes from getPositionForView, so a header row, if any, is counted the way
        // the list counts it.
        list.performItemClick(row, list.getPositionForView(row), 0);
        Intent detailIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(BookDetailsActivity.class.getName(), detailIntent.getComponent().getClassName());
        // The details screen receives the whole Book as the Serializable extra "book".
        assertEquals("2001", ((Book) detailIntent.getSerializableExtra("book")).getBookId());

        final BookDetailsActivity details = Robolectric.buildActivity(BookDetailsActivity.class, detailIntent).setup().get();
        // Two recommended books show that the details have loaded; name, price and intro are read
        // only after that.
        Wait.until(() -> ((LinearLayout) details.findViewById(R.id.ll_recommend_books)).getChildCount() == 2);
        assertEquals("初级会计实务辅导", Views.text(details.findViewById(R.id.tv_book_name)));
        assertEquals("￥39.00", Views.text(details.findViewById(R.id.tv_book_price)));
        assertTrue(Views.text(details.findViewById(R.id.tv_book_intro)).contains("章节讲解"));
        Screens.save(details, "shopping-book-details");

        details.findViewById(R.id.btn_catalog).performClick();
        // CardTest.await polls for the catalog start and checks its class.
        Intent catalogIntent = CardTest.await(details, BookCatalogActivity.class);
        BookCatalogActivity catalog = Robolectric.buildActivity(BookCatalogActivity.class, catalogIntent).setup().get();
        ExpandableListView groups = (ExpandableListView) catalog.findViewById(R.id.book_catalog_list);
        assertEquals(3, groups.getExpandableListAdapter().getGroupCount());
        Screens.save(catalog, "shopping-book-catalog");

        // the first chapter is the trial: it opens in the reader
        groups.expandGroup(0);
        // Expanding group 0 starts the reader at page 0; isBuy is read with true as default, so
        // false must come from the extra itself.
        Intent read = shadowOf(catalog).getNextStartedActivity();
        assertEquals(ReadActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("2001", read.getStringExtra("bookId"));
        assertEquals(0, read.getIntExtra("pageIndex", -1));
        assertFalse(read.getBooleanExtra("isBuy", true));

        // the section of chapter two is not free: the buy prompt, which adds the book to the cart
        groups.expandGroup(2);
        Intent prompt = shadowOf(catalog).getNextStartedActivity();
        assertEquals(ReadBuyActivity.class.getName(), prompt.getComponent().getClassName());
        ReadBuyActivity buy = Robolectric.buildActivity(ReadBuyActivity.class, prompt).setup().get();
        buy.findViewById(R.id.btn_shopping_not_to_buy_book_shopping_cart).performClick();
        // The prompt's button wrote 2001 into the local cart before opening the cart screen.
        assertEquals("2001", new ShopCartDao(buy).getAllBookIds());
        assertEquals(HasSelectedActivity.class.getName(),
                shadowOf(buy).getNextStartedActivity().getComponent().getClassName());
    }

    /** For a bought book the catalog's exam icon opens the section's exercise. */
    @Test
    public void catalogOfABoughtBookOpensTheExercise() throws Exception {
        // The server counts 2001 as bought and the Book given to the details has isBuy 1, so the
        // add button shows the bought text; the store list is skipped here.
        StandInServer.store().seedPurchase(PageExtra.getUserId(), "2001", "2099-01-01 00:00:00");
        Book book = new Book();
        book.setBookId("2001");
        book.setName("初级会计实务辅导");
        book.setIsBuy(1);
        Intent intent = new Intent().putExtra("book", book);
        BookDetailsActivity details = Robolectric.buildActivity(BookDetailsActivity.class, intent).setup().get();
        assertEquals("已购买", Views.text(details.findViewById(R.id.btn_add_cart)));

        details.findViewById(R.id.btn_catalog).performClick();
        Intent catalogIntent = CardTest.await(details, BookCatalogActivity.class);
        BookCatalogActivity catalog = Robolectric.buildActivity(BookCatalogActivity.class, catalogIntent).setup().get();
        ExpandableListView groups = (ExpandableListView) catalog.findViewById(R.id.book_catalog_list);
        // The same layout as CartTest.layout; with no group expanded every child is a group row,
        // so child 2 is group 2.
        groups.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        groups.layout(0, 0, 480, 2000);
        groups.getChildAt(2).findViewById(R.id.exam_able_chapter).performClick();
        Intent exam = shadowOf(catalog).getNextStartedActivity();
        assertEquals(ExamExerciseAct.class.getName(), exam.getComponent().getClassName());
        // chapterID "2" and the book id; source_type is read with 0 as default, so a missing extra
        // fails the equality with 10.
        assertEquals("2", exam.getStringExtra("chapterID"));
        assertEquals("2001", exam.getStringExtra("ebookID"));
        assertEquals(10, exam.getIntExtra("source_type", 0));
    }
}
