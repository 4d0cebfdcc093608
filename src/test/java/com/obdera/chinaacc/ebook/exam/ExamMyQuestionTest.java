/*
 * Opens single questions of the member straight into ExamExerciseAct, with the extras the question
 * list would pass, after loading their questions for book 2001. With 5001 it checks the stored
 * answer against the right one, hides the solution, reads the error record from the server and
 * moves the question to the recycle bin. With 5005 it restores a question from the bin. With 5004
 * it deletes a question, which only queues CommitService. The test runs that service by hand and
 * then waits until both the server and the local table have lost the question.
 */
package com.obdera.chinaacc.ebook.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.exam.data.ExamDao;
import com.obdera.chinaacc.ebook.exam.net.MemberQuesLoader;
import com.obdera.chinaacc.ebook.exam.net.QuesListLoader;
import com.obdera.chinaacc.ebook.exam.ui.ExamExerciseAct;
import com.obdera.chinaacc.ebook.exam.ui.QuestionErrorRecordActivity;
import com.obdera.chinaacc.ebook.testing.Member;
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

import java.util.List;

import standin.server.StandInServer;

/** One of the member's questions looked at: its answer and solution, its error record, recycle, restore, delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExamMyQuestionTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Member.login();
        Exams.clear();
        AppPreferences.getInstance().setExamEbookId("2001");
        new MemberQuesLoader(RuntimeEnvironment.getApplication()).loadData();
    }

    @After
    public void tearDown() {
        StandIn.stop();
    }

    @Test
    public void showsErrorRecordRecyclesRestoresDeletes() throws Exception {
        final ExamExerciseAct act = open("5001", 14, ExamExerciseAct.ExamShowType.SHOW_MEMBER_QUES);
        // the member's stored answer and the solution
        List<String> shown = Views.texts(ExamPracticeTest.page(act));
        // Both the member's stored answer and the right answer are shown as soon as the page
        // opens.
        assertTrue(shown.toString(), shown.contains("您的答案：B") && shown.contains("正确答案：A"));
        Exams.withText(act.findViewById(R.id.do_question_bar), "解析").performClick();
        // After the tap, the right answer's text is no longer among the page's texts.
        assertTrue(!Views.texts(ExamPracticeTest.page(act)).contains("正确答案：A"));

        // the error record: the wrong answers the server knows, newest first
        Exams.withText(act.findViewById(R.id.do_question_bar), "出错记录").performClick();
        Intent errors = shadowOf(act).getNextStartedActivity();
        assertEquals(QuestionErrorRecordActivity.class.getName(), errors.getComponent().getClassName());
        // The error record activity is built from the intent the act started; its list must then
        // load two rows from the server.
        final QuestionErrorRecordActivity record = Robolectric.buildActivity(QuestionErrorRecordActivity.class, errors).setup().get();
        final ListView list = (ListView) record.findViewById(R.id.lv_error_list);
        Wait.until(() -> Exams.rows(list) == 2);
        // The first row must name option C as the wrong choice.
        assertTrue(Views.texts(Exams.row(list, 0)).contains("错误选项 C"));

        // into the recycle bin
        Exams.withText(act.findViewById(R.id.do_question_bar), "删除").performClick();
        Exams.settle();
        DialogFragment choose = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag("removeDialogFrag");
        // exam_recycle moves the question to the bin; exam_kill, used below, deletes it.
        choose.getDialog().findViewById(R.id.exam_recycle).performClick();
        // The act finishes once the move is done, so the server entry is checked only after that.
        Wait.until(act::isFinishing);
        assertTrue(StandInServer.exam().memberQuestionsOf(Member.UID).contains("5001:1:1:B"));

        // restored from the recycle bin
        final ExamExerciseAct bin = open("5005", 15, ExamExerciseAct.ExamShowType.SHOW_RECYCLE_QUES);
        Exams.withText(bin.findViewById(R.id.do_question_bar), "还原").performClick();
        Exams.settle();
        DialogFragment ask = (DialogFragment) bin.getSupportFragmentManager().findFragmentByTag("exitExamDialog");
        Exams.withText(ask.getDialog().getWindow().getDecorView(), "确定").performClick();
        Wait.until(bin::isFinishing);
        assertTrue(StandInServer.exam().memberQuestionsOf(Member.UID).contains("5005:1:0:A"));

        // deleted: marked here, deleted on the server by the upload service
        final ExamExerciseAct gone = open("5004", 14, ExamExerciseAct.ExamShowType.SHOW_MEMBER_QUES);
        Exams.withText(gone.findViewById(R.id.do_question_bar), "删除").performClick();
        Exams.settle();
        choose = (DialogFragment) gone.getSupportFragmentManager().findFragmentByTag("removeDialogFrag");
        choose.getDialog().findViewById(R.id.exam_kill).performClick();
        // Unlike the move to the bin, the act is already finishing at once, with no wait; the
        // delete itself is queued as a service intent.
        assertTrue(gone.isFinishing());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.obdera.chinaacc.ebook.exam.service.CommitService", service.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the service is built from the
        // queued intent and handleIntent runs its work in the test.
        Robolectric.buildIntentService(com.obdera.chinaacc.ebook.exam.service.CommitService.class, service).create().handleIntent();
        Wait.until(() -> !StandInServer.exam().memberQuestionsOf(Member.UID).toString().contains("5004:"));
        // The local row must go too, checked through a new ExamDao.
        Wait.until(() -> !new ExamDao().hasUserQuestion(Member.UID, "5004", "QZ_MEMBER_MIS_QUES"));
    }

    /** Opens a question of the member as the question list does. */
    private static ExamExerciseAct open(String questionId, int sourceType, ExamExerciseAct.ExamShowType showType) throws Exception {
        // loadType QUESTION_ID with loadID set to the question id loads just that question;
        // ebookID is always 2001 in this test.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExamExerciseAct.class)
                .putExtra("source_type", sourceType).putExtra("questionID", questionId).putExtra("ebookID", "2001")
                .putExtra("loadType", QuesListLoader.QueryType.QUESTION_ID).putExtra("loadID", questionId)
                .putExtra("showType", showType);
        final ExamExerciseAct act = Robolectric.buildActivity(ExamExerciseAct.class, intent).setup().get();
        // Returns only after the first page exists, so callers can read its texts at once.
        Wait.until(() -> ExamPracticeTest.page(act) != null);
        return act;
    }
}
