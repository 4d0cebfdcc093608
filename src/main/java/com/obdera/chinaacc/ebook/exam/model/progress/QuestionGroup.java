/*
 * Collects QuestionStats under a named group, keeping at most one entry per questionId.
 */
package com.obdera.chinaacc.ebook.exam.model.progress;

import java.io.Serializable;
import java.util.ArrayList;

public class QuestionGroup implements Serializable {
    private String groupId;
    private String groupName;

    private ArrayList<QuestionStats> statsList;

    public QuestionGroup() {
        // The field is always null at this point, so every new group starts with an empty list.
        if (statsList == null) {
            statsList = new ArrayList<QuestionStats>();
        }
    }

    public void addStats(QuestionStats stats) {
        // contains relies on QuestionStats.equals, which compares only questionId, so a second
        // stats object for the same question is dropped rather than merged.
        if (!statsList.contains(stats)) {
            statsList.add(stats);
        }
    }


    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public ArrayList<QuestionStats> getStatsList() {
        return statsList;
    }
}
