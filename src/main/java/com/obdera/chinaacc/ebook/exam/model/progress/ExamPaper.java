/*
 * Describes one exam paper through ID, name, code, time, status, type and description strings,
 * together with a list of QuestionRecord entries. All values are set through setters without
 * checks; there is no constructor with arguments, so every field starts null.
 */
package com.obdera.chinaacc.ebook.exam.model.progress;

import java.io.Serializable;
import java.util.ArrayList;

public class ExamPaper implements Serializable {
    private String paperId;
    private String paperName;
    private String paperCode;
    private String paperTime;
    private String paperStatus;
    private String paperType;
    /**
     * Written only by setPaperDesc; no method in this class reads it.
     */
    private String paperDesc; // 描述
    private ArrayList<QuestionRecord> questions;

    public void setPaperDesc(String paperDesc) {
        this.paperDesc = paperDesc;
    }

    public String getPaperType() {
        return paperType;
    }

    public void setPaperType(String paperType) {
        this.paperType = paperType;
    }

    public ArrayList<QuestionRecord> getQuestions() {
        return questions;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show up through getQuestions.
     */
    public void setQuestions(ArrayList<QuestionRecord> questions) {
        this.questions = questions;
    }

    public String getPaperId() {
        return paperId;
    }

    public void setPaperId(String paperId) {
        this.paperId = paperId;
    }

    public String getPaperStatus() {
        return paperStatus;
    }

    public void setPaperStatus(String paperStatus) {
        this.paperStatus = paperStatus;
    }

    public String getPaperCode() {
        return paperCode;
    }

    public void setPaperCode(String paperCode) {
        this.paperCode = paperCode;
    }

    public String getPaperTime() {
        return paperTime;
    }

    public void setPaperTime(String paperTime) {
        this.paperTime = paperTime;
    }

    public String getPaperName() {
        return paperName;
    }

    public void setPaperName(String paperName) {
        this.paperName = paperName;
    }


}
