package com.obdera.chinaacc.ebook.faq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;
import android.widget.ListView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.exam.ui.ExamExerciseAct;
import com.obdera.chinaacc.ebook.faq.prefs.FaqPrefs;
import com.obdera.chinaacc.ebook.faq.ui.FaqDetailActivity;
import com.obdera.chinaacc.ebook.faq.ui.OneBookFaqsAct;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.Serializable;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaqDetailTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StandIn.start();
        Member.login();
        Faqs.clear(app);
    }

    @After
    public void tearDown() {
        StandIn.stop();
    }

    /**
     * The main screen fetches the unread-answer counts for the badges; opening an answered question
     * shows its answer and lowers the counts once; back on the list the read answer is reported.
     */
    @Test
    public void openingAnAnswerShowsItAndCountsItReadOnce() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Wait.until(() -> "3".equals(FaqPrefs.getString(app, "faq_all_answer_count")));
        assertEquals("2", FaqPrefs.getString(app, "2001"));

        Intent one = new Intent(app, OneBookFaqsAct.class).putExtra("bookId", "2001");
        ActivityController<OneBookFaqsAct> listController = Robolectric.buildActivity(OneBookFaqsAct.class, one).setup();
        final OneBookFaqsAct list = listController.get();
        Wait.until(() -> Faqs.rows(list).size() == 9);

        FaqDetailActivity detail = openFirst(list);
        assertEquals("反映职能和核算职能是一回事吗？", Views.text(detail.findViewById(R.id.faq_detail_content)));
        assertEquals("李老师", Views.text(detail.findViewById(R.id.faq_detail_answer_teacher_name)));
        assertTrue(Views.text(detail.findViewById(R.id.faq_detail_answer_content)).contains("反映职能也称为核算职能"));
        assertEquals("1", FaqPrefs.getString(app, "2001"));
        assertEquals("2", FaqPrefs.getString(app, "faq_all_answer_count"));
        Screens.save(detail, "faq-detail");

        // the quoted anchor leads to the exam question it was asked about
        detail.findViewById(R.id.faq_detail_quote_ll).performClick();
        Intent exercise = shadowOf(detail).getNextStartedActivity();
        assertEquals(ExamExerciseAct.class.getName(), exercise.getComponent().getClassName());
        assertEquals("5001", exercise.getStringExtra("questionID"));
        assertEquals("2001", exercise.getStringExtra("ebookID"));

        // reopening the same answer does not count it again
        openFirst(list);
        assertEquals("1", FaqPrefs.getString(app, "2001"));
        assertEquals("2", FaqPrefs.getString(app, "faq_all_answer_count"));

        // back on the list the read answer is reported; the server then counts one unread answer less
        listController.pause().resume();
        Wait.until(() -> StandInServer.faq().isRead("30012"));
        FaqPrefs.clearAll(app);
        Robolectric.buildActivity(MainActivity.class).setup();
        Wait.until(() -> "2".equals(FaqPrefs.getString(app, "faq_all_answer_count")));
    }

    /**
     * Clicks the first row and starts the detail screen with the intent the list sent. A phone
     * parcels the extras when the list starts the screen, before the list marks its row read in
     * memory; the copy taken before the click stands for that.
     */
    private static FaqDetailActivity openFirst(OneBookFaqsAct list) {
        Parcel parcel = Parcel.obtain();
        parcel.writeSerializable(Faqs.rows(list).get(0));
        parcel.setDataPosition(0);
        Serializable delivered = parcel.readSerializable();
        parcel.recycle();
        ListView view = (ListView) list.findViewById(R.id.faq_list);
        view.performItemClick(view.getChildAt(1), 1, 1);
        Intent sent = shadowOf(list).getNextStartedActivity();
        assertEquals(FaqDetailActivity.class.getName(), sent.getComponent().getClassName());
        return Robolectric.buildActivity(FaqDetailActivity.class, sent.putExtra("faq", delivered)).setup().get();
    }
}
