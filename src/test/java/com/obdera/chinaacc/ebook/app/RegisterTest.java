/*
 * Drives the registration screen under Robolectric and checks that the member it creates ends up
 * logged in. The test finds the screen's WebView and checks that the page came from a loopback
 * address. It then posts the page's form itself over HTTP and pulls the quoted result string out
 * of the reply's script. It calls the page's JavaScript bridge with that string on a thread of its
 * own, waits for the screen to finish, and checks the login state and the stored, encrypted
 * password.
 */
package com.obdera.chinaacc.ebook.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.database.UserDao;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.RegisterWebActivity;
import com.obdera.chinaacc.ebook.testing.StandIn;
import com.obdera.chinaacc.ebook.testing.Wait;
import com.obdera.frame.crypto.CipherUtil;

import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Register through the server's web page; its script calls the app's registerFinished bridge. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegisterTest {

    /**
     * The Robolectric application is the context for the Intent that opens the screen and for the
     * UserDao that reads the stored user.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // StandIn is started here and stopped in tearDown, so each test runs with its own StandIn
        // session.
        StandIn.start();
        Phone.setUp();
    }

    @After
    public void tearDown() {
        StandIn.stop();
    }

    /**
     * This is a depth-first, pre-order search that returns the first WebView in the tree, or null
     * when there is none. A root that is itself a WebView is returned at once.
     */
    private static WebView web(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = web(((ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    @Test
    public void webRegistrationLogsTheNewMemberIn() throws Exception {
        Activity register = Phone.start(new Intent(app, RegisterWebActivity.class));
        WebView webView = web(register.getWindow().getDecorView());
        String page = shadowOf(webView).getLastLoadedUrl();
        // The URL is passed as the message, so a failure shows which page was loaded.
        assertTrue(page, page.startsWith("http://127.0.0.1:"));
        Phone.shot(register, "shelf-register-web");

        // the page's form, sent as the web view would
        String form = "userName=newbie&passWord=newbie123&passWord2=newbie123&mobile=13900000009";
        // setDoOutput(true) together with writing a body makes HttpURLConnection send a POST to
        // the same URL the WebView loaded.
        HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The output stream is closed before getInputStream, so the whole form body is sent before
        // the reply is read.
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] b = new byte[4096];
            // The reply is read in 4096-byte chunks until read returns -1.
            for (int n; (n = in.read(b)) != -1;) {
                body.write(b, 0, n);
            }
        }
        // The lazy group captures the quoted JavaScript literal up to the first `");if`. For
        // example, `var result = "ok";if(...)` yields the group `"ok"` with its quotes.
        Matcher m = Pattern.compile("var result = (\".*?\");if").matcher(body.toString("UTF-8"));
        assertTrue(m.find());
        // nextValue parses the quoted literal as a JSON string and unescapes it, so result is the
        // exact string the page's script would pass.
        String result = (String) new JSONTokener(m.group(1)).nextValue();

        // the page's script: window.JavaScriptInterface.registerFinished(result), on the web view's bridge thread
        Object bridge = shadowOf(webView).getJavascriptInterface("JavaScriptInterface");
        // The bridge's class is only known at runtime, so registerFinished is found by reflection.
        // Wrapping the call in a FutureTask makes any exception it throws come back through get().
        FutureTask<Object> script = new FutureTask<>(() -> bridge.getClass().getMethod("registerFinished", String.class).invoke(bridge, result));
        // The call runs off the main thread, on a thread named after the WebView's bridge thread.
        new Thread(script, "JavaBridge").start();
        // get() blocks until registerFinished returns and rethrows its failure as an
        // ExecutionException.
        script.get();
        Wait.until(() -> register.isFinishing());
        assertTrue(PageExtra.isLoggedIn());
        assertEquals("newbie", PageExtra.getUserName());
        String uid = PageExtra.getUserId();
        // The stored password is encrypted with AppConstants.appCode, so decrypting it must give
        // back the form's password.
        assertEquals("newbie123", CipherUtil.decrypt(AppConstants.appCode, new UserDao(app).findUser(uid).getPassword()));
    }
}
