/*
 * Holds per-question tallies keyed by questionId: done and wrong counts, a total, an accuracy
 * value, sort fields and a flag. equals and hashCode use only questionId, which is what lets
 * QuestionGroup.addStats skip duplicates.
 */
package com.obdera.chinaacc.ebook.exam.model.progress;

import java.io.Serializable;

public class QuestionStats implements Serializable {

    /**
     * These fields are public, so they can be changed without going through the setters.
     */
    public int doneCount = 0;
    public int wrongCount = 0;
    /**
     * A value of -1 means the entry has not yet been placed in an order; both sort fields start at
     * -1.
     */
    public int sortIndex = -1;
    public int sortOrder = -1;
    protected int totalCount;
    public String questionId;
    public String questionTitle;
    /**
     * Stored as given; no method computes it from doneCount and wrongCount.
     */
    private double accuracy = 0;
    private boolean flagged = false;

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }


    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }


    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public void setQuestionTitle(String questionTitle) {
        this.questionTitle = questionTitle;
    }

    public int getDoneCount() {
        return doneCount;
    }

    public void setDoneCount(int doneCount) {
        this.doneCount = doneCount;
    }

    public void setWrongCount(int wrongCount) {
        this.wrongCount = wrongCount;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // For a null questionId the result is 31 * 1 + 0 = 31; otherwise it is 31 plus the
        // string's hash, with int overflow wrapping.
        result = prime * result + ((questionId == null) ? 0 : questionId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        QuestionStats other = (QuestionStats) obj;
        // Two objects whose questionId values are both null count as equal.
        if (questionId == null) {
            if (other.questionId != null)
                return false;
        } else if (!questionId.equals(other.questionId))
            return false;
        return true;
    }


}
