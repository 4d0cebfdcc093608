/*
 * Serializable holder for a downloadable resource's local path, name, URL and its size in bytes
 * kept as a string.
 */
package com.obdera.chinaacc.ebook.read.data;

import com.obdera.frame.util.StringUtil;

import java.io.Serializable;

public class ResourceInfo implements Serializable {
    public String localPath;
    public String sizeBytes;
    public String name;
    public String url;

    /**
     * Integer division truncates, e.g. "2047" gives 1; text rejected by StringUtil.isNotNull gives
     * 0, and non-numeric text makes Long.valueOf throw.
     */
    public long getSizeKb() {
        if (StringUtil.isNotNull(this.sizeBytes)) {
            return Long.valueOf(this.sizeBytes).longValue() / 1024;
        }
        return 0;
    }
}
