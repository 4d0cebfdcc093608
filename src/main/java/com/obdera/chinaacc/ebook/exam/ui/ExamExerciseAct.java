/*
 * Loads a list of exam questions through a LoaderManager loader and shows one question per page in
 * a filterable ViewPager, with a top bar for timing, commit and menus and a second bar for the
 * current question's title, collect and ask actions. Intent extras decide the mode: readIntentData
 * sets the source flags, initViews picks the do or show bar, and bindListeners starts the loader,
 * whose onLoadFinished fills the adapter, starts the clock and applies the first filter. While
 * questions are answered, answerCallback writes userAnswers and the per-question time maps.
 * Committing saves the open answer, switches to show mode, opens the answer card, and for a
 * logged-in buyer stores the paper locally and uploads it. The isLoading flag, set when the loader
 * is created and cleared when filtering ends, blocks dialogs, commit and menus until the list is
 * ready.
 */
package com.obdera.chinaacc.ebook.exam.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.Filter;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;
import com.obdera.chinaacc.ebook.app.ui.ModelApplication;
import com.obdera.chinaacc.ebook.app.ui.ReadBuyActivity;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.app.util.ScreenUtil;
import com.obdera.chinaacc.ebook.exam.adapter.ExamFragmentAdapter;
import com.obdera.chinaacc.ebook.exam.calc.QuestionUtils;
import com.obdera.chinaacc.ebook.exam.model.MemberQuesBean;
import com.obdera.chinaacc.ebook.exam.model.progress.ExamPaper;
import com.obdera.chinaacc.ebook.exam.model.progress.QuestionGroup;
import com.obdera.chinaacc.ebook.exam.model.progress.QuestionRecord;
import com.obdera.chinaacc.ebook.exam.model.progress.QuestionStats;
import com.obdera.chinaacc.ebook.exam.net.QuesListLoader;
import com.obdera.chinaacc.ebook.exam.net.QuesListLoader.QueryType;
import com.obdera.chinaacc.ebook.exam.net.QuesSyncTask;
import com.obdera.chinaacc.ebook.exam.net.SubmitExamTask;
import com.obdera.chinaacc.ebook.exam.service.CommitService;
import com.obdera.chinaacc.ebook.exam.service.ExamSubmitDao;
import com.obdera.chinaacc.ebook.exam.ui.answercard.AnswerCardFragment;
import com.obdera.chinaacc.ebook.exam.ui.answercard.ConfirmDialogFragment;
import com.obdera.chinaacc.ebook.exam.ui.answercard.MoreMenuPopup;
import com.obdera.chinaacc.ebook.exam.ui.answercard.QuestionFragment;
import com.obdera.chinaacc.ebook.exam.ui.dialog.DeleteQuestionDialog;
import com.obdera.chinaacc.ebook.exam.ui.view.CurrentQuestionBar;
import com.obdera.chinaacc.ebook.exam.ui.view.DoQuestionBar;
import com.obdera.chinaacc.ebook.exam.view.CalculatorDialogFragment;
import com.obdera.chinaacc.ebook.exam.view.FilterableViewPager;
import com.obdera.chinaacc.ebook.faq.entity.Faq;
import com.obdera.chinaacc.ebook.scan.ui.CommonFaqAskActivity;
import com.obdera.chinaacc.ebook.shelf.db.BookShelfDao;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.util.TimeUtil;
import com.skin.manager.AppInitializer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 做卷的页面的Activity
 */
public class ExamExerciseAct extends AppBaseActivity implements LoaderManager.LoaderCallbacks<List<MemberQuesBean>> {
    private DoQuestionBar doQuestionBar;                // 做题页导航栏
    private CurrentQuestionBar currentQuestionBar;       // 做题页当前题目导航栏
    private FilterableViewPager questionViewPager;      // 题目 ViewPager
    private String examMode;                            // 做题模式: 「做题模式」 或者是 「查看答案模式」
    private boolean isSubmitMode = false;               // True表示已经交卷
    private ArrayList<MemberQuesBean> questionList; // 试题列表
    private HashMap<String, String> userAnswers = new HashMap<>();  // 用户答案 key:QuestionId, value:用户答案
    private HashMap<String, Integer> spendTimeMap = new HashMap<>(); // 每道题用时 key:QuestionId
    private HashMap<String, Integer> startTimeMap = new HashMap<>(); // 记录题开始时间 key：QuestionId ,Value:题开始时间
    private ExamFragmentAdapter questionAdapter;              // 题目适配器
    private HashMap<String, Integer> indexMap;              // 题目序号集合

    private boolean isNightMode = false;                // 是否支持夜间模式

    /**
     * Intent extras read once in readIntentData; the same bundle is the loader's argument bundle,
     * gains the id keys added by addLoadTypeParams, and supplies the initial "filter" value when
     * loading ends.
     */
    private Bundle extras;
    private ModelApplication modelApp;
    private ConfirmDialogFragment exitDialog;
    private MoreMenuPopup textSizePopup;           // 用户字体大小设置
    /**
     * True when source_type is 14; together with isSourceType15 it can switch the page to show
     * mode, sets the loader's mis flag, and makes promptPurchase show the burn message instead of
     * the buy page.
     */
    private boolean isSourceType14 = false;
    private boolean isSourceType15 = false;

    private boolean isDialogShowing;          //弹窗是否正在显示

    /**
     * Read from the "showType" extra; DO_MEMBER_QUES keeps sources 14 and 15 in do mode,
     * SHOW_RECYCLE_QUES selects the recycle bar, and the value is handed on to
     * DeleteQuestionDialog.
     */
    private ExamShowType showType;

    private boolean isShowMode;                       //是否是「查看答案模式」
    private int sourceType;                             // 入口
    private String filterKeyword;                       //用户筛选类型

    /**
     * 做题类型的记录
     */
    public enum ExamShowType {
        /**
         * This class compares only DO_MEMBER_QUES and SHOW_RECYCLE_QUES; every value is passed
         * unchanged to DeleteQuestionDialog.
         */
        QUESTION,
        DO_MEMBER_QUES,
        SHOW_RECYCLE_QUES,
        SHOW_MEMBER_QUES,
        ShowType
    }

    @Override
    protected void readIntentData() {
        super.readIntentData();
        extras = getIntent().getExtras();
        // This local sourceType is separate from the sourceType field, which onCreateLoader fills
        // from the loader arguments.
        int sourceType = extras.getInt("source_type");
        isSourceType14 = 14 == sourceType;
        isSourceType15 = 15 == sourceType;
        showType = (ExamShowType) extras.getSerializable("showType");
        // Every page starts in do mode; initViews may change it to show mode, and commitExam
        // changes it after submission.
        examMode = "do_question_mode";
    }

    @Override
    protected void initViews() {
        super.initViews();
        doQuestionBar = (DoQuestionBar) findViewById(R.id.do_question_bar);
        currentQuestionBar = (CurrentQuestionBar) findViewById(R.id.current_ques_bar);
        questionViewPager = (FilterableViewPager) findViewById(R.id.question_viewpager);

        // Relies on readIntentData having set the source flags and showType. Example: source_type
        // 14 with SHOW_MEMBER_QUES gives show mode with the member bar and no collect button,
        // while source_type 14 with DO_MEMBER_QUES falls to the do bar like any other source.
        if ((isSourceType14 || isSourceType15) && ExamShowType.DO_MEMBER_QUES != showType) {
            isShowMode = true;
            examMode = "show_question_mode";
            if (ExamShowType.SHOW_RECYCLE_QUES == showType) {
                doQuestionBar.showRecycleBar();
            } else {
                doQuestionBar.showMemberBar();
            }
            currentQuestionBar.hideCollectButton();
        } else {
            doQuestionBar.showDoBar();
            if (examMode.equals("do_question_mode")) {
                doQuestionBar.setDoQuestionMode(true);
            } else {
                doQuestionBar.setDoQuestionMode(false);
            }
        }
    }

    /**
     * Wires both bar callbacks before starting the loader, so bar events that arrive once
     * questions are shown have receivers.
     */
    protected void bindListeners() {
        doQuestionBar.setDoQuestionBarCallback(doQuestionBarCallback);
        currentQuestionBar.setCurrentQuestionBarCallback(currentQuestionBarCallback);
        startLoader();
    }

    @Override
    public void dismissLoadingDialog() {
        super.dismissLoadingDialog();
    }

    /**
     * Reports whether this activity registered with AppInitializer in onCreate, which happens only
     * outside show mode.
     */
    public boolean isNightModeEnabled() {
        return isNightMode;
    }

    /**
     * 进入初始化数据
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The loading dialog stays up until filterQuestions dismisses it after the first load.
        super.onCreate(savedInstanceState);
        showLoadingDialog("加载中...", false);
        // isShowMode is the flag initViews sets for sources 14 and 15; only when it is false is
        // the activity registered with AppInitializer and isNightMode set, which the confirm
        // dialogs later read as "is_support_night_mode".
        if (!isShowMode) { // 只有做题页面才可以切换夜间模式
            AppInitializer.getInstance().register(this);
            isNightMode = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters in every case, including a show-mode page that was never registered.
        AppInitializer.getInstance().unregister(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void afterInit() {
        super.afterInit();
    }

    @Override
    protected void initLayout() {
        super.initLayout();
        setContentView(R.layout.activity_do_question);
        // The application object is cast to ModelApplication, so this activity needs that
        // application class.
        modelApp = (ModelApplication) getApplication();
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        // Loading starts here through bindListeners, after the base class has run its own listener
        // setup.
        bindListeners();
    }

    /**
     * 初始化试题数据(子线程)
     */
    private void startLoader() {
        // addLoadTypeParams changes extras in place and returns the same bundle. Loader id 0 is
        // the only id used, and initLoader reuses an existing loader with that id rather than
        // creating a new one.
        Bundle bundleTemp = addLoadTypeParams(extras);
        getSupportLoaderManager().initLoader(0, bundleTemp, this);
    }

    /**
     * 添加查询类型
     */
    private Bundle addLoadTypeParams(Bundle bundle) {
        // Only sources 14 and 15 carry a generic "loadID"; it is copied under the key that matches
        // loadType so onCreateLoader can read it. Example: loadType CHAPTER_ID with loadID "c1"
        // adds "chapterID" = "c1". Other types add nothing, and these sources need loadType
        // present, because a switch over a null enum throws NullPointerException.
        if (isSourceType14 || isSourceType15) {
            QuesListLoader.QueryType qType = (QueryType) bundle.getSerializable("loadType");
            switch (qType) {
                case CHAPTER_ID:// loadID是chapterID
                    bundle.putString("chapterID", bundle.getString("loadID"));
                    break;
                case SECTION_ID:// loadID是sectionID
                    bundle.putString("sectionID", bundle.getString("loadID"));
                    break;
                case BOOK_ID:
                    bundle.putString("ebookID", bundle.getString("loadID"));
                    break;
                case QUESTION_ID:
                    bundle.putString("questionID", bundle.getString("loadID"));
                    break;
                default:
                    break;
            }
        }
        return bundle;
    }

    /**
     * 设置试题列表（主线程）
     */
    private void setQuestions(ArrayList<MemberQuesBean> questions) {
        // The first call builds the adapter with the current examMode and adapterCallback; later
        // calls swap in the new list, keep the current page position, and refresh the pages.
        if (questionAdapter == null) {
            questionAdapter = new ExamFragmentAdapter(getSupportFragmentManager(), questions, examMode, adapterCallback);
            questionViewPager.setAdapter(questionAdapter);
        } else {
            questionAdapter.setQuestions(questions);
            questionAdapter.setPosition(questionViewPager.getCurrentItem());
            questionAdapter.notifyDataSetChanged();
        }
        // The page listener keeps the title bar in step with swipes and setCurrentItem calls.
        questionViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                showQuestionHeader(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // onPageSelected does not fire for the page shown first, so the header for position 0 is
        // set here.
        showQuestionHeader(0);
    }

    /**
     * Positions index the adapter's filtered list, so a position must be valid after the current
     * filter; count comes from the adapter's size().
     */
    private void showQuestionHeader(int clickPosition) {
        lastClockTime = (int) doQuestionBar.getClockNowTime();
        int count = questionAdapter.size();
        MemberQuesBean questionAtPosition = questionAdapter.getFilteredQuestions().get(clickPosition);
        String questionTitle = null;
        // A question with source "0" titles itself from its own knowledge point; any other source
        // takes the parent question's. The numeral is subQuesCount + 1, so a question with
        // subQuesCount 2 is titled toChineseNumeral(3) + "、" + knowledge point.
        if (questionAtPosition.getQuestionSource().equals("0")) {
            questionTitle = QuestionUtils.toChineseNumeral(questionAtPosition.getSubQuesCount() + 1) + "、" + questionAtPosition.getKnowledgePoint();
        } else {
            questionTitle = QuestionUtils.toChineseNumeral(questionAtPosition.getSubQuesCount() + 1) + "、" + questionAtPosition.getParentQues().getKnowledgePoint();
        }
        //设置收藏标记
        if (questionAtPosition.isFav()) {
            // A favourite shows as collected only while it is neither recycled nor deleted; every
            // other case clears the mark.
            if (questionAtPosition.isRecycle() || questionAtPosition.isDelete()) {
                currentQuestionBar.setCollectStatus(false);
            } else {
                currentQuestionBar.setCollectStatus(true);
            }
        } else {
            currentQuestionBar.setCollectStatus(false);
        }
        // The position shown is 1-based: page 0 of 20 reads as 1 of 20.
        currentQuestionBar.setQuestionInfo(questionTitle, clickPosition + 1, count);
    }

    /**
     * 处理返回键
     */
    private boolean handleBackPressed() {
        // Returns true when the back key was consumed. Branch order matters: during loading
        // showExitDialog returns at once because of its own isLoading check, so false goes back
        // and the caller's default handling runs; a visible answer card handles back itself; a
        // non-empty fragment back stack is reported as handled; do mode asks before exiting; a
        // submitted exam reopens the answer card; any other state returns false.
        boolean result = false;
        if (isLoading) {
            showExitDialog();
        } else if (answerFragment != null && answerFragment.isVisible()) {
            questionPagerCallback.onBack();
            result = true;
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            result = true;
        } else if (examMode.equals("do_question_mode")) {
            showExitDialog();
            result = true;
        } else if (isSubmitMode) {//已交卷
            showAnswerSheet(true);
            result = true;
        }
        return result;
    }

    /**
     * 保存当前题目答案
     */
    private void saveCurrentAnswer() {
        // Subjective answers are read from the fragment's text here, so the card and the counts
        // include typed text that was never reported through answerCallback. Clearing an empty
        // answer keeps userAnswers.size() equal to the number of answered questions, which the
        // pause and commit dialogs depend on.
        QuestionFragment qFragment = (QuestionFragment) questionAdapter.getFragmentAt(questionViewPager.getCurrentItem());
        if (qFragment.isSubjective()) {
            // Marking the answers changed makes the next answer card rebuild its items instead of
            // reusing the cache.
            isAnswerChanged = true;
            String answer = qFragment.getAnswerText();
            qFragment.updateAnswer(answer);
            if (!StringUtil.isEmpty(answer)) {
                userAnswers.put(qFragment.getQuestionId(), answer);
            } else {
                userAnswers.remove(qFragment.getQuestionId());
            }
        }
    }

    /**
     * 判断当前书籍是否被购买
     */
    public boolean isBookBought() {
        // Queries BookShelfDao once for the log line and again for the result; both use the
        // logged-in user id and ebookId from onCreateLoader.
        Logger.log("checkCurrentBookIsBuy", new BookShelfDao(context).isBookPurchased(PageExtra.getUserId(), ebookId) + "");
        return (new BookShelfDao(context).isBookPurchased(PageExtra.getUserId(), ebookId));
    }

    /**
     * 提交试卷
     */
    private void commitExam(String commitTime) {
        // Ignored while loading. The open answer is saved before the mode switch, because
        // showAnswerSheet saves only in do mode and would skip it afterwards; the timer is paused
        // first so the spend time used by the card and the paper stays fixed.
        if (!isLoading) {
            //保存下当前题目的答案
            saveCurrentAnswer();
            doQuestionBar.pauseTimer();
            isSubmitMode = true;
            examMode = "show_question_mode";
            doQuestionBar.setDoQuestionMode(false);
            showAnswerSheet(isSubmitMode);
            // Syncing and submitting happen only for a logged-in user who bought the book. Index
            // -1 is passed to QuesSyncTask where collecting passes the current page, and an
            // exception from starting the sync is swallowed so submitAnswers still runs.
            if (PageExtra.isLoggedIn() && isBookBought()) {//书籍被购买时保存数据
                try {
                    new QuesSyncTask(isSubmitMode, getIntent().getExtras(), -1).execute(questionAdapter.getAllQuestions());
                } catch (Exception e) {
                }
                submitAnswers();
            }
        }
    }

    /**
     * Does nothing when no answer was recorded. The paper is saved first so its returned uid can
     * serve both as the paper id and as each record's uid; records are then built only for
     * questions that have options and a user answer, saved locally, and uploaded only while the
     * network is available.
     */
    private void submitAnswers() {
        if (userAnswers.size() == 0) return;
        ExamPaper userPaper = new ExamPaper();
        // The paper setters are filled as the code shows: user id as name, "0" as time, the
        // current time as status, the bar's spend time as type, and ebookId as code when present.
        userPaper.setPaperName(PageExtra.getUserId());
        userPaper.setPaperTime("0");
        userPaper.setPaperStatus(TimeUtil.now());
        userPaper.setPaperType(doQuestionBar.getSpendTime() + "");
        if (StringUtil.isNotEmpty(ebookId)) {
            userPaper.setPaperCode(ebookId);
        }
        ArrayList<MemberQuesBean> questionsList = (ArrayList<MemberQuesBean>) questionAdapter.getFilteredQuestions();
        ArrayList<QuestionRecord> answerList = new ArrayList<>();

        ExamSubmitDao dao = new ExamSubmitDao();

        int uid = dao.saveSubmitHistory(userPaper);

        userPaper.setPaperId(uid + "");
        for (MemberQuesBean question : questionsList) {
            if (question.getOptions().size() == 0) continue;
            if (StringUtil.isEmpty(question.getUserAnswer())) continue;
            QuestionRecord answer = new QuestionRecord();
            answer.setUid(uid + "");
            answer.setQuestionId(PageExtra.getUserId());
            answer.setChapterId(question.getUserAnswer());

            // A question still shown adds the clock units since it was shown; one with no
            // recorded time counts as 0.
            Integer integer = spendTimeMap.get(question.getQuestionID());
            // Example: 30 units already in spendTimeMap, shown at clock 100 and still open at
            // clock 120, gives 30 + 20 = 50; onQuestionHidden removes the start entry, so a hidden
            // question adds nothing here.
            Integer shownAt = startTimeMap.get(question.getQuestionID());
            int total = (integer == null ? 0 : integer)
                    + (shownAt == null ? 0 : (int) Math.abs(doQuestionBar.getClockNowTime() - shownAt));
            String time = String.valueOf(total);
            answer.setEbookId("" + time);

            answer.setQuesType(TimeUtil.now());
            answer.setCreateTime(question.getChapterID());
            answer.setUpdateTime(question.getSectionID());
            answer.setScore(question.getQuestionText());
            answer.setStatus(question.getQuestionID());
            // The record gets the question's full score only when the user answer string equals
            // the correct answer exactly, otherwise "0".
            if (question.getCorrectAnswer().equals(question.getUserAnswer())) {
                answer.setSectionId(question.getScore() + "");
            } else {
                answer.setSectionId("0");
            }
            answerList.add(answer);
        }
        userPaper.setQuestions(answerList);
        dao.saveUserAnswers(answerList);
        if (NetworkUtil.isNetworkAvailable(this)) {
            ArrayList<ExamPaper> userPapers = new ArrayList<>();
            userPapers.add(userPaper);
            // After a successful online hand-off, CommitService is started through
            // stopCommitService, outside show mode.
            uploadAnswers(userPapers);
            stopCommitService();
        }
    }

    /**
     * 上传试题
     */
    private void uploadAnswers(final ArrayList<ExamPaper> userPapers) {
        // Uses the application context so the task does not hold this activity; start() runs it.
        final SubmitExamTask task = new SubmitExamTask(getApplicationContext(), userPapers);
        task.start();
    }

    /**
     * 隐藏答题卡
     */
    private void hideAnswerFragment() {
        // The card is hidden, not removed, so showAnswerSheet can show the same fragment again
        // without rebuilding it.
        if (answerFragment != null && !answerFragment.isHidden()) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_right);
            ft.hide(answerFragment);
            ft.commit();
        }
    }

    /**
     * 跳转到下一道题目，已是最后一题时显示答题卡
     */
    private void goNextQuestion() {
        // Posting the page change defers it until the current answer callback has returned. At the
        // last page, for example the tenth of ten, there is no next page and the answer card opens
        // instead.
        final int next = questionViewPager.getCurrentItem() + 1;
        if (next < questionAdapter.getCount()) {
            questionViewPager.post(new Runnable() {
                @Override
                public void run() {
                    questionViewPager.setCurrentItem(next, true);
                }
            });
        } else {
            showAnswerSheet(isSubmitMode);
        }
    }


    /**
     * 显示答题卡，isCommit 表示是否已交卷
     */
    private void showAnswerSheet(boolean isCommit) {
        // isDialogShowing is set even when loading blocks the card.
        isDialogShowing = true;
        if (!isLoading) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_right);
            // In do mode the open subjective answer is saved first, so the card's counts include
            // it.
            if ("do_question_mode".equals(examMode)) {
                saveCurrentAnswer();
            }
            ArrayList<QuestionGroup> answerSheetItems = buildAnswerSheetItems();
            // Three cases: before commit an existing card is reused and refreshed only when
            // answers changed; after commit an existing card is reused once isNewExam is false;
            // otherwise a new card is added. Example: a card opened before commit has isCommit
            // false, so the first commit still adds a new card with isCommit true and clears
            // isNewExam.
            if (!isCommit && answerFragment != null) {
                if (isAnswerChanged) {
                    answerFragment.setQuestions(answerSheetItems);
                    isAnswerChanged = false;
                }
                ft.show(answerFragment);
                ft.commit();
            } else if (isCommit && !isNewExam) {
                ft.show(answerFragment);
                ft.commit();
            } else {
                if (isCommit) {
                    isNewExam = false;
                }
                answerFragment = new AnswerCardFragment(this, questionPagerCallback);
                Bundle bundle = getIntent().getExtras();
                bundle.putSerializable("bundles", answerSheetItems);
                // The book id comes from the first loaded question, and spendTime from the bar's
                // clock at the moment the card is built.
                bundle.putString("bookId", questionList.get(0).getEbookID());
                bundle.putLong("spendTime", doQuestionBar.getSpendTime());
                if (examMode.equals("do_question_mode")) {
                    bundle.putBoolean("isCommit", false);
                } else if (examMode.equals("show_question_mode") != false) {
                    bundle.putBoolean("isCommit", true);
                }
                answerFragment.setArguments(bundle);
                ft.add(R.id.question_root, answerFragment);
                ft.commit();
                isAnswerChanged = false;
            }
        }
    }

    /**
     * Cached answer-card groups, rebuilt by buildAnswerSheetItems only when isAnswerChanged is
     * set.
     */
    private ArrayList<QuestionGroup> answerSheetItems = null;

    /**
     * 答题卡的答案组合
     */
    private ArrayList<QuestionGroup> buildAnswerSheetItems() {
        // Returns the cache when nothing changed; when answers changed the same list is cleared
        // and refilled, so its identity is kept across rebuilds.
        if (!isAnswerChanged && answerSheetItems != null) {
            return answerSheetItems;
        }
        if (isAnswerChanged && answerSheetItems != null) {
            answerSheetItems.clear();
        }
        QuestionGroup group = null;
        int lastViewType = -1;
        for (MemberQuesBean questionItem : questionAdapter.getFilteredQuestions()) {
            QuestionStats stats = new QuestionStats();
            stats.setWrongCount(0);
            stats.setQuestionId(questionItem.getQuestionID());
            stats.setQuestionTitle("" + questionItem.getQuesViewType());
            String dd = "";
            // Show mode reads each bean's own user answer; do mode reads userAnswers, which has
            // only what was answered in this session.
            if (examMode.equals("show_question_mode")) {
                dd = questionItem.getUserAnswer();
            } else {
                dd = userAnswers.get(questionItem.getQuestionID());
            }
            String userAnswer = dd;
            // Done-count codes: an answered question with no options is flagged with -1, a
            // matching choice answer gets 3, a wrong one 4; an unanswered question has no done
            // count set here.
            if (!StringUtil.isEmpty(userAnswer)) {
                int optionCount = questionItem.getOptions() == null ? 0 : questionItem.getOptions().size();
                if (optionCount == 0) {
                    stats.setFlagged(true);
                    stats.setDoneCount(-1);
                } else {
                    if (userAnswer.equals(questionItem.getCorrectAnswer())) {
                        stats.setDoneCount(3);
                    } else {
                        stats.setDoneCount(4);
                    }
                }
            }
            stats.setTotalCount(questionItem.getPageIndex());
            stats.setSortIndex(questionItem.getChapterIndex());
            stats.setSortOrder(questionItem.getSectionIndex());
            stats.setAccuracy(questionItem.getScore());

            int viewType;
            // Sub-questions (source other than "0") group by their parent's view type, while the
            // group id uses the question's own view type.
            if (!"0".equals(questionItem.getQuestionSource())) {
                viewType = questionItem.getParentQues().getQuesViewType();
            } else {
                viewType = questionItem.getQuesViewType();
            }
            // A new group starts whenever the view type differs from the previous question's, so
            // groups follow list order. Example: view types 1, 1, 2, 1 give three groups holding
            // 2, 1 and 1 questions.
            if (lastViewType != viewType) {
                group = new QuestionGroup();
                group.setGroupId("" + questionItem.getQuesViewType());

                String groupName = QuestionUtils.toChineseNumeral(questionItem.getSubQuesCount() + 1) + "、";
                if (!"0".equals(questionItem.getQuestionSource())) {
                    groupName += questionItem.getParentQues().getKnowledgePoint();
                } else {
                    groupName += questionItem.getKnowledgePoint();
                }
                group.setGroupName(groupName);
                group.addStats(stats);
                if (answerSheetItems == null) {
                    answerSheetItems = new ArrayList<>();
                }
                answerSheetItems.add(group);
            } else {
                group.addStats(stats);
            }
            lastViewType = viewType;
        }
        return answerSheetItems;
    }

    // 返回键回调
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back presses handled by handleBackPressed are consumed; all other keys and unhandled
        // backs go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (handleBackPressed()) {//处理完了
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 暂停，显示未做题数的提示框
     */
    private void showPauseDialog() {
        // Ignored while loading. The remaining count is filtered questions minus answered ones: 20
        // questions with 5 answers shows 15 left.
        if (!isLoading) {
            isDialogShowing = true;
            ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("is_support_night_mode", isNightMode);
            dialogFragment.setArguments(bundle);
            dialogFragment.setTitle("休息一下", Gravity.NO_GRAVITY);
            dialogFragment.setContent("共" + questionAdapter.getFilteredQuestions().size() + "道题，" + "剩" + (questionAdapter.getFilteredQuestions().size() - (userAnswers == null ?
                    0 : userAnswers.size())) + "道未做", Gravity.NO_GRAVITY);
            dialogFragment.setLeftButton("继续做题", Gravity.NO_GRAVITY);
            // Only the "continue" button is offered; it and cancel both clear the dialog flag and
            // resume the timer.
            dialogFragment.hideRightButton();
            dialogFragment.setListener(new ConfirmDialogFragment.ConfirmListener() {
                @Override
                public void onRightClick() {
                }

                @Override
                public void onLeftClick() {
                    isDialogShowing = false;
                    doQuestionBar.resumeTimer();
                }

                @Override
                public void onCancel() {
                    isDialogShowing = false;
                    doQuestionBar.resumeTimer();
                }
            });
            dialogFragment.show(getSupportFragmentManager(), "pauseExamDialog");
        }
    }

    /**
     * 显示退出对话框 退出考试
     */
    private void showExitDialog() {
        // Ignored while loading. The message depends on whether the answer card is visible;
        // confirming calls finish, which also starts CommitService outside show mode.
        if (!isLoading) {
            exitDialog = new ConfirmDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("is_support_night_mode", isNightMode);
            exitDialog.setArguments(bundle);
            exitDialog.setTitle("退出提示", Gravity.NO_GRAVITY);
            if (answerFragment != null && answerFragment.isVisible()) {
                exitDialog.setContent("确定退出答题结果吗？", Gravity.NO_GRAVITY);
            } else {
                exitDialog.setContent("确定退出考试吗？", Gravity.NO_GRAVITY);
            }
            exitDialog.setLeftButton("确定", Gravity.NO_GRAVITY);
            exitDialog.setRightButton("取消", Gravity.NO_GRAVITY);
            exitDialog.setListener(new ConfirmDialogFragment.ConfirmListener() {
                @Override
                public void onRightClick() {
                    // Either button clears exitDialog; cancelling leaves the field set.
                    exitDialog = null;
                }

                @Override
                public void onLeftClick() {
                    exitDialog = null;
                    finish();
                }

                @Override
                public void onCancel() {
                }
            });
            exitDialog.show(getSupportFragmentManager(), "exitExamDialog");
        }
    }


    /**
     * 显示交卷提示框
     */
    private void showCommitDialog() {
        // Ignored while loading. The warning text appears when fewer answers are stored than there
        // are filtered questions, for example 18 of 20.
        if (!isLoading) {
            isDialogShowing = true;
            ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("is_support_night_mode", isNightMode);
            dialogFragment.setArguments(bundle);
            dialogFragment.setTitle("提示", Gravity.NO_GRAVITY);
            if (userAnswers.size() < questionAdapter.getFilteredQuestions().size()) {
                dialogFragment.setContent("您还有题目未做完，确认交卷吗？", Gravity.NO_GRAVITY);
            } else {
                dialogFragment.setContent("确认交卷吗？", Gravity.NO_GRAVITY);
            }
            dialogFragment.setLeftButton("确定", Gravity.NO_GRAVITY);
            dialogFragment.setRightButton("取消", Gravity.NO_GRAVITY);
            dialogFragment.setListener(new ConfirmDialogFragment.ConfirmListener() {
                @Override
                public void onRightClick() {
                    isDialogShowing = false;
                    doQuestionBar.resumeTimer();
                }

                @Override
                public void onLeftClick() {
                    // The card is hidden before committing, and commitExam then opens the
                    // post-commit card.
                    hideAnswerFragment();
                    isDialogShowing = false;
                    commitExam(DateUtils.formatDateTime(new Date()));
                }

                @Override
                public void onCancel() {
                    isDialogShowing = false;
                    // Cancelling resumes the timer.
                    doQuestionBar.resumeTimer();
                }
            });
            dialogFragment.show(getSupportFragmentManager(), "commitExamDialog");
        }
    }

    /**
     * lastClockTime records the clock at each header change; isNewExam stays true until the first
     * post-commit answer card is built.
     */
    private int lastClockTime = 0;
    private boolean isNewExam = true;


    @Override
    public Loader<List<MemberQuesBean>> onCreateLoader(int id, Bundle args) {
        // Loading blocks dialogs, commit and menus until filterQuestions clears this flag.
        isLoading = true;
        // The logged-in user id is what is passed as the loader's first id argument.
        String bookId = PageExtra.getUserId();
        ebookId = args.getString("ebookID");
        subjectName = args.getString("subjectName");
        String paperID = args.getString("paperID");
        String questionID = args.getString("questionID");
        String chapterID = args.getString("chapterID");
        String sectionID = args.getString("sectionID");
        QuesListLoader loader = new QuesListLoader(getApplicationContext(), bookId, ebookId, chapterID, sectionID, paperID, questionID);
        sourceType = args.getInt("source_type", 0);
        QueryType queryType = null;
        // Source types pick the query: 10 prefers section over chapter, 11 prefers paper over
        // question, 13 needs a question id, and 14 and 15 take loadType from the arguments. With
        // no matching id or an unknown source the query type stays null.
        switch (sourceType) {
            case 10: // 按章节练习
                if (!TextUtils.isEmpty(sectionID)) {
                    queryType = QueryType.SECTION_ID;
                } else if (!TextUtils.isEmpty(chapterID)) {
                    queryType = QueryType.CHAPTER_ID;
                }
                break;

            case 11: // 历年真题
                if (!TextUtils.isEmpty(paperID)) {
                    queryType = QueryType.PAPER_ID;
                } else if (!TextUtils.isEmpty(questionID)) {
                    queryType = QueryType.QUESTION_ID;
                }
                break;
            case 13:// 我的错题
                if (!TextUtils.isEmpty(questionID)) {
                    queryType = QuesListLoader.QueryType.QUESTION_ID;
                }
                break;
            case 14:
                queryType = (QueryType) args.getSerializable("loadType");
                // Source 14 also passes the two boolean extras on to the loader's like and member
                // settings.
                loader.setLike(args.getBoolean("SHOULD_SHOULD_LAST_MIS"));
                loader.setMember(args.getBoolean("SHOULD_SHOULD_ALL_MIS"));
                break;
            case 15:
                queryType = (QueryType) args.getSerializable("loadType");
                break;
            default:
                break;
        }
        loader.setQueryType(queryType);
        loader.setMis(isSourceType14);
        loader.setFav(isSourceType15);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<MemberQuesBean>> loader, List<MemberQuesBean> data) {
        // An empty or null result shows an error toast and closes the page before any view state
        // is set.
        if (data == null || data.isEmpty()) {
            AppUtils.showToast(getApplicationContext(), R.drawable.tips_error, R.string.exampager_exam5);
            finish();
            return;
        }
        // indexMap comes from the loader and is served to the question fragments through
        // answerCallback.getAnswerMap.
        indexMap = ((QuesListLoader) loader).getIndexMap();
        questionList = (ArrayList<MemberQuesBean>) data;
        setQuestions((ArrayList<MemberQuesBean>) data);
        doQuestionBar.startTimer();
        // A null "filter" extra ends loading at once; otherwise the filter runs and finishes
        // loading when it completes.
        filterQuestions(extras.getString("filter"), 0);
    }

    @Override
    public void onLoaderReset(Loader<List<MemberQuesBean>> loader) {
    }

    DoQuestionBar.Callback doQuestionBarCallback = new DoQuestionBar.Callback() {
        @Override
        public void onBack() {
            // A back press that no branch handles closes the page.
            if (!handleBackPressed()) {
                finish();
            }
        }

        @Override
        public void onCommit(boolean isSubmitMode) {
            // After submission commit calls commitExam directly; before it the user confirms
            // first.
            if (isSubmitMode) {
                commitExam(DateUtils.formatDateTime(new Date()));
            } else {
                showCommitDialog();
            }
        }

        @Override
        public void onDelete() {
            // The current page index is given to the adapter's getQuestion to pick the question.
            MemberQuesBean question = questionAdapter.getQuestion(questionViewPager.getCurrentItem());
            new DeleteQuestionDialog(question, showType).show(getSupportFragmentManager(), "removeDialogFrag");
        }

        @Override
        public void onPause() {
            showPauseDialog();
        }

        @Override
        public void onShowMenu() {
            if (!isLoading) {
                textSizePopup = new MoreMenuPopup(context);
                textSizePopup.setMenuListener(textSizeCallback);
                // Centres the popup under the bar and shifts it 20 pixels left: a 1080-wide screen
                // with a 600-wide popup gives (1080 - 600) / 2 - 20 = 220.
                int screenWidth = ScreenUtil.getScreenSize(context)[0];
                int width = textSizePopup.getWidth();
                int tmp = (screenWidth - width) / 2;
                textSizePopup.showAsDropDown(doQuestionBar, tmp - 20, 0);
                textSizePopup.update();
            }
        }

        @Override
        public void onRestore() {
            MemberQuesBean question = questionAdapter.getQuestion(questionViewPager.getCurrentItem());
            new DeleteQuestionDialog(question, showType).showRestoreConfirm(ExamExerciseAct.this, questionAdapter.getQuestion(questionViewPager.getCurrentItem()));
        }

        @Override
        public void onShowAnswerSheet() {
            showAnswerSheet(isSubmitMode);
        }

        @Override
        public void onShowErrors() {
            // Opens the error record for the current page's question id.
            Intent intent = new Intent(context, QuestionErrorRecordActivity.class);
            intent.putExtra("questionId", questionAdapter.getQuestionId(questionViewPager.getCurrentItem()));
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }

        @Override
        public void onTick(long clockTime) {
        }

        @Override
        public void onToggleOption() {
            QuestionFragment fragment = (QuestionFragment) questionAdapter.getFragmentAt(questionViewPager.getCurrentItem());
            fragment.toggleOptionPanel();
        }
    };

    MoreMenuPopup.MenuListener textSizeCallback = new MoreMenuPopup.MenuListener() {
        @Override
        public void onCalculatorClick() {
            // The menu popup is closed before the calculator dialog opens.
            if (textSizePopup != null && textSizePopup.isShowing()) {
                textSizePopup.dismiss();
            }
            CalculatorDialogFragment cd = new CalculatorDialogFragment();
            cd.show(getSupportFragmentManager(), "calculatorDialog");
        }

        @Override
        public void onTextSizeSelected(int selectTextSize) {
            int userTextSize = AppPreferences.getInstance().getUserTextSize();
            // Saving and broadcasting happen only when the size changes; receivers of
            // "action.update.textsize" get the new size in "update.textsize".
            if (selectTextSize != userTextSize) {
                AppPreferences.getInstance().setUserTextSize(selectTextSize);
                Logger.log("pxTextSize", selectTextSize + "");
                Intent intent = new Intent();
                intent.putExtra("update.textsize", selectTextSize);
                intent.setAction("action.update.textsize");
                sendBroadcast(intent);
            }
        }
    };

    CurrentQuestionBar.Callback currentQuestionBarCallback = new CurrentQuestionBar.Callback() {
        @Override
        public void onAskQuestion() {//提问
            askCurrentQuestion();
        }

        @Override
        public void onCollect() {//收藏
            collectCurrentQuestion();
        }

    };

    /**
     * getSectionKey returns examMode at the time it is asked, so fragments that ask after
     * commitExam see show mode.
     */
    public ExamFragmentAdapter.FragmentDataProvider adapterCallback = new ExamFragmentAdapter.FragmentDataProvider() {
        @Override
        public QuestionFragment.AnswerCallback getListener() {
            return answerCallback;
        }

        @Override
        public String getSectionKey() {
            return examMode;
        }
    };


    public QuestionFragment.AnswerCallback answerCallback = new QuestionFragment.AnswerCallback() {
        @Override
        public void onAnswerSaved(String questionId, String userAnswer, boolean goNext) {
            // Any saved answer marks the card as stale. An empty answer removes the entry, so
            // userAnswers holds only answered questions; goNext moves to the next page or opens
            // the card at the end.
            isAnswerChanged = true;
            if (StringUtil.isEmpty(userAnswer)) {
                userAnswers.remove(questionId);
            } else {
                userAnswers.put(questionId, userAnswer);
            }
            if (goNext) {
                goNextQuestion();
            }
        }

        @Override
        public void onQuestionHidden(String questionId) {
            int spendTime = 0;
            // Elapsed time is the absolute clock difference, with a minimum of 1, added to the
            // question's total. Example: shown at 40 and hidden at 55 adds 15; hidden at 40 adds
            // 1. With no start recorded, 0 is used as the start. The start entry is removed so
            // submitAnswers does not count it again.
            int start = startTimeMap.get(questionId) == null ? 0 : startTimeMap.get(questionId);
            startTimeMap.remove(questionId);
            int difTime = (int) Math.abs(doQuestionBar.getClockNowTime() - start);
            difTime = difTime == 0 ? 1 : difTime;
            if (spendTimeMap.get(questionId) != null) spendTime = spendTimeMap.get(questionId);
            if (spendTime + difTime > 0) spendTimeMap.put(questionId, spendTime + difTime);
        }

        @Override
        public void onQuestionShown(String questionId) {
            // Stores the clock value when the page appears; onQuestionHidden and submitAnswers
            // measure from it.
            startTimeMap.put(questionId, (int) doQuestionBar.getClockNowTime());
        }

        @Override
        public HashMap<String, Integer> getAnswerMap() {
            return indexMap;
        }
    };

    AnswerCardFragment.AnswerCardCallback questionPagerCallback = new AnswerCardFragment.AnswerCardCallback() {
        @Override
        public void onBack() {
            // After submission back from the card asks to exit; before it, back just hides the
            // card.
            if (isSubmitMode) {
                showExitDialog();
            } else {
                isDialogShowing = false;
                hideAnswerFragment();
            }
        }

        @Override
        public void onItemClick(final int position) {
            hideAnswerFragment();
            //已交卷
            if (isSubmitMode) {
                // After submission the position is set on the adapter and the full list is
                // restored before jumping; before submission the pager jumps directly.
                questionAdapter.setPosition(position);
                filterQuestions("ALL_QUES", position);
            } else {
                //跳转到指定题目
                questionViewPager.setCurrentItem(position);
            }
        }

        @Override
        public void onCommit() {
            //提示交卷
            showCommitDialog();
        }

        @Override
        public void onShowAll() {
            // Each filter button hides the card, shows the loading dialog and filters from the
            // first page; filterQuestions dismisses the dialog.
            hideAnswerFragment();
            showLoadingDialog("加载中...", false);
            filterQuestions("ALL_QUES", 0);
        }

        @Override
        public void onShowWrong() {
            hideAnswerFragment();
            showLoadingDialog("加载中...", false);
            filterQuestions("MIS_QUES", 0);
        }

        @Override
        public List<MemberQuesBean> getQuestionList() {
            // The card works on the filtered list, so its positions match the pager's pages.
            List<MemberQuesBean> filteredQuestions = questionAdapter.getFilteredQuestions();
            return filteredQuestions;
        }
    };

    /**
     * Set by answer saves and saveCurrentAnswer and cleared when the card takes new items, so the
     * card refreshes only after answers change.
     */
    private boolean isAnswerChanged = false;
    private AnswerCardFragment answerFragment = null;
    private boolean isLoading = false;
    /**
     * Filled in onCreateLoader from "ebookID"; used for the purchase check and the paper code.
     */
    private String ebookId = null;
    private String subjectName = null;

    /**
     * Only three paths clear isLoading and dismiss the loading dialog: a null filter, a repeat of
     * the stored keyword, and a completed filter; an empty string leaves both as they are.
     */
    private void filterQuestions(String filter, final int position) {
        if (filter == null) {
            isLoading = false;
            dismissLoadingDialog();
            return;
        }
        // Repeating the stored keyword just moves to the requested page without filtering again.
        if (!StringUtil.isEmpty(filterKeyword) && filter.equals(filterKeyword)) {
            if (position != questionViewPager.getCurrentItem()) {
                questionViewPager.setCurrentItem(position);
            }
            isLoading = false;
            dismissLoadingDialog();
            return;
        }
        if (!TextUtils.isEmpty(filter)) {
            // The keyword is remembered only in show mode, so in do mode the same filter runs
            // again each time.
            if (examMode.equals("show_question_mode")) {
                filterKeyword = filter;
            }
            questionViewPager.filter(filter, new Filter.FilterListener() {
                @Override
                public void onFilterComplete(int count) {
                    // setCurrentItem on the page already shown does not trigger onPageSelected, so
                    // the header is refreshed by hand in that case.
                    if (position == questionViewPager.getCurrentItem()) {
                        showQuestionHeader(position);
                    } questionViewPager.setCurrentItem(position);
                    isLoading = false;
                    dismissLoadingDialog();
                }
            });
        }
    }

    @Override
    public void finish() {
        // CommitService is started on every exit outside show mode.
        stopCommitService();
        super.finish();
    }

    private void stopCommitService() {
        // Sends a start intent to CommitService unless the page is in show mode; called from
        // finish and after an online submit.
        if (!isShowMode) {
            startService(new Intent(this, CommitService.class));
        }
    }

    //收藏题目
    private void collectCurrentQuestion() {
        MemberQuesBean question = questionAdapter.getQuestion(questionViewPager.getCurrentItem());
        // Collecting needs the question's book to be bought; otherwise the purchase prompt is
        // shown. Recycled questions and non-favourite questions with the mis flag are refused with
        // a toast, and each toggle updates the bar and syncs the list with the current page index.
        if ((new BookShelfDao(this).isBookPurchased(PageExtra.getUserId(), question.getEbookID()))) {
            if (!question.isRecycle()) {//不在回收站
                if (question.isFav()) {
                    question.setFav(false);
                    currentQuestionBar.setCollect(question);
                    try {
                        new QuesSyncTask(isSubmitMode, getIntent().getExtras(), questionViewPager.getCurrentItem()).execute(questionAdapter.getAllQuestions());
                    } catch (Exception e) {
                    }
                    AppUtils.showToastText(context, R.drawable.toast_error, "已取消收藏");
                } else {
                    if (!question.isMis()) {
                        question.setFav(true);
                        currentQuestionBar.setCollect(question);
                        try {
                            new QuesSyncTask(isSubmitMode, getIntent().getExtras(), questionViewPager.getCurrentItem()).execute(questionAdapter.getAllQuestions());
                        } catch (Exception e) {
                        }
                        AppUtils.showToastText(context, R.drawable.toast_success, "已收藏");
                    } else {
                        Toast.makeText(getApplicationContext(), "这道题已经在“我的习题”中", Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(getApplicationContext(), "这道题已经在“我的习题”中", Toast.LENGTH_LONG).show();
            }
        } else {
            promptPurchase(question);
        }
    }

    private void promptPurchase(MemberQuesBean question) {
        // Sources 13 and 14 show the burn message; every other source asks the user to buy and
        // opens the buy page for the question's book.
        boolean isSourceType13 = (sourceType == 13);
        //判断购买
        if (!isSourceType14 && !isSourceType13) {
            Toast.makeText(getApplicationContext(), R.string.please_buy_book, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(getApplicationContext(), ReadBuyActivity.class);
            intent.putExtra("bookid", question.getEbookID());
            startActivity(intent);
        } else {
            Toast.makeText(getApplicationContext(), R.string.book_is_burn, Toast.LENGTH_SHORT).show();
        }
    }

    //提问
    private void askCurrentQuestion() {
        //取得当前题
        MemberQuesBean question = questionAdapter.getQuestion(questionViewPager.getCurrentItem());
        // Asking is allowed only for a bought book; otherwise the same purchase prompt as
        // collecting is shown.
        if ((new BookShelfDao(this).isBookPurchased(PageExtra.getUserId(), question.getEbookID()))) {
            startFaqAsk();
        } else {
            promptPurchase(question);
        }
    }

    //开启提问
    private void startFaqAsk() {
        Bundle bundle = new Bundle();
        // 提问老师
        bundle.putString("askOrAgainAsk", "0");
        // The Faq is filled from the current question; the chapter name falls back to subjectName
        // from the loader arguments when the question has none.
        bundle.putString("faqType", "1");
        MemberQuesBean question = questionAdapter.getQuestion(questionViewPager.getCurrentItem());
        Logger.log("startFaqAskAct", "QID = " + question.getQuestionID());
        Faq faq = new Faq();
        faq.setQuoteContent(question.getChapterTitle());
        faq.setQuestionIdValue(question.getQuestionID());
        faq.setFaqType(question.getChapterID());
        if (StringUtil.isNotEmpty(question.getChapterName())) {
            faq.setChapterName(question.getChapterName());
        } else {
            faq.setChapterName(subjectName);
        }
        faq.setSectionId(question.getSectionID());
        faq.setSectionName(question.getSectionName());
        faq.setQuestionId(question.getEbookID());
        bundle.putSerializable("faq", faq);

        // 跳转到提问界面
        Intent intentFaqAsk = new Intent(context, CommonFaqAskActivity.class);
        // The whole bundle travels as the "value" extra, with the Faq under "faq".
        intentFaqAsk.putExtra("value", bundle);
        context.startActivity(intentFaqAsk);
    }

}
