/*
 * Downloads book 2001 through the member API, unpacks it, and checks that the reader opens it and
 * shows its text. setUp logs in and records a purchase of book 2001 for user 100001. The get
 * helper fetches raw bytes from the port that StandIn.start returned. The test pulls the book key
 * out of the key JSON and turns it into the unzip key. It then downloads and unpacks the zip into
 * two folders and opens the reader as bought. Finally it checks the chapter count and the first
 * chapter's text.
 */
package com.obdera.chinaacc.ebook.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.read.data.BookCatalog;
import com.obdera.chinaacc.ebook.read.layout.PageElement;
import com.obdera.chinaacc.ebook.read.layout.TextElement;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.read.view.ReadView;
import com.obdera.chinaacc.ebook.testing.Member;
import com.obdera.chinaacc.ebook.testing.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.server.StandInServer;

/** A bought book as the shelf downloads it (the book zip, unpacked by the shelf's own unzip) opens in the reader and reads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadShelfBookTest {

    /**
     * The port StandIn.start returned in setUp; get builds every URL on it.
     */
    private int port;

    @Before
    public void setUp() throws Exception {
        port = StandIn.start();
        ReaderDriver.clearBooks();
        Member.login();
        StandInServer.store().seedPurchase("100001", "2001", "2030-12-31 00:00:00");
    }

    @After
    public void tearDown() {
        PageExtra.setLoggedIn(false);
        PageExtra.setUserId("");
        StandIn.stop();
    }

    /**
     * Reads the whole response body; URL.openStream throws IOException on an HTTP error status,
     * which fails the test.
     */
    private byte[] get(String path) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + port + "/member" + path).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void downloadedBoughtBookOpensAndReads() throws Exception {
        // as BookFileDownloader: the book's key (its first and last four characters), the zip, unpacked
        Matcher key = Pattern.compile("\"key\"\\s*:\\s*\"([^\"]+)\"")
                .matcher(new String(get("/api/book/key?uid=100001&ebookid=2001"), StandardCharsets.UTF_8));
        assertTrue(key.find());
        String k = key.group(1);
        File zip = File.createTempFile("book", ".zip");
        Files.write(zip.toPath(), get("/books/2001.zip"));
        // into <sdcard>/<bookpath>/<bookId>, where the reader looks for bought books. Robolectric gives
        // each test a new SD card while ReadActivity keeps the first one's book folder in a static
        // final (its chapters are read there, the catalog on the current card): unpacked in both.
        String appKey = k.substring(0, 4) + k.substring(k.length() - 4);
        // unzipEncrypted returns whether unpacking worked, so a wrong key or a bad zip fails here
        // rather than later in the reader.
        assertTrue(AppUtils.unzipEncrypted(zip.getPath(), Environment.getExternalStorageDirectory() + File.separator
                + AppConfig.getBookPath() + File.separator + "2001", appKey));
        assertTrue(AppUtils.unzipEncrypted(zip.getPath(), ReadActivity.buyBookDir + File.separator + "2001", appKey));

        ActivityController<ReadActivity> c = ReaderDriver.open("2001", true);
        assertEquals(0, ReadView.getHtmlIndex());
        // The bought book opens on chapter 0 with all three chapters in the catalog.
        assertEquals(3, BookCatalog.getInstance().getPages().size());
        StringBuilder text = new StringBuilder();
        // getChapters loads the chapter's elements using the application context; only TextElement
        // pieces are joined, so images and buttons add nothing to the text checked.
        for (PageElement e : BookCatalog.getInstance().getPages().get(0).getChapters(RuntimeEnvironment.getApplication())) {
            if (e instanceof TextElement) {
                text.append(((TextElement) e).text);
            }
        }
        // The joined text is also the failure message, so a miss shows what was actually read.
        assertTrue(text.toString(), text.toString().contains("会计是以货币为主要计量单位"));
        c.pause().stop().destroy();
    }
}
