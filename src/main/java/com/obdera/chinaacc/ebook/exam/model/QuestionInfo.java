/*
 * Full question record used for practice. On top of QuestionBase it keeps the user's answer, the
 * correct and reference answers, analysis, score, difficulty, order, tag, remark, tip and options,
 * along with a link to a parent question and a count of sub-questions. The twenty-argument
 * constructor sets the base fields and the answer-related text but leaves options, parentName,
 * parentQues, the indexes and userAnswer at their defaults. getAnswerStatus compares userAnswer
 * with correctAnswer to give a result of 0, 3 or 4.
 */
package com.obdera.chinaacc.ebook.exam.model;

import android.text.TextUtils;

import com.obdera.frame.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;

public class QuestionInfo extends QuestionBase implements Serializable {

    /**
     * A value of -1 marks an index that has not been set; the constructors leave both chapterIndex
     * and sectionIndex at -1.
     */
    protected int chapterIndex = -1;
    protected int sectionIndex = -1;

    protected int pageIndex;// 页索引

    /**
     * Starts as "" rather than null, so a new question reports status 0 from getAnswerStatus. This
     * class has no setter for it; MemberQuesBean writes it through setUserChoice.
     */
    protected String userAnswer = "";// 用户答案
    protected String chapterTitle;
    protected String correctAnswer;// 正确答案
    protected String referenceAnswer;// 参考答案
    protected String quesAnalysis;// 试题解析
    protected float score;// 试题分值
    /**
     * Both the setter and the getter turn null or "" into "0". The constructor stores its argument
     * unchanged, so in that case the conversion happens on the first read.
     */
    protected String difficulty;// 试题难易度，空时为 "0"
    protected String quesOrder;// 试题序号

    protected String quesTag;
    protected String quesRemark;// 备注
    protected String quesTip;// 试题提示

    /**
     * Not set by the constructor; it stays null until setOptions is called.
     */
    private ArrayList<QuestionOption> options;// 试题选项
    private String parentName;

    protected int subQuesCount;//子题数量

    /**
     * 指向父题
     */
    public QuestionInfo parentQues;
    /**
     * Public and has a getter but no setter, and no constructor sets it.
     */
    public String knowledgePoint;

    public QuestionInfo() {
    }

    public QuestionInfo(String ebookID, String chapterID, String sectionID,
                        String questionText, String questionID, String questionSource,
                        int quesTypeID, int quesViewType, String uid, String createTime,
                        String chapterTitle, String correctAnswer,
                        String referenceAnswer, String quesAnalysis, float score,
                        String difficulty, String quesOrder, String quesTag,
                        String quesRemark, String quesTip) {
        super(ebookID, chapterID, sectionID, questionText, questionID,
                questionSource, quesTypeID, quesViewType, uid, createTime);
        this.chapterTitle = chapterTitle;
        this.correctAnswer = correctAnswer;
        this.referenceAnswer = referenceAnswer;
        this.quesAnalysis = quesAnalysis;
        this.score = score;
        this.difficulty = difficulty;
        this.quesOrder = quesOrder;
        this.quesTag = quesTag;
        this.quesRemark = quesRemark;
        this.quesTip = quesTip;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }


    public String getUserAnswer() {
        return userAnswer;
    }

    public QuestionInfo getParentQues() {
        return parentQues;
    }

    public void setParentQues(QuestionInfo parentQues) {
        this.parentQues = parentQues;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    public void setChapterIndex(int chapterIndex) {
        this.chapterIndex = chapterIndex;
    }

    public int getSectionIndex() {
        return sectionIndex;
    }

    public void setSectionIndex(int sectionIndex) {
        this.sectionIndex = sectionIndex;
    }

    public String getChapterTitle() {
        if (StringUtil.isNotEmpty(this.chapterTitle)) {

        }
        return chapterTitle;
    }

    public void setChapterTitle(String chapterTitle) {
        this.chapterTitle = chapterTitle;
    }

    public String getCorrectAnswer() {
        return correctAnswer;
    }

    public void setCorrectAnswer(String correctAnswer) {
        this.correctAnswer = correctAnswer;
    }

    public String getReferenceAnswer() {
        return referenceAnswer;
    }

    public void setReferenceAnswer(String referenceAnswer) {
        this.referenceAnswer = referenceAnswer;
    }

    public String getQuesAnalysis() {
        return quesAnalysis;
    }

    public void setQuesAnalysis(String quesAnalysis) {
        this.quesAnalysis = quesAnalysis;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public String getDifficulty() {
        // Writes "0" back into the field when it is empty, so this getter changes state; for
        // example, after the constructor is given null, the first call stores and returns "0".
        if(StringUtil.isEmpty(difficulty))
            difficulty = "0";
        return difficulty;
    }

    public void setDifficulty(String difficulty) {
        this.difficulty = StringUtil.isEmpty(difficulty)? "0":difficulty;
    }

    public String getQuesOrder() {
        return quesOrder;
    }

    public void setQuesOrder(String quesOrder) {
        this.quesOrder = quesOrder;
    }

    public String getQuesTag() {
        return quesTag;
    }

    public void setQuesTag(String quesTag) {
        this.quesTag = quesTag;
    }

    public String getQuesRemark() {
        return quesRemark;
    }

    public void setQuesRemark(String quesRemark) {
        this.quesRemark = quesRemark;
    }

    public String getQuesTip() {
        return quesTip;
    }

    public void setQuesTip(String quesTip) {
        this.quesTip = quesTip;
    }

    public ArrayList<QuestionOption> getOptions() {
        return options;
    }

    public void setOptions(ArrayList<QuestionOption> options) {
        this.options = options;
    }

    public String getKnowledgePoint() {
        return knowledgePoint;
    }

    public int getSubQuesCount() {
        return subQuesCount;
    }

    public void setSubQuesCount(int subQuesCount) {
        this.subQuesCount = subQuesCount;
    }

    /**
     * Returns 0 when userAnswer is null or empty, 3 when it equals correctAnswer exactly, and 4
     * otherwise. The match is plain string equality, so case, spacing and order all count: with
     * correctAnswer "AB", the answer "BA" gives 4. If correctAnswer is null, any non-empty answer
     * gives 4.
     */
    public int getAnswerStatus(){
        String userAnswer = getUserAnswer();
        if (TextUtils.isEmpty(userAnswer)){//没有作答
            return 0;
        }
        if(userAnswer.equals(this.correctAnswer)){//做对
            return 3;
        }else {
            return 4;//做错
        }
    }


}
