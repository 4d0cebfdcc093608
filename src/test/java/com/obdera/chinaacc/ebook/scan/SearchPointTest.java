/*
 * Tests the knowledge-point search: the length checks on the typed name, the result screen and its
 * paging, the recommended points shown when nothing matches, and voice search. setUp turns
 * setFbxFirst off before it builds SearchPointActivity, so the first-visit guide is absent except
 * in the voice test, which turns the flag back on and builds the screen again. Each result screen
 * is built from the intent the search screen starts, whose searchPointResult extra holds the
 * ScanResult found.
 */
package com.obdera.chinaacc.ebook.scan;

import static com.obdera.chinaacc.ebook.scan.ScanTesting.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.iflytek.cloud.SpeechRecognizer;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.exam.view.GrayRelativeLayout;
import com.obdera.chinaacc.ebook.scan.model.ScanResult;
import com.obdera.chinaacc.ebook.scan.ui.SearchPointActivity;
import com.obdera.chinaacc.ebook.scan.ui.SearchPointResultActivity;
import com.obdera.chinaacc.ebook.testing.Member;
import com.obdera.chinaacc.ebook.testing.StandIn;
import com.obdera.chinaacc.ebook.testing.Wait;
import com.obdera.chinaacc.ebook.view.xlist.XListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchPointTest {

    /**
     * Built fresh in setUp for each test; the voice test replaces it with a new screen.
     */
    private SearchPointActivity search;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Member.login();
        AppPreferences.getInstance().setFbxFirst(false);
        search = Robolectric.buildActivity(SearchPointActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        StandIn.stop();
    }

    private void typeAndSearch(String name) {
        ((EditText) search.findViewById(R.id.search_point_name)).setText(name);
        search.findViewById(R.id.search_point_btn).performClick();
    }

    /** Types the name, taps search and returns the result screen it opened. */
    private SearchPointResultActivity searchFor(String name) throws InterruptedException {
        typeAndSearch(name);
        // A one-element array lets the lambda keep the intent it polled, since a lambda cannot
        // assign a local variable. Each poll takes one intent off the queue.
        Intent[] started = new Intent[1];
        Wait.until(() -> (started[0] = nextStarted()) != null);
        assertEquals(SearchPointResultActivity.class.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(SearchPointResultActivity.class, started[0]).setup().get();
    }

    @Test
    public void typedNameMustHaveTwoToTwentyCharacters() throws Exception {
        // A 1-character name gets the too-short toast and a 21-character name the too-long one;
        // neither starts a screen, while the 4-character name below does search.
        typeAndSearch("会");
        assertEquals("您搜素的知识点名称过短", ShadowToast.getTextOfLatestToast());
        typeAndSearch("会计会计会计会计会计会计会计会计会计会计会");
        assertEquals("您搜素的知识点名称过长", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        assertEquals("流动资产的范围", ((ScanResult) searchFor("流动资产").getIntent()
                .getSerializableExtra("searchPointResult")).getPoints().get(0).getPointName());
    }

    @Test
    public void typedSearchListsPointsAndLoadsMore() throws Exception {
        // Searching for 会计 gives 5 points first. firstPage keeps the list's own count, which
        // includes the footer row.
        SearchPointResultActivity result = searchFor("会计");
        XListView list = (XListView) result.findViewById(R.id.search_point_result_listView);
        int firstPage = list.getAdapter().getCount();
        ScanResult data = (ScanResult) result.getIntent().getSerializableExtra("searchPointResult");
        assertEquals(5, data.getPoints().size());
        assertEquals("会计的基本职能", data.getPoints().get(0).getPointName());

        // the "more" footer loads rows 6 to 10: the remaining two points
        list.getAdapter().getView(firstPage - 1, null, list).performClick();
        // The footer adds exactly two rows, so the count grows from firstPage by 2.
        Wait.until(() -> list.getAdapter().getCount() == firstPage + 2);
    }

    @Test
    public void nothingFoundShowsRecommendedPoints() throws Exception {
        // A name with no match shows 4 recommended points in a separate list.
        SearchPointResultActivity result = searchFor("不存在的考点");
        ListView recommended = (ListView) result.findViewById(R.id.search_point_noResult_listView);
        assertEquals(4, recommended.getAdapter().getCount());
    }

    @Test
    public void voiceSearchReportsSilenceAndTypesWhatWasHeard() throws Exception {
        // the first visit shows the voice guide over the screen; a tap puts it away for good
        AppPreferences.getInstance().setFbxFirst(true);
        search = Robolectric.buildActivity(SearchPointActivity.class).setup().get();
        // The guide is added as the last child of root_view's parent, so it lies over the whole
        // screen.
        ViewGroup frame = (ViewGroup) search.findViewById(R.id.root_view).getParent();
        View guide = frame.getChildAt(frame.getChildCount() - 1);
        assertTrue(guide instanceof GrayRelativeLayout);
        guide.performClick();
        assertFalse(AppPreferences.getInstance().isFbxFirst());
        // After the tap the flag is cleared and the guide is no longer a child of that frame.
        assertFalse(guide.getParent() == frame);

        search.findViewById(R.id.search_point_voice).performClick();
        Wait.until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog voice = ShadowDialog.getLatestDialog();
        // With nothing heard, the voice dialog's title is 没有听清哦.
        assertEquals("没有听清哦", ((TextView) voice.findViewById(R.id.voice_search_title)).getText().toString());

        // After setHeardText with 流动资产。, a tap on the error image tries again. The search field
        // then holds the text without the trailing full stop, and the dialog is closed.
        SpeechRecognizer.setHeardText("流动资产。");
        voice.findViewById(R.id.voice_search_img_error).performClick();
        EditText input = (EditText) search.findViewById(R.id.search_point_name);
        Wait.until(() -> input.getText().toString().equals("流动资产"));
        assertFalse(voice.isShowing());
        assertTrue(search.findViewById(R.id.search_point_btn).isShown());
    }
}
