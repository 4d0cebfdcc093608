/*
 * Holds one chapter's parsed page elements (chapters) and label spans (labels), filled lazily by
 * ContentParser.parseHtml. loadLabels parses HTML text handed to it, while getLabels and
 * getChapters read the chapter file themselves from a path built from ReadActivity's static book
 * state. Every parse creates both lists anew, so each parse replaces chapters and labels together.
 * The methods that touch the lists hold synchronized(this), so releaseChapters cannot interleave
 * with a lazy load on another thread.
 */
package com.obdera.chinaacc.ebook.read.data;

import android.content.Context;
import android.util.Log;

import com.obdera.chinaacc.ebook.read.layout.PageElement;
import com.obdera.chinaacc.ebook.read.media.ContentParser;
import com.obdera.chinaacc.ebook.read.media.DisplayUtil;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;

import java.util.ArrayList;
import java.util.List;

public class ChapterContent {
    public String baseUrl;
    public boolean loaded;
    private String key = "aaaa";
    public String bookId;
    public String contentName;
    public String contentPath;
    public boolean downloaded = false;
    public boolean hidden = false;
    public int currentIndex = -1;
    public List<PageElement> chapters;
    public String chapterId;
    public List<LineSpan> labels;
    public String htmlDir;
    public int pageCount = 0;
    public long lastAccessTime = 0;
    public String coverUrl;

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Empties and drops chapters so the next getChapters or loadLabels call parses again; labels
     * are left in place, and System.gc() is only a request to the runtime.
     */
    public void releaseChapters() {
        synchronized (this) {
            if (this.chapters != null) {
                this.chapters.clear();
                this.chapters = null;
                System.gc();
            }
        }
    }

    public boolean isChaptersEmpty() {
        synchronized (this) {
            return this.chapters == null || this.chapters.size() == 0;
        }
    }

    /**
     * Returns false when content is null or only whitespace, or when parsing yields no page
     * elements; if chapters are already filled it returns true without parsing.
     */
    public boolean loadLabels(Context context, String content) {
        boolean z = true;
        synchronized (this) {
            if (content == null || content.trim().length() <= 0) {
                Log.d("makeCruLabels", "content is null");
                z = false;
            } else if (this.chapters == null || this.chapters.size() == 0) {
                this.chapters = new ArrayList();
                this.labels = new ArrayList();
                String htmlPath = "";
                // htmlPath is whatever precedes the first "htm" in contentPath, e.g.
                // "book/12/htm/c1.htm" gives "book/12/"; a path with no "htm" is used whole.
                String[] split = this.contentPath == null ? null : this.contentPath.split("htm");
                if (split != null && split.length > 0) {
                    htmlPath = this.contentPath.split("htm")[0];
                }
                ContentParser.parseHtml(context, content, this.chapters, this.labels, htmlPath, this);
                if (this.chapters == null || this.chapters.size() == 0) {
                    z = false;
                }
            }
        }
        return z;
    }

    /**
     * Parses again whenever labels is empty, even if chapters are present, which also replaces
     * chapters. Exceptions are printed and swallowed, so the caller may receive an empty list.
     */
    public List<LineSpan> getLabels(Context context) {
        List<LineSpan> list;
        synchronized (this) {
            if (this.labels == null || this.labels.size() == 0) {
                try {
                    String contentName = "";
                    String htmlPath = "";
                    if (this.contentPath != null) {
                        // contentName is the last "/" segment of contentPath, e.g. "c1.htm"; with
                        // a null contentPath it stays "".
                        String[] split = this.contentPath.split("/");
                        if (split != null && split.length > 0) {
                            contentName = split[split.length - 1];
                        }
                        split = this.contentPath.split("htm");
                        if (split != null && split.length > 0) {
                            htmlPath = this.contentPath.split("htm")[0];
                        }
                    }
                    this.chapters = new ArrayList();
                    this.labels = new ArrayList();
                    // The file read is <buyBookDir or freeBookDir>/<bookId>/htm/<contentName>, and
                    // the same isBuy flag is passed on to readHtml.
                    ContentParser.parseHtml(context, DisplayUtil.readHtml((ReadActivity.isBuy ? ReadActivity.buyBookDir : ReadActivity.freeBookDir) + "/" + ReadActivity.bookId + "/htm/" + contentName, ReadActivity.isBuy), this.chapters, this.labels, htmlPath, this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            list = this.labels;
        }
        return list;
    }

    /**
     * Mirrors getLabels but triggers on an empty chapters list, so a chapter released by
     * releaseChapters is rebuilt here from the file on disk.
     */
    public List<PageElement> getChapters(Context context) {
        List<PageElement> list;
        synchronized (this) {
            if (this.chapters == null || this.chapters.size() == 0) {
                try {
                    String contentName = "";
                    if (this.contentPath != null) {
                        String[] split = this.contentPath.split("/");
                        if (split != null && split.length > 0) {
                            contentName = split[split.length - 1];
                        }
                    }
                    String htmlPath = "";
                    String[] split2 = this.contentPath == null ? null : this.contentPath.split("htm");
                    if (split2 != null && split2.length > 0) {
                        htmlPath = this.contentPath.split("htm")[0];
                    }
                    this.chapters = new ArrayList();
                    this.labels = new ArrayList();
                    ContentParser.parseHtml(context, DisplayUtil.readHtml((ReadActivity.isBuy ? ReadActivity.buyBookDir : ReadActivity.freeBookDir) + "/" + ReadActivity.bookId + "/htm/" + contentName, ReadActivity.isBuy), this.chapters, this.labels, htmlPath, this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            list = this.chapters;
        }
        return list;
    }
}
