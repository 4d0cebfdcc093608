/*
 * Holds one user's reader preferences for a book as a Serializable bean. The preferences are the
 * background image, font file and name, line spacing and several on/off flags. String fields that
 * start as empty strings read back as "" until set otherwise. The boolean flags all start false.
 */
package com.obdera.chinaacc.ebook.read.data;

import java.io.Serializable;

public class ReaderSettings implements Serializable {
    private String userId;

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(String backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    /**
     * An empty string, not null, means no background image has been chosen.
     */
    private String backgroundImage = "";

    public String getFontFile() {
        return fontFile;
    }

    public void setFontFile(String fontFile) {
        this.fontFile = fontFile;
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    private String fontFile = "";
    private String fontName = "";

    public int getLineSpacing() {
        return lineSpacing;
    }

    public void setLineSpacing(int lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    /**
     * As an int field it starts at 0 until setLineSpacing is called.
     */
    private int lineSpacing;
    /**
     * Has no default, so getBookId returns null until setBookId is called.
     */
    private String bookId;

    public boolean getFullScreen() {
        return fullScreen;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public boolean getShowBrightness() {
        return showBrightness;
    }

    public void setShowBrightness(boolean showBrightness) {
        this.showBrightness = showBrightness;
    }

    /**
     * 夜间模式
     */
    private boolean nightMode = false;

    /**
     * 自动翻页
     */
    private boolean autoTurn = false;



    /**
     * 是否全屏
     */
    private boolean fullScreen = false;
    /**
     * 是否显示亮度
     */
    private boolean showBrightness = false;
    /**
     * 是否显示状态栏
     */
    private boolean showStatusBar = false;


    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getUserId() {
        // Turns a null userId into an empty string, so callers can use the result in comparisons
        // and keys without a null check. getBookId has no such guard.
        return userId == null ? "" : userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }


}
