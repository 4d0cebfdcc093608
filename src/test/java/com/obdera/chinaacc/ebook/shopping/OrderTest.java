/*
 * Tests the order screen: the order and amounts the server returns, each way to pay ending unpaid,
 * a refused order, the two download rows a bought book gets, and a payment made to succeed.
 * Payment results come from PayStandIn, whose static success flag a test sets and tearDown puts
 * back. The static order, pay and dialogAfter are also used by CardTest.
 */
package com.obdera.chinaacc.ebook.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.shelf.db.BookShelfDao;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.chinaacc.ebook.shopping.db.DownLoadDao;
import com.obdera.chinaacc.ebook.shopping.db.ShopCartDao;
import com.obdera.chinaacc.ebook.shopping.model.DownLoadBook;
import com.obdera.chinaacc.ebook.shopping.ui.OrderActivity;
import com.obdera.chinaacc.ebook.testing.Member;
import com.obdera.chinaacc.ebook.testing.Screens;
import com.obdera.chinaacc.ebook.testing.StandIn;
import com.obdera.chinaacc.ebook.testing.Views;
import com.obdera.chinaacc.ebook.testing.Wait;
import com.obdera.chinaacc.ebook.wxapi.WXPayEntryActivity;
import com.obdera.frame.db.DBManager;
import com.obdera.pay.PayStandIn;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Member.login();
        Shop.clear();
    }

    @After
    public void tearDown() {
        // The flag is static and outlives the test, so it is reset here; otherwise the success set
        // in paidOrderFinishesThePurchase would carry into the next test.
        PayStandIn.setNextPaymentSucceeds(false);
        StandIn.stop();
    }

    /**
     * Builds the order screen for comma-joined book ids and polls until order_scroll is visible,
     * the point at which the tests read amounts and press payment buttons.
     */
    static OrderActivity order(String books) throws Exception {
        Intent intent = new Intent().putExtra("selectBooks", books);
        final OrderActivity order = Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
        Wait.until(() -> order.findViewById(R.id.order_scroll).getVisibility() == View.VISIBLE);
        return order;
    }

    /**
     * AppUtils.lastClickTime is zeroed first, as in CardTest.submit, so this click is not measured
     * against the time of an earlier one.
     */
    static void pay(OrderActivity order, int button) {
        AppUtils.lastClickTime = 0;
        order.findViewById(button).performClick();
    }

    /** The text view's text in the newest dialog once a dialog other than before shows one. */
    static String dialogAfter(final Dialog before, int id) throws Exception {
        // Callers pass the latest dialog from before the action that should open a new one; null
        // accepts any dialog. The id check passes over dialogs lacking that view, such as a
        // progress dialog shown meanwhile.
        Wait.until(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return Views.text(ShadowDialog.getLatestDialog().findViewById(id));
    }

    /** The order page shows the server's order and amounts; every way to pay ends unpaid and says so. */
    @Test
    public void orderAmountsAndUnpaidPayments() throws Exception {
        // Books at 39.00 and 35.00 give 74.00, all of it to pay since learning money is 0, which
        // also keeps wangxiao_pay hidden.
        OrderActivity order = order("2001,2002");
        String orderId = Views.text(order.findViewById(R.id.orderNumTX));
        // The order number shown must be the server's latest order for this member.
        assertEquals(orderId, StandInServer.shop().lastOrderOf(PageExtra.getUserId()));
        assertEquals("￥ 74.00", Views.text(order.findViewById(R.id.totalMoneyTX)));
        assertEquals("￥ 74.00", Views.text(order.findViewById(R.id.orderMoneyTX)));
        assertEquals("￥ 0", Views.text(order.findViewById(R.id.learnMoneyTX)));
        assertEquals("支付金额：", Views.text(order.findViewById(R.id.order_money_text)));
        assertEquals(View.GONE, order.findViewById(R.id.wangxiao_pay).getVisibility());
        Screens.save(order, "shopping-order");

        pay(order, R.id.zhifubao_pay);
        assertEquals("支付宝支付失败", dialogAfter(null, R.id.dialog_content));
        // The first failure dialog is passed so that its text is not taken again.
        pay(order, R.id.yinlian_pay);
        assertEquals("银联支付失败", dialogAfter(ShadowDialog.getLatestDialog(), R.id.dialog_content));
        // No progress dialog may still be showing after both failures.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));

        // WeChat: the result comes back from the WeChat result screen (started by WeChat itself)
        pay(order, R.id.weixin_pay);
        // At first only a toast; the result screen is then built with an Intent whose action is
        // "wx", and pressing back on it makes the order screen show the failure dialog.
        assertEquals("微信支付未完成", ShadowToast.getTextOfLatestToast());
        Dialog before = ShadowDialog.getLatestDialog();
        WXPayEntryActivity wx = Robolectric.buildActivity(WXPayEntryActivity.class, new Intent("wx")).setup().get();
        assertTrue(Views.text(wx.findViewById(R.id.tvWXPayResult)).startsWith("微信支付失败"));
        wx.onBackPressed();
        assertEquals("微信支付失败", dialogAfter(before, R.id.dialog_content));
        // None of the ways marked 2002 as bought on the local shelf.
        assertFalse(new BookShelfDao(order).getPurchasedBookIds(PageExtra.getUserId()).contains("2002"));
    }

    /** An order the server refuses (a book off sale) says so, and the page's spinner stops under the dialog. */
    @Test
    public void refusedOrderStopsTheSpinner() throws Exception {
        ShadowChoreographer.setPaused(true); // the spinner turns only as the clock moves, so a turning one can't hold the test
        Intent intent = new Intent().putExtra("selectBooks", "2102");
        OrderActivity order = Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
        // Book 2102 is off sale, as in CartTest, so the server refuses the order and the error
        // dialog shows with ll_progress already GONE.
        assertEquals("数据加载错误", dialogAfter(null, R.id.dialog_content));
        assertEquals(View.GONE, order.findViewById(R.id.ll_progress).getVisibility());
    }

    /** A bought book's download row and the row of its screen file (type "2") each keep their own address. */
    @Test
    public void downloadRowsOfABookAndItsScreenFile() {
        DownLoadBook book = new DownLoadBook();
        book.setBookId("2001");
        book.setBookName("初级会计实务辅导");
        book.setDownLoadPath("http://127.0.0.1/books/2001.zip");
        book.setScreenFileUrl("http://127.0.0.1/books/2001.mp4");
        // No screen is built: the DAO is called directly with a null context for member 100001.
        new DownLoadDao(null).saveDownloadBooks("100001", Arrays.asList(book));
        Cursor c = DBManager.getInstance().getDatabase().rawQuery(
                "select type, downloadurl, bookname from book_download where bookid='2001' and uid='100001' order by type",
                null);
        // Sorted by type, the book row (type "1", the zip) comes before the screen-file row (type
        // "2", the mp4), whose name is the shown prefix plus the book name.
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("1", c.getString(0));
        assertTrue(c.getString(1).endsWith(".zip"));
        c.moveToNext();
        assertEquals("2", c.getString(0));
        assertTrue(c.getString(1).endsWith(".mp4"));
        assertEquals("录屏文件_初级会计实务辅导", c.getString(2));
        c.close();
    }

    /**
     * A payment a test makes succeed (the provider reports the order paid): the cart loses the
     * books, the shelf sync brings them as bought, their download addresses are kept, and the
     * success dialog leads to the shelf.
     */
    @Test
    public void paidOrderFinishesThePurchase() throws Exception {
        // Two books are in the cart but only 2001 is ordered, so afterwards the cart must still
        // hold 2002.
        CartTest.addToCart("2001", "初级会计实务辅导", "39.00", "58.00");
        CartTest.addToCart("2002", "经济法基础辅导", "35.00", "52.00");
        OrderActivity order = order("2001");
        // The server marks this order paid and the next payment is set to succeed, both before the
        // button is pressed.
        StandInServer.shop().payOrder(Views.text(order.findViewById(R.id.orderNumTX)));
        PayStandIn.setNextPaymentSucceeds(true);
        pay(order, R.id.zhifubao_pay);
        assertEquals("购买完成，请到书架界面下载", dialogAfter(null, R.id.dialog_content));
        assertEquals("2002", new ShopCartDao(order).getAllBookIds());
        // The local purchased ids must equal "2001" exactly, not merely contain it.
        assertEquals("2001", new BookShelfDao(order).getPurchasedBookIds(PageExtra.getUserId()));
        Cursor c = DBManager.getInstance().getDatabase().rawQuery(
                "select downloadurl from book_download where bookid=? and uid=?",
                new String[] { "2001", PageExtra.getUserId() });
        assertTrue(c.moveToFirst());
        assertTrue(c.getString(0).endsWith("2001.zip"));
        c.close();

        // The dialog's left button opens MainActivity with extra "1" equal to 0, the same extra
        // the book-card success page sends.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bottom_left_btn).performClick();
        Intent shelf = shadowOf(order).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), shelf.getComponent().getClassName());
        assertEquals(0, shelf.getIntExtra("1", -1));
    }
}
