/*
 * Holds the parameters of one download: a school id and a site id, which make isAvailable true
 * when both are non-empty, and a two-level TaskInfo id pair. The getters only return what the
 * constructor received, and nothing here changes the values afterwards.
 */
package com.obdera.download.down;

/**
 * 下载配置：学校/站点（通过其取下载服务器ip）和任务信息（断点记录的键）。
 */
public class DownloadConfig {

    private String schoolId;
    private String siteId;
    private TaskInfo taskInfo;

    public DownloadConfig(String schoolId, String siteId, TaskInfo taskInfo) {
        this.schoolId = schoolId;
        this.siteId = siteId;
        this.taskInfo = taskInfo;
    }

    /** 配置了学校和站点时，下载先向ip服务取服务器地址 */
    public boolean isAvailable() {
        // Null and empty strings both count as missing, and both ids must be present.
        return schoolId != null && schoolId.length() > 0 && siteId != null && siteId.length() > 0;
    }

    public String getSchoolId() {
        return schoolId;
    }

    public String getSiteId() {
        return siteId;
    }

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    /** 下载任务的两级id，如 课程id 和 课件id */
    public static class TaskInfo {
        private String primaryId;
        private String secondaryId;

        public TaskInfo(String primaryId, String secondaryId) {
            this.primaryId = primaryId;
            this.secondaryId = secondaryId;
        }

        public String getPrimaryId() {
            return primaryId;
        }

        public String getSecondaryId() {
            return secondaryId;
        }
    }
}
