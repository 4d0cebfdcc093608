/*
 * Drives the scan flow from a photographed code to a question's detail screen. A generated QR
 * image goes to ScanMainActivity, whose started intent feeds ScanLoadingActivity, whose started
 * intent in turn feeds ScanResultActivity and then ScanQuestionDetailActivity. Each step reads the
 * intent the previous screen started from the application's started-activity queue, so the tests
 * chain the screens' own intents instead of building them by hand. Every test runs between
 * StandIn.start() plus Member.login() and StandIn.stop(). NATIVE graphics mode makes Robolectric
 * draw the views with real graphics.
 */
package com.obdera.chinaacc.ebook.scan;

import static com.obdera.chinaacc.ebook.scan.ScanTesting.later;
import static com.obdera.chinaacc.ebook.scan.ScanTesting.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.scan.ui.ScanHelpActivity;
import com.obdera.chinaacc.ebook.scan.ui.ScanLoadingActivity;
import com.obdera.chinaacc.ebook.scan.ui.ScanMainActivity;
import com.obdera.chinaacc.ebook.scan.ui.ScanQuestionDetailActivity;
import com.obdera.chinaacc.ebook.scan.ui.ScanResultActivity;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanCodeTest {

    /**
     * Runs before each test, so every test starts with StandIn started and a member logged in; the
     * tests rely on both.
     */
    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Member.login();
    }

    /**
     * JUnit runs this after each test even when the test fails, so the next test starts from its
     * own StandIn.start().
     */
    @After
    public void tearDown() {
        StandIn.stop();
    }

    /** A QR picture of the text, as the printed code in a book would be photographed. */
    private static File qrPicture(String text) throws Exception {
        // The matrix is at least 240 by 240, and the loops below read its real width and height
        // instead of assuming 240.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < m.getWidth(); x++) {
            for (int y = 0; y < m.getHeight(); y++) {
                // Set modules become black pixels and unset ones white, which gives a plain
                // black-on-white code.
                img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xffffff);
            }
        }
        // createTempFile gives each call a new, uniquely named file, so no two scans share a
        // picture.
        File f = File.createTempFile("scan-qr", ".png");
        ImageIO.write(img, "png", f);
        return f;
    }

    /**
     * Starts ScanMainActivity with the picture's path in the image_path extra, waits until it
     * starts another screen, and runs the clock 600 ms so delayed posts fire before it is checked
     * as finishing. Returns the oldest started intent, so no other started intent may be pending
     * when this is called.
     */
    private static Intent scanThePicture(String text) throws Exception {
        Intent camera = new Intent(RuntimeEnvironment.getApplication(), ScanMainActivity.class)
                .putExtra("image_path", qrPicture(text).getAbsolutePath());
        ScanMainActivity scan = Robolectric.buildActivity(ScanMainActivity.class, camera).setup().get();
        // peekNextStartedActivity leaves the intent in the queue, so nextStarted below can still
        // take it.
        Wait.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        later(600);
        assertTrue(scan.isFinishing());
        return nextStarted();
    }

    @Test
    public void scannedBookCodeShowsItsQuestionsAndPoints() throws Exception {
        // The code value BK2001_12 ends in a number after the underscore, and the result screen
        // later shows that 12 as its page index.
        Intent loading = scanThePicture("http://127.0.0.1/ebook/scan?code=BK2001_12");
        assertEquals(ScanLoadingActivity.class.getName(), loading.getComponent().getClassName());
        // The decoded text is passed on unchanged in the URI extra.
        assertEquals("http://127.0.0.1/ebook/scan?code=BK2001_12", loading.getStringExtra("URI"));

        ScanLoadingActivity resolving = Robolectric.buildActivity(ScanLoadingActivity.class, loading).setup().get();
        // The loading screen resolves the code in the background, so each poll runs the looper 100
        // ms until it starts the next screen.
        Wait.until(() -> {
            later(100);
            return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
        });
        Intent shown = nextStarted();
        assertEquals(ScanResultActivity.class.getName(), shown.getComponent().getClassName());
        // The loading screen is checked as finishing only after a further 600 ms of looper time.
        later(600);
        assertTrue(resolving.isFinishing());

        ScanResultActivity result = Robolectric.buildActivity(ScanResultActivity.class, shown).setup().get();
        assertEquals(View.VISIBLE, result.findViewById(R.id.scan_data_container).getVisibility());
        // One scan so far gives the count 1 in this message.
        assertEquals("您是第1次扫描的学员，继续加油！",
                ((TextView) result.findViewById(R.id.scanCountView)).getText().toString());
        assertEquals("12", ((TextView) result.findViewById(R.id.page_index_txt)).getText().toString());
        ListView questions = (ListView) result.findViewById(R.id.scan_question_listView);
        ListView points = (ListView) result.findViewById(R.id.scan_point_listView);
        assertEquals(2, questions.getAdapter().getCount());
        assertEquals(2, points.getAdapter().getCount());
        Screens.save(result, "scan-result");

        // a question row opens its detail screen with the question and the result
        questions.performItemClick(questions.getChildAt(0), 0, 0);
        // The item click starts the detail screen at once, so its intent is already in the queue.
        Intent detail = nextStarted();
        assertEquals(ScanQuestionDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The clicked question travels as the Serializable extra scanQuestion, the same extra
        // ScanDetailTest builds by hand.
        assertNotNull(detail.getSerializableExtra("scanQuestion"));
    }

    @Test
    public void codeOfNoBookOpensAsLinkAndUnknownCodeShowsNoData() throws Exception {
        Intent loading = scanThePicture("http://127.0.0.1/news?topic=spring");
        ScanLoadingActivity link = Robolectric.buildActivity(ScanLoadingActivity.class, loading).setup().get();
        // No waiting is needed here: the link intent is already started when setup returns.
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1/news?topic=spring", browser.getDataString());
        assertTrue(link.isFinishing());

        // Skips the QR step and builds the loading intent directly; the URI extra is all it
        // carries.
        Intent unknown = new Intent().putExtra("URI", "http://127.0.0.1/ebook/scan?code=NOBOOK_1");
        Robolectric.buildActivity(ScanLoadingActivity.class, unknown).setup();
        Wait.until(() -> {
            later(100);
            return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
        });
        ScanResultActivity none = Robolectric.buildActivity(ScanResultActivity.class, nextStarted()).setup().get();
        // Both containers are checked, so the screen shows the no-data block and hides the data
        // block.
        assertEquals(View.VISIBLE, none.findViewById(R.id.scan_no_data_container).getVisibility());
        assertEquals(View.GONE, none.findViewById(R.id.scan_data_container).getVisibility());
    }

    @Test
    public void linkWhoseValueHasAnUnderscoreButNoNumberOpensAsLink() {
        Intent loading = new Intent().putExtra("URI", "http://127.0.0.1/news?topic=spring_sale");
        ScanLoadingActivity link = Robolectric.buildActivity(ScanLoadingActivity.class, loading).setup().get();
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1/news?topic=spring_sale", browser.getDataString());
        assertTrue(link.isFinishing());
    }

    @Test
    public void loadingScreenAsksForNetworkWhenOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network the device counts as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        Intent loading = new Intent().putExtra("URI", "http://127.0.0.1/ebook/scan?code=BK2001_12");
        Robolectric.buildActivity(ScanLoadingActivity.class, loading).setup();
        // The toast is read right after setup with no waiting, so the loading screen reports the
        // missing network while it is being set up.
        assertEquals("网络不可用，请连接网络后重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanHelpCallsTheHotline() {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM is set to ready before the screen is built, so the screen is created on a phone
        // that reports a usable SIM.
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        ScanHelpActivity help = Robolectric.buildActivity(ScanHelpActivity.class).setup().get();
        String phone = help.getString(R.string.company_scan_phone);
        assertEquals("免费电话： " + phone, ((TextView) help.findViewById(R.id.tell_phone)).getText().toString());
        help.findViewById(R.id.callLay).performClick();
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + phone, call.getDataString());
    }
}
