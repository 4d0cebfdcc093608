/*
 * Drives the two card flows end to end: a learning card typed on the verify screen that an order's
 * card button opens, and a book card typed on the screen the settings menu opens. Each test seeds
 * cards or purchases on the StandIn server. It then clicks views and builds each next Activity
 * from the Intent read off the previous one's shadow, since Robolectric only records starts. The
 * static helpers submit and await are also used by DetailsTest, and the learning-card test relies
 * on OrderTest's order, pay and dialogAfter.
 */
package com.obdera.chinaacc.ebook.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.shelf.db.BookShelfDao;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.chinaacc.ebook.shopping.ui.BookCardValidateActivity;
import com.obdera.chinaacc.ebook.shopping.ui.BookVerifyActivity;
import com.obdera.chinaacc.ebook.shopping.ui.OrderActivity;
import com.obdera.chinaacc.ebook.shopping.ui.SelectBookActivity;
import com.obdera.chinaacc.ebook.shopping.ui.ValidateResultActivity;
import com.obdera.chinaacc.ebook.testing.Member;
import com.obdera.chinaacc.ebook.testing.Screens;
import com.obdera.chinaacc.ebook.testing.StandIn;
import com.obdera.chinaacc.ebook.testing.Views;
import com.obdera.chinaacc.ebook.testing.Wait;
import com.obdera.frame.db.DBManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardTest {

    /**
     * Port returned by StandIn.start in setUp; only orders() reads it, to reach the same server
     * the screens use.
     */
    private int port;

    @Before
    public void setUp() throws Exception {
        port = StandIn.start();
        Member.login();
        Shop.clear();
    }

    @After
    public void tearDown() {
        StandIn.stop();
    }

    /**
     * AppUtils.lastClickTime is zeroed just before the click so the time of an earlier click in
     * the same test has no bearing on this one; OrderTest.pay does the same.
     */
    static void submit(android.app.Activity screen, String card) {
        ((EditText) screen.findViewById(R.id.codetext)).setText(card);
        AppUtils.lastClickTime = 0;
        screen.findViewById(R.id.certainbutton).performClick();
    }

    /**
     * The order page's learning card button: an unknown card is refused; a seeded one recharges,
     * then the bought books' downloads are kept and the screen closes. The next order is covered by
     * the coins and offers the own-account payment, which still ends unpaid.
     */
    @Test
    public void learningCardRechargeDownloadsAndOwnAccountPayment() throws Exception {
        // Book 2003 is recorded as bought with a date far ahead, so that after the recharge a kept
        // download row for it can be found.
        StandInServer.store().seedPurchase(PageExtra.getUserId(), "2003", "2099-01-01 00:00:00");
        OrderActivity order = OrderTest.order("2001");
        OrderTest.pay(order, R.id.bookcard_pay);
        Intent verifyIntent = shadowOf(order).getNextStartedActivity();
        assertEquals(BookVerifyActivity.class.getName(), verifyIntent.getComponent().getClassName());
        final BookVerifyActivity verify = Robolectric.buildActivity(BookVerifyActivity.class, verifyIntent).setup().get();

        // An unseeded code: dialogAfter(null, …) accepts the first dialog holding verifytextview,
        // and confirming it must leave the code field empty.
        submit(verify, "LC-NONE");
        assertEquals("充值失败，请检查重试", OrderTest.dialogAfter(null, R.id.verifytextview));
        ShadowDialog.getLatestDialog().findViewById(R.id.sumbitbutton).performClick();
        assertEquals("", ((EditText) verify.findViewById(R.id.codetext)).getText().toString());

        StandInServer.shop().seedCard("LC-100", "100");
        // The failure dialog stays the latest until another shows, so it is passed to dialogAfter
        // to keep its text from being read again.
        Dialog before = ShadowDialog.getLatestDialog();
        submit(verify, "LC-100");
        assertEquals("学习卡充值成功", OrderTest.dialogAfter(before, R.id.verifytextview));
        ShadowDialog.getLatestDialog().findViewById(R.id.sumbitbutton).performClick();
        Wait.until(verify::isFinishing);
        // At least one book_download row for book 2003 and this member must exist once the screen
        // is finishing.
        Cursor c = DBManager.getInstance().getDatabase().rawQuery(
                "select downloadurl from book_download where bookid=? and uid=?",
                new String[] { "2003", PageExtra.getUserId() });
        assertTrue(c.moveToFirst());
        c.close();

        OrderActivity covered = OrderTest.order("2001");
        // The recharged 100 now shows as learning money and the sum to pay as 0, which makes
        // wangxiao_pay visible; in OrderTest it stays GONE while learning money is 0.
        assertEquals("￥ 100", Views.text(covered.findViewById(R.id.learnMoneyTX)));
        assertEquals("￥ 0", Views.text(covered.findViewById(R.id.orderMoneyTX)));
        assertEquals(View.VISIBLE, covered.findViewById(R.id.wangxiao_pay).getVisibility());
        OrderTest.pay(covered, R.id.wangxiao_pay);
        assertEquals("数据加载错误", OrderTest.dialogAfter(ShadowDialog.getLatestDialog(), R.id.dialog_content));
    }

    /**
     * Book card from the settings menu: a refused card shows the failure page; a seeded card for
     * two books lets the member choose one, which the server then counts as bought; the success
     * page leads to the shelf, which syncs and lists it as bought.
     */
    @Test
    public void bookCardValidationFromTheSettings() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.setting_bookcard_verify).performClick();
        Intent start = shadowOf(main).getNextStartedActivity();
        assertEquals(BookCardValidateActivity.class.getName(), start.getComponent().getClassName());
        BookCardValidateActivity validate = Robolectric.buildActivity(BookCardValidateActivity.class, start).setup().get();

        submit(validate, "BC-NONE");
        // await polls until validate has started some Activity, then checks that it is the result
        // screen.
        Intent refused = await(validate, ValidateResultActivity.class);
        ValidateResultActivity failure = Robolectric.buildActivity(ValidateResultActivity.class, refused).setup().get();
        assertEquals("验证失败", Views.text(failure.findViewById(R.id.tv_validate_desc1)));
        assertEquals("图书卡无效或已使用", Views.text(failure.findViewById(R.id.tv_validate_desc2)));
        // Retry finishes only the result screen; validate stays open for the next code.
        failure.findViewById(R.id.btn_retry).performClick();
        assertTrue(failure.isFinishing());

        // A card with a null amount naming books 2002 and 2101, so the choice list holds two rows.
        StandInServer.shop().seedCard("BC-2", null, "2002", "2101");
        submit(validate, "BC-2");
        Intent choose = await(validate, SelectBookActivity.class);
        SelectBookActivity select = Robolectric.buildActivity(SelectBookActivity.class, choose).setup().get();
        ListView books = (ListView) select.findViewById(R.id.lv_select_book);
        assertEquals(2, books.getAdapter().getCount());
        // Laid out so rows exist as children; child 1 is the second row, whose select button sets
        // result code 1 with productID 2101.
        CartTest.layout(books);
        books.getChildAt(1).findViewById(R.id.btn_select).performClick();
        assertEquals(1, shadowOf(select).getResultCode());
        assertEquals("2101", shadowOf(select).getResultIntent().getStringExtra("productID"));

        // Robolectric does not pass a result back by itself; receiveResult hands select's result
        // Intent to validate for the request started with choose.
        shadowOf(validate).receiveResult(choose, 1, shadowOf(select).getResultIntent());
        Intent done = await(validate, ValidateResultActivity.class);
        ValidateResultActivity success = Robolectric.buildActivity(ValidateResultActivity.class, done).setup().get();
        assertEquals("验证成功", Views.text(success.findViewById(R.id.tv_validate_desc1)));
        Screens.save(success, "shopping-card-validated");
        assertTrue(orders().contains("\"productID\":\"2101\""));

        success.findViewById(R.id.btn_retry).performClick();
        Intent shelf = shadowOf(success).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), shelf.getComponent().getClassName());
        assertEquals(0, shelf.getIntExtra("1", -1));
        Robolectric.buildActivity(MainActivity.class, shelf).setup();
        // Building the shelf from that Intent makes it sync; the local purchased ids are polled
        // until 2101 appears, with the first MainActivity serving only as the DAO's context.
        Wait.until(() -> new BookShelfDao(main).getPurchasedBookIds(PageExtra.getUserId()).contains("2101"));
    }

    /**
     * getNextStartedActivity hands out each start once, so the polled lambda keeps the one it took
     * in a one-element array (a lambda cannot assign a local); a wrong class then fails the test.
     */
    static Intent await(android.app.Activity from, Class<?> next) throws Exception {
        final Intent[] started = new Intent[1];
        Wait.until(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(next.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    /** The shelf sync's answer for the member (what the server counts as bought). */
    private String orders() throws Exception {
        InputStream in = new URL("http://127.0.0.1:" + port + "/member/api/shelf/orders?uid=" + PageExtra.getUserId())
                .openStream();
        String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return text.substring(text.indexOf("userOrderList"));
    }
}
