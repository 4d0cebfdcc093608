/*
 * Orders exam questions by three keys in turn: status, then view type, then numeric difficulty. A
 * later key is used only when the earlier ones tie. When a question's source is not "0", its
 * status and view type are read from its parent question, so such questions need a non-null
 * parent.
 */
package com.obdera.chinaacc.ebook.exam.calc;

import android.text.TextUtils;

import com.obdera.chinaacc.ebook.exam.model.MemberQuesBean;

import java.util.Comparator;

/**
 * 题目排序
 *
 */
public class QuesComparator implements Comparator {

    /**
     * The raw Comparator casts both arguments, so any element that is not a MemberQuesBean throws
     * ClassCastException.
     */
    @Override
    public int compare(Object arg0, Object arg1) {
        // arg1-arg0 为降序
        return compareQuestions((MemberQuesBean) arg0, (MemberQuesBean) arg1);
    }

    // q1-q2
    public int compareQuestions(MemberQuesBean q1, MemberQuesBean q2) {
        int result = 0;
        // If either question is null, the pair counts as equal instead of throwing.
        if (q1 == null || q2 == null) {
            return result;
        }

        // 按题目状态排序
        result = compareScore(q1, q2);
        // compareScore uses Integer.compare, so a status tie shows up here as 0 and falls through
        // to the view-type comparison.
        if (result == -10000 || result == 0) {
            // 按题型排序
            result = compareRank(q1, q2);
        }
        if (result == 0) {
            // 按题目难度排序
            int tem = compareSerial(q1, q2);
            // -10000 means a difficulty was null. In that case the result stays 0 and the pair is
            // left tied.
            if (tem != -10000) {
                result = tem;
            }

        }
        return result;
    }

    // 无法比较时返回-10000
    private int compareSerial(MemberQuesBean q1, MemberQuesBean q2) {
        String serial1 = q1.getDifficulty();
        String serial2 = q2.getDifficulty();
        int difference = -10000;
        if (serial1 != null && serial2 != null) {
            int num1 = 0;
            int num2 = 0;
            try {
                // An empty or non-numeric difficulty counts as 0. For "3" against "abc" the result
                // is 3 - 0 = 3, so the first question sorts after the second.
                num1 = TextUtils.isEmpty(serial1) ? 0 : Integer.parseInt(serial1);
            } catch (NumberFormatException e) {
            }
            try {
                num2 = TextUtils.isEmpty(serial2) ? 0 : Integer.parseInt(serial2);
            } catch (NumberFormatException e) {
            }
            difference = num1 - num2;
        }
        return difference;
    }

    // 比较题型
    private int compareRank(MemberQuesBean q1, MemberQuesBean q2) {
        int rand1 = 0;
        int rand2 = 0;
        // 题型获取有区别
        if ("0".equals(q1.getQuestionSource())) {
            rand1 = q1.getQuesViewType();
        } else {
            rand1 = q1.getParentQues().getQuesViewType();
        }

        if ("0".equals(q2.getQuestionSource())) {
            rand2 = q2.getQuesViewType();
        } else {
            rand2 = q2.getParentQues().getQuesViewType();
        }

        // A positive difference puts q1 after q2, which gives ascending view type.
        return rand1 - rand2;
    }

    private int compareScore(MemberQuesBean q1, MemberQuesBean q2) {
        int temValue1 = 0;
        int temValue2 = 0;
        if ("0".equals(q1.getQuestionSource())) {
            temValue1 = q1.getStatus();
        } else {
            temValue1 = q1.getParentQues().getStatus();
        }

        if ("0".equals(q2.getQuestionSource())) {
            temValue2 = q2.getStatus();
        } else {
            temValue2 = q2.getParentQues().getStatus();
        }

        // 按状态升序比较，未做题目（状态0）也参与比较
        // 保证排序顺序一致
        return Integer.compare(temValue1, temValue2);
    }

}
