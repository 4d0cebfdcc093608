/*
 * Robolectric tests of several screens: page 5 of MainActivity listing apps from the server and
 * replacing a list cached in MoreAppDao, the ReadBuyActivity prompt showing a book's prices, and
 * WXPayEntryActivity broadcasting its result when closed. Each test calls StandIn.start and
 * Phone.setUp first and StandIn.stop afterwards. Screen content is checked through the text
 * Views.text collects from a view tree, and Phone.shot records the screens.
 */
package com.obdera.chinaacc.ebook.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.database.MoreAppDao;
import com.obdera.chinaacc.ebook.app.entity.AppInfo;
import com.obdera.chinaacc.ebook.app.ui.ReadBuyActivity;
import com.obdera.chinaacc.ebook.shelf.model.Book;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.chinaacc.ebook.testing.StandIn;
import com.obdera.chinaacc.ebook.testing.Views;
import com.obdera.chinaacc.ebook.testing.Wait;
import com.obdera.chinaacc.ebook.wxapi.WXPayEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** More apps (page 5), the buy prompt and the WeChat pay result screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PagesTest {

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
    public void moreAppsComeFromTheServer() throws Exception {
        MainActivity main = (MainActivity) Phone.start(new Intent(app, MainActivity.class));
        main.switchPage(5); // the side menu's "应用推荐"
        // The list view exists only after the page has loaded, so the wait checks that it is there
        // before counting rows.
        Wait.until(() -> main.findViewById(R.id.lv_recommend) != null
                && ((ListView) main.findViewById(R.id.lv_recommend)).getCount() > 0);
        ListView list = (ListView) main.findViewById(R.id.lv_recommend);
        Phone.settle();
        String shown = Views.text(list);
        assertTrue(shown, shown.contains("示例课堂") && shown.contains("示例题库"));
        Phone.shot(main, "shelf-more-apps");
    }

    @Test
    public void moreAppsFromTheServerReplaceTheCachedOnes() throws Exception {
        // The cached entry is marked by the text 旧应用. If that text is gone once 示例课堂 appears, the
        // server list replaced the cache rather than being added to it.
        AppInfo old = new AppInfo();
        old.setAppName("9");
        old.setVersionName("旧应用");
        new MoreAppDao(app).insertApp(old); // the list kept from an earlier visit
        MainActivity main = (MainActivity) Phone.start(new Intent(app, MainActivity.class));
        main.switchPage(5);
        Wait.until(() -> main.findViewById(R.id.lv_recommend) != null
                && Views.text(main.findViewById(R.id.lv_recommend)).contains("示例课堂"));
        assertFalse(Views.text(main.findViewById(R.id.lv_recommend)).contains("旧应用"));
    }

    @Test
    public void buyPromptShowsThePrice() throws Exception {
        Book book = new Book();
        book.setBookId("2001");
        book.setName("初级会计实务辅导");
        book.setPrice("39.00");
        book.setInitPrice("58.00");
        // The prices come from the Book passed in the "book" extra. Both the current price 39.00
        // and the initial price 58.00 must appear on the screen.
        Activity prompt = Phone.start(new Intent(app, ReadBuyActivity.class).putExtra("bookid", "2001")
                .putExtra("book", book));
        String shown = Views.text(prompt.getWindow().getDecorView());
        assertTrue(shown, shown.contains("39.00") && shown.contains("58.00"));
        Phone.shot(prompt, "shelf-buy-prompt");
    }

    @Test
    public void weChatPayResultIsBroadcastOnBack() throws Exception {
        // A Boolean stays null until a broadcast arrives, so a missing broadcast fails the
        // equality check instead of passing as false.
        final Boolean[] result = new Boolean[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra defaults to true when it is missing, so only an explicit false
                // satisfies the check.
                result[0] = intent.getBooleanExtra("WXPayResult", true);
            }
        }, new IntentFilter(app.getPackageName() + ".action.WXPayResult"));
        Activity pay = Phone.start(new Intent(app, WXPayEntryActivity.class));
        // With no payment made, the screen opens in its failed state.
        assertTrue(((TextView) pay.findViewById(R.id.tvWXPayResult)).getText().toString().startsWith("微信支付失败"));
        Phone.shot(pay, "shelf-wxpay-result");
        pay.findViewById(R.id.backButton).performClick();
        // The result is read only after Phone.settle, because local broadcasts are delivered
        // through the main thread's handler.
        Phone.settle();
        assertEquals(Boolean.FALSE, result[0]); // unpaid: the stand-in has no WeChat
        assertTrue(pay.isFinishing());
    }
}
