/*
 * Records a user's progress on one question: the book, chapter and section it belongs to, its type
 * and status, the answer given, a score, and creation and update times. All of these are strings
 * set through setters without checks or conversions, and every field starts null.
 */
package com.obdera.chinaacc.ebook.exam.model.progress;

import java.io.Serializable;

public class QuestionRecord implements Serializable {

    private String uid;
    private String questionId;//试题id
    private String chapterId;//章节id
    private String sectionId;//小节id
    private String ebookId;//图书id

    /**
     * The type is a string here, whereas QuestionBase uses an int quesTypeID.
     */
    private String quesType;

    /**
     * Read and written through getStatus and setStatus rather than through accessors named after
     * the field.
     */
    private String quesStatus; //试题状态
    /**
     * Times are strings; nothing here orders createTime against updateTime.
     */
    private String createTime;//创建时间
    private String updateTime;//更新时间
    private String answer;
    /**
     * Kept as text, unlike QuestionInfo's float score, so any numeric use must parse it first.
     */
    private String score;

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getStatus() {
        return quesStatus;
    }

    public void setStatus(String quesStatus) {
        this.quesStatus = quesStatus;
    }

    public String getQuesType() {
        return quesType;
    }

    public void setQuesType(String quesType) {
        this.quesType = quesType;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getEbookId() {
        return ebookId;
    }

    public void setEbookId(String ebookId) {
        this.ebookId = ebookId;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public String getSectionId() {
        return sectionId;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

}
