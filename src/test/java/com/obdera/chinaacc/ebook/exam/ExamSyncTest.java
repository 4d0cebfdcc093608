/*
 * Checks the paths that send stored data to the StandIn server later: a submission saved through
 * ExamSubmitDao and resent by SubmitExamTask, member questions marked deleted or changed and sent
 * by CommitService, a loader run while the server is down, and the saved time of a chapter-wide
 * sync. Each test starts the server, logs in and empties the practice tables. The server's
 * recorded papers, error answers and member questions are read back as strings and polled, since
 * the sending finishes only after the call that starts it has returned.
 */
package com.obdera.chinaacc.ebook.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.exam.data.ExamDao;
import com.obdera.chinaacc.ebook.exam.model.progress.ExamPaper;
import com.obdera.chinaacc.ebook.exam.model.progress.QuestionRecord;
import com.obdera.chinaacc.ebook.exam.net.MemberQuesLoader;
import com.obdera.chinaacc.ebook.exam.net.SubmitExamTask;
import com.obdera.chinaacc.ebook.exam.service.CommitService;
import com.obdera.chinaacc.ebook.exam.service.ExamSubmitDao;
import com.obdera.chinaacc.ebook.testing.Member;
import com.obdera.chinaacc.ebook.testing.StandIn;
import com.obdera.chinaacc.ebook.testing.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.server.StandInServer;

/** What was not sent yet goes later: stored submissions (as the start screen resends them) and the member's changed questions. */
@RunWith(RobolectricTestRunner.class)
public class ExamSyncTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Member.login();
        Exams.clear();
    }

    @After
    public void tearDown() {
        StandIn.stop();
    }

    /** A submission stored while offline is found again by the member's id and sent with its answers, then dropped. */
    @Test
    public void storedSubmissionIsResent() throws Exception {
        ExamSubmitDao dao = new ExamSubmitDao();
        // stored the way the exercise screen stores a submission
        ExamPaper paper = new ExamPaper();
        paper.setPaperName(Member.UID);
        paper.setPaperTime("0");
        paper.setPaperStatus("2026-12-10 10:00:00");
        paper.setPaperType("42");
        paper.setPaperCode("2001");
        // saveSubmitHistory returns the row's id, which the answer row below stores as its uid, in
        // string form.
        int historyId = dao.saveSubmitHistory(paper);
        QuestionRecord answer = new QuestionRecord();
        answer.setUid(historyId + "");
        answer.setQuestionId(Member.UID);
        answer.setChapterId("C");
        answer.setEbookId("12");
        answer.setQuesType("2026-12-10 10:00:00");
        answer.setCreateTime("1");
        answer.setUpdateTime("101");
        answer.setStatus("5001");
        answer.setSectionId("0");
        dao.saveUserAnswers(new ArrayList<QuestionRecord>(Collections.singletonList(answer)));

        // Looked up by the member's id, which this paper carries as its name.
        ArrayList<ExamPaper> stored = dao.loadSubmitHistory(Member.UID);
        assertEquals(1, stored.size());
        // start() returns before the server has the paper, hence the wait.
        new SubmitExamTask(RuntimeEnvironment.getApplication(), stored).start();
        Wait.until(() -> StandInServer.exam().papersOf(Member.UID).size() == 1);
        String sent = StandInServer.exam().papersOf(Member.UID).get(0);
        // The sent JSON must carry the answer's question, answer, section and book.
        assertTrue(sent, sent.contains("\"questionID\":\"5001\"") && sent.contains("\"userAnswer\":\"C\"")
                && sent.contains("\"sectionID\":\"101\"") && sent.contains("\"ebookID\":\"2001\""));
        // The server's error record for question 5001 is compared by its list text, so order and
        // repeats count.
        assertEquals("[B, C, C]", StandInServer.exam().errorAnswersOf(Member.UID, "5001").toString());
        // After the send, the stored submission is removed, so a later resend finds nothing.
        Wait.until(() -> new ExamSubmitDao().loadSubmitHistory(Member.UID).isEmpty());
    }

    /** The service deletes online what was deleted here and uploads what changed here. */
    @Test
    public void commitServiceSendsDeletesAndChanges() throws Exception {
        // The loader works on the book stored in this preference, which clear() reset.
        AppPreferences.getInstance().setExamEbookId("2001");
        // Fills the local member-question tables from the server; the changes below act on those
        // rows, and the next test's first assertion relies on the same fill.
        new MemberQuesLoader(RuntimeEnvironment.getApplication()).loadData();
        ExamDao dao = new ExamDao();
        // updateUserQuestion takes a list of maps, one column name and value per map; here 5004 is
        // marked deleted.
        dao.updateUserQuestion("QZ_MEMBER_MIS_QUES", Member.UID, "5004", values("isDelete", "1"));
        // Two columns for 5001, isUpload set to 0 and a new user answer, built as two one-entry
        // lists joined into one.
        List<Map<String, String>> changed = values("isUpload", "0");
        changed.addAll(values("user_answer", "估计"));
        dao.updateUserQuestion("QZ_MEMBER_MIS_QUES", Member.UID, "5001", changed);

        // handleIntent runs the service's work on the test thread; the server side is still
        // polled.
        Robolectric.buildIntentService(CommitService.class, new Intent()).create().handleIntent();
        // The server's whole member-question list is compared as text, order included: 5001
        // carries the new answer and 5004 is absent.
        Wait.until(() -> StandInServer.exam().memberQuestionsOf(Member.UID).toString()
                .equals("[5001:1:0:估计, 5009:1:0:B, 5002:2:0:, 5005:1:1:A, 5003:1:0:A]"));
        // Once the delete has been sent, the local row of 5004 must be gone as well.
        Wait.until(() -> !dao.hasUserQuestion(Member.UID, "5004", "QZ_MEMBER_MIS_QUES"));
    }

    /** A sync that can't reach the server keeps the member's questions the last sync stored. */
    @Test
    public void failedSyncKeepsStoredQuestions() throws Exception {
        AppPreferences.getInstance().setExamEbookId("2001");
        new MemberQuesLoader(RuntimeEnvironment.getApplication()).loadData();
        ExamDao dao = new ExamDao();
        assertTrue(dao.hasUserQuestion(Member.UID, "5001", "QZ_MEMBER_MIS_QUES"));
        // With the server stopped, the second load can't reach it; the row stored by the first
        // load must still be there.
        StandIn.stop();
        new MemberQuesLoader(RuntimeEnvironment.getApplication()).loadData();
        assertTrue(dao.hasUserQuestion(Member.UID, "5001", "QZ_MEMBER_MIS_QUES"));
    }

    /** The time of a whole chapter's sync (no section) is found again, so the next sync asks only for what changed. */
    @Test
    public void chapterSyncTimeIsFoundAgain() {
        ExamDao dao = new ExamDao();
        // Saved for chapter 1 with no section id; reading back with the same arguments must find
        // it.
        dao.saveUpdateTime("1", "", "2026-12-10 10:00:00");
        assertNotNull(dao.getUpdateTime("1", ""));
    }

    /**
     * Builds one map holding the column name under "key" and its value under "value", wrapped in a
     * mutable list so callers can add more maps.
     */
    private static List<Map<String, String>> values(String key, String value) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("key", key);
        map.put("value", value);
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        list.add(map);
        return list;
    }
}
