/*
 * Runs the shelf against the local server, where user 100001 owns book 2001. Each test logs in as
 * student and waits until the shelf database has synced the book with its download record, then
 * drives BookshelfActivity directly. Robolectric only records the services the app starts, so the
 * tests build and start BookDownloadService themselves. They then poll the card and the DAO for
 * the outcome: files unpacked, load state 1, and chapters that decrypt with the app key. Other
 * tests cover pausing, deleting, a refused key, other majors, book actions, errata and a lost
 * server. tearDown waits for download threads, so none writes into the next test.
 */
package com.obdera.chinaacc.ebook.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.read.media.DesCipher;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.shelf.db.BookShelfDao;
import com.obdera.chinaacc.ebook.shelf.download.BookDownloadService;
import com.obdera.chinaacc.ebook.shelf.model.Book;
import com.obdera.chinaacc.ebook.shelf.ui.BookshelfActivity;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import standin.server.StandInServer;

/** The shelf after login: the bought book listed with its download address, downloaded and unpacked. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShelfDownloadTest {

    /**
     * The Robolectric application, used for the DAOs, services and receivers.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Phone.setUp();
        // Every test starts with a single purchase: book 2001 for user 100001, valid for well past
        // the test run.
        StandInServer.store().seedPurchase("100001", "2001", "2030-12-31 00:00:00");
    }

    @After
    public void tearDown() throws Exception {
        // Download threads are joined before the server stops and before the next test creates its
        // files.
        Phone.awaitDownloads();
        StandIn.stop();
    }

    /**
     * Depth-first search through nested fragment managers for the shelf fragment; entries in
     * getFragments can be null, hence the check. Returns null when the fragment is not added.
     */
    private static BookshelfActivity shelf(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof BookshelfActivity) {
                return (BookshelfActivity) f;
            }
            BookshelfActivity inner = f == null ? null : shelf(f.getChildFragmentManager());
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** "student" logs in; the shelf syncs from the server: the bought book with its download address. */
    private MainActivity loggedIn(final BookShelfDao dao) throws Exception {
        // Login opens MainActivity, as named in Phone.login's extra; next() waits for it and
        // starts it.
        MainActivity main = (MainActivity) Phone.next(Phone.login("student", "student123"));
        // Login returns before the shelf sync; polling until the first book has its download
        // record means the clicks below act on a book that can be downloaded.
        Wait.until(() -> {
            List<Book> books = dao.getShelfBooks("100001");
            return books != null && books.size() > 0 && books.get(0).getDownloadBook() != null;
        });
        return main;
    }

    @Test
    public void purchasedBookCanBeTakenOffTheShelf() throws Exception {
        BookShelfDao dao = new BookShelfDao(app);
        MainActivity main = loggedIn(dao);
        main.switchPage(4); // the side menu's "已购图书"
        // The list may not exist yet and is filled after a load, so both the view and a first row
        // are waited for.
        Wait.until(() -> main.findViewById(R.id.lv_purchased_book_list) != null
                && ((android.widget.ListView) main.findViewById(R.id.lv_purchased_book_list)).getChildCount() > 0);
        android.widget.ListView list = (android.widget.ListView) main.findViewById(R.id.lv_purchased_book_list);
        // Settles so the row's text and layout are final before they are read and saved.
        Phone.settle();
        String row = Views.text(list.getChildAt(0));
        assertTrue(row, row.contains("初级会计实务辅导") && row.contains("已添加"));
        Phone.shot(main, "shelf-purchased-books");
        list.getChildAt(0).performClick(); // the row's toggle: off the shelf
        // With its only book taken off, the shelf query returns null, not an empty list.
        Wait.until(() -> dao.getShelfBooks("100001") == null);
    }

    @Test
    public void boughtBookIsDownloadedAndUnpacked() throws Exception {
        final BookShelfDao dao = new BookShelfDao(app);
        final MainActivity main = loggedIn(dao);
        Book book = dao.getShelfBooks("100001").get(0);
        assertEquals("2001", book.getBookId());
        // 1 marks the book as bought.
        assertEquals(1, book.getIsBuy());
        Phone.shot(main, "shelf-bought-book");

        // Calls the tap handler directly; it must start BookDownloadService, which Robolectric
        // records but does not run.
        shelf(main.getSupportFragmentManager()).onBookClicked(book); // a tap on the cover
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(BookDownloadService.class.getName(), service.getComponent().getClassName());
        // create() followed by startCommand(flags 0, startId 1) starts the service as the system
        // would; the download then runs on other threads, which is why files are polled below.
        Robolectric.buildService(BookDownloadService.class, service).create().startCommand(0, 1);

        final File dir = new File(Environment.getExternalStorageDirectory(), "ebook/book/2001");
        // Done means the chapter and the list file are on the card and the download record's state
        // is 1.
        Wait.until(() -> new File(dir, "htm/101.html").exists()
                && new File(dir, "list.xml").exists() && dao.getShelfBooks("100001").get(0)
                        .getDownloadBook().getLoadState() == 1);
        // the chapter is kept encrypted with the app's own key
        String html = new String(Files.readAllBytes(new File(dir, "htm/101.html").toPath()), StandardCharsets.UTF_8);
        // The chapter stays DES-encrypted on the card; decrypting with AppConstants.appCode must
        // give the chapter text.
        assertTrue(DesCipher.decryptDes(html, AppConstants.appCode).contains("会计是以货币为主要计量单位"));
        Phone.shot(main, "shelf-downloaded");
    }

    /** A download that ends before the answer with the book key is in: the book is unpacked with the key all the same. */
    @Test
    public void bookIsUnpackedWithItsKeyWhenTheDownloadEndsFirst() throws Exception {
        final BookShelfDao dao = new BookShelfDao(app);
        final BookshelfActivity shelf = shelf(loggedIn(dao).getSupportFragmentManager());
        // Re-reads the shelf's books, so the record clicked below has its download address.
        shelf.syncBookshelfMenu();
        shelf.onBookClicked(dao.getShelfBooks("100001").get(0));
        Robolectric.buildService(BookDownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The sleep is real time, not shadow-clock time: download threads go on, but nothing
        // posted to the main looper runs, so the key's answer is held there until after the zip
        // has arrived.
        Thread.sleep(3000); // the main looper stands still: the key's answer waits there while the zip comes in
        final File dir = new File(Environment.getExternalStorageDirectory(), "ebook/book/2001");
        Wait.until(() -> new File(dir, "htm/101.html").exists()
                && dao.getShelfBooks("100001").get(0).getDownloadBook().getLoadState() == 1);
        String html = new String(Files.readAllBytes(new File(dir, "htm/101.html").toPath()), StandardCharsets.UTF_8);
        assertTrue(DesCipher.decryptDes(html, AppConstants.appCode).contains("会计是以货币为主要计量单位"));
    }

    /** Taps on the cover: download (state 2), pause (4, off the queue), resume; progress is broadcast. */
    @Test
    public void downloadIsPausedAndResumed() throws Exception {
        final BookShelfDao dao = new BookShelfDao(app);
        final MainActivity main = loggedIn(dao);
        BookshelfActivity shelf = shelf(main.getSupportFragmentManager());
        shelf.syncBookshelfMenu(); // the shelf re-reads its books (with the download addresses)
        final java.util.List<Integer> percents = new java.util.ArrayList<Integer>();
        app.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context c, Intent i) {
                // Only cmd 5 carries progress; other broadcasts on this action are ignored.
                if (i.getIntExtra("cmd", -1) == 5) {
                    percents.add(i.getIntExtra("percent", 0));
                }
            }
        }, new android.content.IntentFilter("com.obdera.frame.downloadUpdate"));
        shelf.onBookClicked(dao.getShelfBooks("100001").get(0));
        // The first tap only queues the download, which shows as state 2 before any service runs.
        assertEquals(2, dao.getShelfBooks("100001").get(0).getDownloadBook().getLoadState());
        shelf.onBookClicked(dao.getShelfBooks("100001").get(0)); // pause
        assertEquals(4, dao.getShelfBooks("100001").get(0).getDownloadBook().getLoadState());
        // Pausing also removes the book from the static download queue.
        assertTrue(com.obdera.chinaacc.ebook.shelf.download.DownloadQueue.getQueue().isEmpty());
        // Drops the start recorded by the first tap, so the next getNextStartedService returns the
        // resume's intent.
        shadowOf(app).clearStartedServices();
        shelf.onBookClicked(dao.getShelfBooks("100001").get(0)); // resume
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(BookDownloadService.class, service).create().startCommand(0, 1);
        Wait.until(() -> dao.getShelfBooks("100001").get(0).getDownloadBook().getLoadState() == 1);
        // The failure message shows the collected percentages.
        assertTrue(percents.toString(), !percents.isEmpty());
    }

    /** Single books of other majors: a recommended one (税务师) opens for a trial read, a bought one (注册会计师) downloads. */
    @Test
    public void booksOfOtherMajorsOpenAndDownload() throws Exception {
        // A second purchase, book 2101, for a major other than the lead one.
        StandInServer.store().seedPurchase("100001", "2101", "2030-12-31 00:00:00");
        // The lead major is switched so the recommend screen lists books of another major.
        com.obdera.chinaacc.ebook.app.config.AppPreferences.getInstance().setLeadMajorId("3");
        final BookShelfDao dao = new BookShelfDao(app);
        loggedIn(dao);
        Activity hot = Phone.start(new Intent(app, com.obdera.chinaacc.ebook.app.ui.HotRecommendBookAct.class));
        final android.widget.ListView books = (android.widget.ListView) hot.findViewById(R.id.listview_recommend_books);
        // Exactly one recommended book must be listed.
        Wait.until(() -> books.getAdapter() != null && books.getAdapter().getCount() == 1);
        hot.findViewById(R.id.btn_recomm_book_bottom).performClick();
        MainActivity main = (MainActivity) Phone.next(hot);
        BookshelfActivity shelf = shelf(main.getSupportFragmentManager());
        shelf.syncBookshelfMenu();
        // Book 2201 was not bought in this test, so a tap must open ReadActivity for a trial read
        // instead of downloading.
        shelf.onBookClicked(dao.getShelfBooks("100001").stream().filter(b -> b.getBookId().equals("2201")).findFirst().get());
        assertEquals(ReadActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The bought book 2101 must start BookDownloadService instead.
        shelf.onBookClicked(dao.getShelfBooks("100001").stream().filter(b -> b.getBookId().equals("2101")).findFirst().get());
        assertEquals(BookDownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The download queue is static and would otherwise carry 2101 into later tests.
        com.obdera.chinaacc.ebook.shelf.download.DownloadQueue.clearQueue(); // no download is left queued for later tests
    }

    /** The book's actions from the shelf: details, buy (already bought), delete from the shelf. */
    @Test
    public void bookActionsFromTheShelf() throws Exception {
        final BookShelfDao dao = new BookShelfDao(app);
        final MainActivity main = loggedIn(dao);
        final BookshelfActivity shelf = shelf(main.getSupportFragmentManager());
        Book book = dao.getShelfBooks("100001").get(0);
        shelf.showBookActions(book, null);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.bookdetail).performClick();
        Activity details = Phone.next(main);
        assertEquals("BookDetailsActivity", details.getClass().getSimpleName());
        shelf.showBookActions(book, null);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.bookbuy).performClick();
        // Book 2001 is already bought, so buying it again shows the success string as a toast.
        assertEquals(app.getString(R.string.book_shoping_success), Phone.toast());
        shelf.showBookActions(book, null);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.bookdelete).performClick();
        // Settles so the confirmation DialogFragment has been added and can be found by its tag.
        Phone.settle();
        android.support.v4.app.DialogFragment confirm = (android.support.v4.app.DialogFragment)
                shelf.getFragmentManager().findFragmentByTag("sureDeleteDialog");
        // The bottom-left button confirms the delete.
        confirm.getDialog().findViewById(R.id.dialog_bottom_left_btn).performClick();
        // Deleting the only book leaves the shelf query returning null.
        Wait.until(() -> dao.getShelfBooks("100001") == null);
    }

    /** A book deleted while it downloads: once the download has ended, its folder is not on the card. */
    @Test
    public void bookDeletedWhileDownloadingLeavesNoFiles() throws Exception {
        final BookShelfDao dao = new BookShelfDao(app);
        final BookshelfActivity shelf = shelf(loggedIn(dao).getSupportFragmentManager());
        shelf.syncBookshelfMenu();
        shelf.onBookClicked(dao.getShelfBooks("100001").get(0));
        // The service is started so the download is under way when the delete is confirmed below.
        Robolectric.buildService(BookDownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        shelf.showBookActions(dao.getShelfBooks("100001").get(0), null);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.bookdelete).performClick();
        Phone.settle();
        ((android.support.v4.app.DialogFragment) shelf.getFragmentManager().findFragmentByTag("sureDeleteDialog"))
                .getDialog().findViewById(R.id.dialog_bottom_left_btn).performClick();
        Phone.settle();
        // Download threads are joined before checking, so a late write cannot recreate the folder
        // or the zip after the assertions.
        Phone.awaitDownloads();
        assertFalse(new File(Environment.getExternalStorageDirectory(), "ebook/book/2001").exists());
        // Neither the unpacked folder nor the downloaded zip may be left.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "ebook/book/2001.zip").exists());
    }

    /** A download whose book key the server refuses (the purchase ended after the shelf's sync) keeps no zip. */
    @Test
    public void refusedDownloadLeavesNoZip() throws Exception {
        final BookShelfDao dao = new BookShelfDao(app);
        final BookshelfActivity shelf = shelf(loggedIn(dao).getSupportFragmentManager());
        shelf.syncBookshelfMenu();
        // The shelf has already synced, so the book stays listed while the restarted server's
        // store holds no purchase.
        StandInServer.stop(); // the server starts again with no purchases
        // The restart reuses the port taken from the app's member API address, so the app keeps
        // reaching it.
        StandInServer.start(new java.net.URL(com.obdera.chinaacc.ebook.app.util.AppConfig.getMemberApi()).getPort());
        shelf.onBookClicked(dao.getShelfBooks("100001").get(0));
        Robolectric.buildService(BookDownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // A refused key leaves the download record in state 0.
        Wait.until(() -> dao.getDownloadInfo("2001", "100001").getLoadState() == 0);
        // Threads are joined before checking, so a zip still being written cannot show up
        // afterwards.
        Phone.awaitDownloads();
        assertFalse(new File(Environment.getExternalStorageDirectory(), "ebook/book/2001.zip").exists());
    }

    /** A book kept since before an erratum: the errata are listed and the corrected section is downloaded. */
    @Test
    public void errataAreListedAndDownloaded() throws Exception {
        final BookShelfDao dao = new BookShelfDao(app);
        final MainActivity main = loggedIn(dao);
        android.app.Dialog list = erratumList(main, dao);
        Phone.settle();
        // The failure message shows the list's text.
        assertTrue(Views.text(list.findViewById(R.id.erratum_list)), Views.text(list.findViewById(R.id.erratum_list)).contains("会计要素"));
        Phone.shot(main, list, "shelf2-errata");
        list.findViewById(R.id.erratum_success_update).performClick();
        final File html = new File(Environment.getExternalStorageDirectory(), "ebook/book/2001/htm/102.html");
        // getErratums returns null once no errata are pending, which marks the update as applied;
        // only then is 102.html read.
        Wait.until(() -> dao.getErratums("100001", "2001") == null);
        String text = new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_8);
        // The corrected section is stored encrypted like the other chapters; its decrypted text
        // must hold the new wording.
        assertTrue(DesCipher.decryptDes(text, AppConstants.appCode).contains("收入、费用和利润六项"));
    }

    /** Downloads the shelf's first book, dates an erratum after it and opens the erratum list. */
    private android.app.Dialog erratumList(MainActivity main, final BookShelfDao dao) throws Exception {
        BookshelfActivity shelf = shelf(main.getSupportFragmentManager());
        shelf.syncBookshelfMenu(); // the shelf re-reads its books (with the download addresses)
        shelf.onBookClicked(dao.getShelfBooks("100001").get(0)); // downloaded first
        Robolectric.buildService(BookDownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The book must be fully downloaded (state 1) before an erratum can apply to it.
        Wait.until(() -> dao.getShelfBooks("100001").get(0).getDownloadBook().getLoadState() == 1);
        // Sets the book's stored erratum time so that checkErratum finds the server's erratum
        // newer and lists it.
        dao.setErratumTime("2001", "2026-01-01 00:00:00");
        Book book = dao.getShelfBooks("100001").get(0);
        shelf.checkErratum(book.getBookId(), book.getName(), book.getUrl(), book.getCoverUrl());
        // Waits for the dialog that holds the erratum list specifically, not just any dialog such
        // as a loading one.
        Wait.until(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.erratum_list) != null);
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /** The erratum update while the server is unreachable: the waiting dialog goes and the failure is told. */
    @Test
    public void erratumUpdateWithoutServerEndsTheWait() throws Exception {
        final BookShelfDao dao = new BookShelfDao(app);
        final MainActivity main = loggedIn(dao);
        android.app.Dialog list = erratumList(main, dao);
        // The server stops only after the list has been fetched, so only the update request fails.
        StandInServer.stop();
        list.findViewById(R.id.erratum_success_update).performClick();
        // The latest dialog right after the click must be the loading dialog, already showing.
        final android.app.Dialog loading = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof com.obdera.chinaacc.ebook.app.util.LoadingDialog && loading.isShowing());
        // The failure path must dismiss it; a wait that never ends would leave the dialog up
        // forever.
        Wait.until(() -> !loading.isShowing());
        assertEquals(app.getString(R.string.book_shelf_erratum_error), Phone.toast());
    }
}
