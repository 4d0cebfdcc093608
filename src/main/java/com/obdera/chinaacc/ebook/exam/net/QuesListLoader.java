/*
 * Loads a sorted, numbered list of member questions on a background thread and caches it across
 * start, stop and reset. Callers set the query type and filter flags, then the loader framework
 * calls loadInBackground. That call picks a QuestionRepository query, sorts the result and builds
 * the index map that getIndexMap returns afterwards. Results pass through updateQuestions, which
 * keeps the list and delivers it only while the loader is started. onQuestionsChanged is an empty
 * hook that subclasses can override to react to a list.
 */
package com.obdera.chinaacc.ebook.exam.net;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.obdera.chinaacc.ebook.exam.calc.QuesComparator;
import com.obdera.chinaacc.ebook.exam.calc.QuestionRepository;
import com.obdera.chinaacc.ebook.exam.calc.QuestionUtils;
import com.obdera.chinaacc.ebook.exam.model.MemberQuesBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class QuesListLoader extends AsyncTaskLoader {
    private QuestionRepository repository;
    private List<MemberQuesBean> questions;
    /**
     * isMember and isLike are used only by the UID query; every other query type filters by isMis
     * and isFav alone.
     */
    private boolean isFav, isMis, isLike, isMember;//过滤条件
    private QueryType queryType;
    private String sectionId, paperId, questionId;
    HashMap<String, Integer> indexMap;

    public enum QueryType {
        UID, BOOK_ID, CHAPTER_ID, SECTION_ID, PAPER_ID, QUESTION_ID
    }

    @Override
    public void onCanceled(Object data) {
        publishQuestions((List<MemberQuesBean>) data);
    }

    @Override
    public void deliverResult(Object data) {
        updateQuestions((List<MemberQuesBean>) data);
    }

    @Override
    public Object loadInBackground() {
        return queryQuestions();
    }

    public void setLike(boolean isLike) {
        this.isLike = isLike;
    }

    public void setMember(boolean isMember) {
        this.isMember = isMember;
    }

    public void setFav(boolean isFav) {
        this.isFav = isFav;
    }

    public void setMis(boolean isMis) {
        this.isMis = isMis;
    }

    public QuesListLoader(Context context, String uid, String bookId,
                          String chapterId, String sectionId, String paperId, String questionId) {
        super(context);
        repository = new QuestionRepository(context, uid, bookId, chapterId);
        this.sectionId = sectionId;
        this.paperId = paperId;
        this.questionId = questionId;

    }

    public void setQueryType(QueryType queryType) {
        this.queryType = queryType;
    }

    /**
     * setQueryType must be called before the first load, since switching on a null queryType
     * throws NullPointerException. CHAPTER_ID passes no id because the repository already holds
     * the chapter id from the constructor.
     */
    public List<MemberQuesBean> queryQuestions() {
        switch (queryType) {
            case UID:
                questions = repository.getFilteredQuestions(isMis, isFav, isMember, isLike);
                break;
            case BOOK_ID:
                questions = repository.getBookQuestions(isMis, isFav);
                break;
            case CHAPTER_ID:
                questions = repository.getAllQuestions(isMis, isFav);
                break;
            case SECTION_ID:
                questions = repository.getQuestionsBySection(sectionId, isMis, isFav);
                break;
            case PAPER_ID:
                questions = repository.getQuestionsByChapter(paperId, sectionId, isMis, isFav);
                break;
            case QUESTION_ID:
                questions = repository.getQuestionsByIdList(questionId, sectionId, isMis, isFav);
                break;
        }
        // A null repository result becomes an empty list, so sorting, numbering and delivery
        // always get a non-null list.
        if (questions == null) {
            questions = new ArrayList<MemberQuesBean>();
        }
        Collections.sort(questions, new QuesComparator());
        indexMap = QuestionUtils.numberQuestions(questions);
        return questions;
    }

    public HashMap<String, Integer> getIndexMap() {
        return indexMap;
    }

    public void updateQuestions(List<MemberQuesBean> data) {
        // After a reset, a non-null result is handed to onQuestionsChanged, and because the loader
        // is then not started it is not delivered.
        if (isReset() && data != null) {
            onQuestionsChanged(data);
        }
        questions = data;
        if (isStarted()) {
            super.deliverResult(questions);
        }
    }

    @Override
    protected void onStartLoading() {
        if (questions != null) {
            updateQuestions(questions);
        }
        // A cached list is redelivered at once, and a new load runs only if content changed or no
        // list exists yet.
        if (takeContentChanged() || questions == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    public void publishQuestions(List<MemberQuesBean> data) {
        super.onCanceled(data);
        onQuestionsChanged(data);
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (questions != null) {
            onQuestionsChanged(questions);
        }
    }

    protected void onQuestionsChanged(List<MemberQuesBean> data) {
    }
}
