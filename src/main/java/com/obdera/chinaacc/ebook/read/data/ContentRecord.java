/*
 * Plain record whose content string can be broken into three parts by splitContent.
 */
package com.obdera.chinaacc.ebook.read.data;

public class ContentRecord {
    public String author;
    public String category;
    public String content;
    public String extra;
    public String firstPart;
    public String id;
    public String secondPart;
    public String source;
    public String summary;
    public String thirdPart;
    public String title;
    public int type;
    public String version;
    public int order;

    /**
     * Parts start as "" so a record that is never split, or whose content has fewer pieces, never
     * exposes null parts.
     */
    public ContentRecord() {
        this.firstPart = "";
        this.secondPart = "";
        this.thirdPart = "";
    }

    /**
     * Splits on "<gg>" and keeps only the first three pieces, e.g. "a<gg>b" sets firstPart "a" and
     * secondPart "b" and leaves thirdPart ""; a null content changes nothing.
     */
    public void splitContent() {
        if (this.content != null) {
            int i = 0;
            for (String str : this.content.split("<gg>")) {
                if (i == 0) {
                    this.firstPart = str;
                } else if (i == 1) {
                    this.secondPart = str;
                } else if (i == 2) {
                    this.thirdPart = str;
                }
                i++;
            }
        }
    }
}
