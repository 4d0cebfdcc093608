/*
 * Tests the cart screen against the server. Rows are written straight into the local cart, and the
 * screen's sync keeps only books the server still sells. Selection, totals, deletion and checkout
 * are then driven through the list's views, followed by the empty states and the following-service
 * page. The static addToCart and layout are also used by OrderTest, CardTest and DetailsTest.
 */
package com.obdera.chinaacc.ebook.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.shopping.db.ShopCartDao;
import com.obdera.chinaacc.ebook.shopping.helper.CartBadgeHelper;
import com.obdera.chinaacc.ebook.shopping.ui.FollowingBookServiceAct;
import com.obdera.chinaacc.ebook.shopping.ui.HasSelectedActivity;
import com.obdera.chinaacc.ebook.shopping.ui.OrderActivity;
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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CartTest {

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
     * Writes to the local cart without any screen, through CartBadgeHelper.saveOrder with the
     * application context; the last argument is always empty here.
     */
    static void addToCart(String id, String name, String price, String oldPrice) {
        CartBadgeHelper.saveOrder(RuntimeEnvironment.getApplication(), id, name, price, oldPrice, "");
    }

    /**
     * The cart keeps what the server still sells (a book off sale and an unknown id leave it; the
     * id "200" is part of "2001" but not the same), starts all selected,
     * totals the selection, selects all again, deletes a row and checks out the rest.
     */
    @Test
    public void cartSyncsSelectsTotalsDeletesAndChecksOut() throws Exception {
        addToCart("2001", "初级会计实务辅导", "39.00", "58.00");
        addToCart("2002", "经济法基础辅导", "35.00", "52.00");
        addToCart("2102", "注册会计师审计辅导", "60.00", "88.00");
        // After the sync two rows remain, so the total is 39 + 35 = 74 and the saving is (58 − 39)
        // + (52 − 35) = 19 + 17 = 36.
        addToCart("200", "旧版辅导", "20.00", "30.00");
        HasSelectedActivity cart = Robolectric.buildActivity(HasSelectedActivity.class).setup().get();
        final ListView list = (ListView) cart.findViewById(R.id.selectlist);
        // The adapter is polled, because the rows appear only once the sync has answered.
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("2001,2002", new ShopCartDao(cart).getAllBookIds());
        assertEquals("¥74", Views.text(cart.findViewById(R.id.booktotal)));
        assertEquals("共节省¥36", Views.text(cart.findViewById(R.id.save_money)));
        assertEquals("结算（2本）", Views.text(cart.findViewById(R.id.topay)));
        Screens.save(cart, "shopping-cart");

        // Row 0 is 2001; unchecking it leaves only 2002 selected, so the total becomes 35.
        layout(list);
        ((CheckBox) list.getChildAt(0).findViewById(R.id.select_btn)).setChecked(false);
        Wait.until(() -> "结算（1本）".equals(Views.text(cart.findViewById(R.id.topay))));
        assertEquals("¥35", Views.text(cart.findViewById(R.id.booktotal)));

        cart.findViewById(R.id.all_select).performClick();
        // Laid out again after all_select, so the checkbox is read from rows bound after the
        // click.
        layout(list);
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.select_btn)).isChecked());
        Wait.until(() -> "结算（2本）".equals(Views.text(cart.findViewById(R.id.topay))));

        // Row 1 is 2002; deleting it removes it from the local cart as well, leaving 2001 at 39.
        list.getChildAt(1).findViewById(R.id.delete_img).performClick();
        Wait.until(() -> "结算（1本）".equals(Views.text(cart.findViewById(R.id.topay))));
        assertEquals("2001", new ShopCartDao(cart).getAllBookIds());
        assertEquals("¥39", Views.text(cart.findViewById(R.id.booktotal)));

        cart.findViewById(R.id.topay).performClick();
        // Checkout passes the remaining ids as selectBooks, in the comma-joined form that
        // getAllBookIds returns.
        Intent order = shadowOf(cart).getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("2001", order.getStringExtra("selectBooks"));
    }

    /** An empty cart does not open; deleting its last book shows the empty page, as does a cart of nothing the server sells. */
    @Test
    public void emptyCart() throws Exception {
        HasSelectedActivity empty = Robolectric.buildActivity(HasSelectedActivity.class).setup().get();
        // With nothing in the cart the screen finishes during its own setup.
        assertTrue(empty.isFinishing());
        assertEquals(0, new ShopCartDao(empty).getCartItems().size());

        addToCart("2001", "初级会计实务辅导", "39.00", "58.00");
        HasSelectedActivity cart = Robolectric.buildActivity(HasSelectedActivity.class).setup().get();
        final ListView list = (ListView) cart.findViewById(R.id.selectlist);
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        layout(list);
        list.getChildAt(0).findViewById(R.id.delete_img).performClick();
        // Deleting the last row shows LoadErrLayout and hides the bottom bar.
        Wait.until(() -> cart.findViewById(R.id.LoadErrLayout).getVisibility() == View.VISIBLE);
        assertEquals("暂无数据", Views.text(cart.findViewById(R.id.LoadErrLayout))); // no sub text, no button
        assertEquals(View.GONE, cart.findViewById(R.id.bottom_ll).getVisibility());
        assertEquals("", new ShopCartDao(cart).getAllBookIds());

        addToCart("2102", "注册会计师审计辅导", "60.00", "88.00"); // off sale
        // Opening with only the off-sale book: the sync removes it, so the same empty page shows
        // and the local cart ends empty.
        HasSelectedActivity stale = Robolectric.buildActivity(HasSelectedActivity.class).setup().get();
        Wait.until(() -> stale.findViewById(R.id.LoadErrLayout).getVisibility() == View.VISIBLE);
        assertEquals("", new ShopCartDao(stale).getAllBookIds());
    }

    /** The service icon of a cart row opens the book's following service page (or says there is none). */
    @Test
    public void followingBookService() throws Exception {
        Intent withService = new Intent().putExtra("bookID", "2001");
        FollowingBookServiceAct page = Robolectric.buildActivity(FollowingBookServiceAct.class, withService).setup().get();
        final WebView web = (WebView) page.findViewById(R.id.wv_following_service);
        // Polled until the WebView has loaded some URL, which must then carry the book's id.
        Wait.until(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("/member/shop/service?bookID=2001"));

        Intent without = new Intent().putExtra("bookID", "2003");
        // Book 2003 has no service, so the no-data view shows instead of the page.
        FollowingBookServiceAct none = Robolectric.buildActivity(FollowingBookServiceAct.class, without).setup().get();
        Wait.until(() -> none.findViewById(R.id.ll_have_no_data).getVisibility() == View.VISIBLE);
    }

    /**
     * Measures and lays out at exactly 480 × 2000 so the list creates child views for the rows
     * that fit; without this getChildAt returns null. Child indexes count from the first visible
     * row, which is row 0 while the list is unscrolled.
     */
    static void layout(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
    }
}
