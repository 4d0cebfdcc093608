/*
 * Tests the screens reached from a scan result: question detail with its answer statistics and the
 * courses of its points, point detail with its analysis and recommended books, and the
 * course-centre web page. Instead of going through a scan, withScan, question and point build the
 * Serializable extras these screens read, and ScanFaqTest reuses those helpers. The screens fetch
 * their data after setup, so each test polls with Wait.until on a shown text or an adapter count
 * before it asserts. Every test runs between StandIn.start() plus Member.login() and
 * StandIn.stop().
 */
package com.obdera.chinaacc.ebook.scan;

import static com.obdera.chinaacc.ebook.scan.ScanTesting.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.scan.model.ScanContent;
import com.obdera.chinaacc.ebook.scan.model.ScanPoint;
import com.obdera.chinaacc.ebook.scan.model.ScanQuestion;
import com.obdera.chinaacc.ebook.scan.ui.ScanBuyCourseActivity;
import com.obdera.chinaacc.ebook.scan.ui.ScanPointDetailActivity;
import com.obdera.chinaacc.ebook.scan.ui.ScanQuestionDetailActivity;
import com.obdera.chinaacc.ebook.shelf.model.Book;
import com.obdera.chinaacc.ebook.shopping.ui.BookDetailsActivity;
import com.obdera.chinaacc.ebook.testing.Member;
import com.obdera.chinaacc.ebook.testing.StandIn;
import com.obdera.chinaacc.ebook.testing.Wait;
import com.obdera.frame.config.ConfigManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class ScanDetailTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Member.login();
    }

    @After
    public void tearDown() {
        StandIn.stop();
    }

    /** The scan result and question as ScanDataView hands them on (parsed from the scan reply). */
    static Intent withScan(Intent intent, ScanQuestion question, ScanPoint point) {
        // The scan result always has title BK2001, paper id 12 and total count 320. A null
        // question or point still goes in as a null extra, which is how the point tests leave out
        // the question and the question tests leave out the point.
        ScanContent result = new ScanContent();
        result.setTitle("BK2001");
        result.setPaperId(12);
        result.setTotalCount(320);
        return intent.putExtra("scanResult", result).putExtra("scanQuestion", question).putExtra("scanPoint", point);
    }

    /**
     * The id argument is stored through setOption and the board argument through setCorrectCount.
     * The tests pass 31, the board ScanFaqTest seeds a purchase for, or 0.
     */
    static ScanQuestion question(String id, int board) {
        ScanQuestion q = new ScanQuestion();
        q.setOption(id);
        q.setName("下列各项中，属于会计基本职能的是（ ）。");
        q.setCorrectCount(board);
        return q;
    }

    /**
     * Every point built here has level 4; the id and board strings decide which analysis and books
     * the screen fetches, for example 302 and 304 give different content.
     */
    static ScanPoint point(String id, String board, String name) {
        ScanPoint p = new ScanPoint();
        p.setPointId(id);
        p.setBoardId(board);
        p.setPointName(name);
        p.setPointLevel(4);
        return p;
    }

    @Test
    public void questionDetailShowsAnalysisAndTheCoursesOfItsPoints() throws Exception {
        Intent intent = withScan(new Intent(RuntimeEnvironment.getApplication(), ScanQuestionDetailActivity.class),
                question("5001", 31), null);
        ScanQuestionDetailActivity detail = Robolectric.buildActivity(ScanQuestionDetailActivity.class, intent).setup().get();
        TextView answered = (TextView) detail.findViewById(R.id.respond_count_txt);
        // The respond count 1520 is the value waited for; once it shows, the correct rate 68%, the
        // most-missed option B and the single option row are already set.
        Wait.until(() -> "1520".equals(answered.getText().toString()));
        assertEquals("68%", ((TextView) detail.findViewById(R.id.percent_correct_txt)).getText().toString());
        assertEquals("B", ((TextView) detail.findViewById(R.id.easywrong_option_txt)).getText().toString());
        assertEquals(1, ((ListView) detail.findViewById(R.id.scan_option_listView)).getAdapter().getCount());

        // courseBtn switches to the course tab, which loads its list separately, so the count text
        // is awaited before the list is read.
        detail.findViewById(R.id.courseBtn).performClick();
        TextView count = (TextView) detail.findViewById(R.id.scan_course_count_txt);
        Wait.until(() -> count.getText().toString().equals("共找到2个相关的知识点课程"));
        ListView courses = (ListView) detail.findViewById(R.id.scan_course_listView);
        assertEquals(2, courses.getAdapter().getCount());
    }

    @Test
    public void questionWithoutScanResultStillListsTheCoursesOfItsPoints() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanQuestionDetailActivity.class)
                .putExtra("scanQuestion", question("5001", 31));
        ScanQuestionDetailActivity detail = Robolectric.buildActivity(ScanQuestionDetailActivity.class, intent).setup().get();
        TextView answered = (TextView) detail.findViewById(R.id.respond_count_txt);
        Wait.until(() -> "1520".equals(answered.getText().toString()));

        detail.findViewById(R.id.courseBtn).performClick();
        TextView count = (TextView) detail.findViewById(R.id.scan_course_count_txt);
        Wait.until(() -> count.getText().toString().equals("共找到2个相关的知识点课程"));
    }

    @Test
    public void pointDetailShowsAnalysisAndRecommendedBooks() throws Exception {
        Intent intent = withScan(new Intent(RuntimeEnvironment.getApplication(), ScanPointDetailActivity.class),
                null, point("302", "31", "流动资产的范围"));
        ScanPointDetailActivity detail = Robolectric.buildActivity(ScanPointDetailActivity.class, intent).setup().get();
        TextView content = (TextView) detail.findViewById(R.id.scan_point_content_txt);
        Wait.until(() -> content.getText().toString().startsWith("流动资产是预计"));
        assertEquals("流动资产的范围", ((TextView) detail.findViewById(R.id.scan_point_name_txt)).getText().toString());
        // The point screen keeps the third tab hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.three_tab).getVisibility());

        // the "e-book" tab: the point's recommended books, a row opens the book's details
        detail.findViewById(R.id.faqBtn).performClick();
        ListView books = (ListView) detail.findViewById(R.id.scan_recomm_lv_book);
        // The wait needs more than one row because the assertions read row 1, which holds the
        // first book here.
        Wait.until(() -> books.getAdapter() != null && books.getAdapter().getCount() > 1);
        TextView name = (TextView) books.getAdapter().getView(1, null, books).findViewById(R.id.scan_rec_tv_bookName);
        assertEquals("初级会计实务辅导", name.getText().toString());
        // Clicking position 1 opens BookDetailsActivity with the book as a Serializable extra,
        // here with id 2001.
        books.performItemClick(null, 1, 1);
        Intent open = nextStarted();
        assertEquals(BookDetailsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("2001", ((Book) open.getSerializableExtra("book")).getBookId());
    }

    @Test
    public void recommendedBooksComeInPagesOfTen() throws Exception {
        Intent intent = withScan(new Intent(RuntimeEnvironment.getApplication(), ScanPointDetailActivity.class),
                null, point("304", "31", "会计要素的确认"));
        ScanPointDetailActivity detail = Robolectric.buildActivity(ScanPointDetailActivity.class, intent).setup().get();
        detail.findViewById(R.id.faqBtn).performClick();
        ListView list = (ListView) detail.findViewById(R.id.scan_recomm_lv_book);
        Wait.until(() -> list.getAdapter() != null && books(list) == 10);
        // the "more" footer appends the rest
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        Wait.until(() -> books(list) == 12);
    }

    /**
     * Counts books only: the list's adapter is a HeaderViewListAdapter, whose own count includes
     * the footer view, while the wrapped adapter counts the book rows alone.
     */
    private static int books(ListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    @Test
    public void courseCentreOpensTheConfiguredPage() throws Exception {
        String url = ConfigManager.getInstance().getProperties().getProperty("SELECT_COURSE_INDEX");
        Intent intent = new Intent().putExtra("url", url).putExtra("title", "选课中心");
        ScanBuyCourseActivity centre = Robolectric.buildActivity(ScanBuyCourseActivity.class, intent).setup().get();
        assertEquals("选课中心", ((TextView) centre.findViewById(R.id.head_title)).getText().toString());
        WebView page = (WebView) centre.findViewById(R.id.buy_course_webView);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        // The configured address is on the local host, so the fetch below reaches a server on this
        // machine.
        assertTrue(url.startsWith("http://127.0.0.1:"));
        // the page lists the courses on offer
        try (InputStream in = new URL(shadowOf(page).getLastLoadedUrl()).openStream()) {
            // With the \A delimiter, next() returns the whole stream as one token.
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("会计的基本职能精讲"));
        }
    }
}
