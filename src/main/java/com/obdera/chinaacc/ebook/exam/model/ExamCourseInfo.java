/*
 * Carries display data for a course as plain strings that are set one at a time through setters.
 * There is no constructor with arguments, so every field starts as null, and no method checks or
 * converts any of them.
 */
package com.obdera.chinaacc.ebook.exam.model;

import java.io.Serializable;

/**
 * With no equals or hashCode override, two instances holding the same values still compare
 * unequal.
 */
public class ExamCourseInfo implements Serializable {
    private String courseName;
    private String teacher;
    /**
     * Dates are kept as text: nothing here parses them or checks that startDate comes before
     * endDate.
     */
    private String startDate;
    private String endDate;
    /**
     * The URL is only stored and returned; no code here loads or validates it.
     */
    private String coverUrl;

    private String description;
    private String category;
    private String level;
    private String remark;

    public String getCourseName() {
        return courseName;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public String getTeacher() {
        return teacher;
    }

    public void setTeacher(String teacher) {
        this.teacher = teacher;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
