/*
 * Holds one book's reading appearance as plain fields and getter/setter pairs: font family, size
 * and typeface, text and background colors, background image and indent text. It also holds the
 * book and chapter identity. Static int codes name the page-turn animations.
 */
package com.obdera.chinaacc.ebook.read.data;

/**
 * 阅读设置
 */
public class ReadStyle {
     public String bookId;
    public String cover;
    public String chapterId;
    public String author;
    public String bookName;
    public String chapterName;
    /**
     * These initializers read static fields declared further down, which works because static
     * fields are set before any instance exists. animationType starts as ANIM_SLIDE (1) and
     * pageTurnMode as ANIM_NONE (0).
     */
    public int animationType = ANIM_SLIDE;
    public int pageTurnMode = ANIM_NONE;
    public static int MODE_DEFAULT = 1;
    /**
     * Stays 0 until setFontSize is called.
     */
    private int fontSize;

    public String getFontFamily() {
        return fontFamily;
    }


    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    private String fontFamily;


    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    /** 文字颜色 */
    private String textColor;
    /** 背景颜色 */
    private String backgroundColor;

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }




    public int getFontSize() {
        return fontSize;
    }


    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }


    private String typeface;


    public String getTypeface() {
        return typeface;
    }

    public void setTypeface(String typeface) {
        this.typeface = typeface;
    }

    private String bgImage;

    public String getBgImage() {
        return bgImage;
    }

    public void setBgImage(String bgImage) {
        this.bgImage = bgImage;
    }

    /** 缩进文字 */
    private String indentText;



    public String getIndentText() {
        return indentText;
    }

    public void setIndentText(String indentText) {
        this.indentText = indentText;
    }














    /**
     * Animation codes, with 0 meaning no animation.
     */
    public static int ANIM_SLIDE = 1;
    public static int ANIM_CURL = 2;
    public static int ANIM_COVER = 3;
    public static int ANIM_NONE = 0;
}
