/*
 * Holds a time period's type, start and end dates, a remark, and a duration text that
 * setDurationText splits into a value and a unit.
 */
package com.obdera.chinaacc.ebook.exam.model.progress;

import com.obdera.frame.util.StringUtil;

public class TimeSpan {

    private int timeType;
    private String startDate;
    private String endDate;
    /** 时间段的持续时间，形如：3 天 */
    private String durationText;
    /** 时间段的持续时间的数值,如：3 */
    private String durationValue;
    /** 时间段的持续时间的单位,如：天 */
    private String durationUnit;
    private String remark;

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setTimeType(int timeType) {
        this.timeType = timeType;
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

    public String getDurationText() {
        return durationText;
    }

    /**
     * 设置持续时间文本，形如 "数值 单位" 时拆分为数值和单位
     */
    public void setDurationText(String durationText) {
        this.durationText = durationText;
        // Null or empty text is stored but not split.
        if (StringUtil.isNotEmpty(durationText)) {
            // Splits on a single space: "3 天" gives the value "3" and the unit "天".
            String[] durations = durationText.split(" ");
            // Any other shape, such as "3天" or "3  天" (which gives three parts after the split),
            // leaves the value and unit as they were, including null on a fresh object.
            if (durations.length == 2) {
                this.durationValue = durations[0];
                this.durationUnit = durations[1];
            }
        }
    }

    public String getDurationValue() {
        return durationValue;
    }

    public String getDurationUnit() {
        return durationUnit;
    }


}
