/*
 * Holds one choice of a question: a label, a value, an image path and display text.
 */
package com.obdera.chinaacc.ebook.exam.model;

import java.io.Serializable;

public class QuestionOption implements Serializable {
    public String optionLabel; //题目选项标识
    private String optionValue; //题目选项值
    private String optionImage; //题目选项对应图片地址
    public String optionText; //题目选项描述文本

    public String getOptionValue() {
        return optionValue;
    }

    public void setOptionValue(String optionValue) {
        this.optionValue = optionValue;
    }

    public String getOptionImage() {
        return optionImage;
    }

    public void setOptionImage(String optionImage) {
        this.optionImage = optionImage;
    }

    public String getOptionText() {
        // Treats the literal text "null" as empty and stores "" back in the field. Because
        // optionText is public, a value written straight to the field is cleaned only on the next
        // call to this getter.
        if("null".equals(optionText)){
            optionText = "";
        }
        return optionText;
    }

    public void setOptionText(String optionText) {
        this.optionText = optionText;
    }

    public String getOptionLabel() {
        return optionLabel;
    }

    public void setOptionLabel(String optionLabel) {
        this.optionLabel = optionLabel;
    }
}
