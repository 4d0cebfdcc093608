/*
 * Small helpers for showing questions: question type checks, Chinese numerals, and numbering a
 * question list in display order.
 */
package com.obdera.chinaacc.ebook.exam.calc;

import com.obdera.chinaacc.ebook.exam.model.MemberQuesBean;
import com.obdera.chinaacc.ebook.exam.model.QuestionInfo;

import java.util.HashMap;
import java.util.List;

public class QuestionUtils {

	/** 是否是单选题 */
	public static boolean isTypeOne(int quesTypeId) {
		return quesTypeId == 1;
	}

	/** 是否是多选题 */
	public static boolean isTypeTwo(int quesTypeId) {
		return quesTypeId == 2;
	}

	/** 是否是简答题 */
	public static boolean isTypeThree(int quesTypeId) {
		return quesTypeId == 3;
	}

	/** 数字转成汉字 */
	public static String toChineseNumeral(int count) {
		// Any count outside 1 to 20, including zero and negatives, yields an empty string.
		String result = "";
		switch (count) {
		case 1:
			result = "一";
			break;
		case 2:
			result = "二";
			break;
		case 3:
			result = "三";
			break;
		case 4:
			result = "四";
			break;
		case 5:
			result = "五";
			break;
		case 6:
			result = "六";
			break;
		case 7:
			result = "七";
			break;
		case 8:
			result = "八";
			break;
		case 9:
			result = "九";
			break;
		case 10:
			result = "十";
			break;
		case 11:
			result = "十一";
			break;
		case 12:
			result = "十二";
			break;
		case 13:
			result = "十三";
			break;
		case 14:
			result = "十四";
			break;
		case 15:
			result = "十五";
			break;
		case 16:
			result = "十六";
			break;
		case 17:
			result = "十七";
			break;
		case 18:
			result = "十八";
			break;
		case 19:
			result = "十九";
			break;
		case 20:
			result = "二十";
			break;
		}
		return result;
	}

    /**
     * Writes display indexes onto each bean in list order. It returns, for each parent ID, how
     * many consecutive children the last run of that parent had.
     */
    public static HashMap<String, Integer> numberQuestions(List<MemberQuesBean> questions) {
        HashMap<String, Integer> questionMap = new HashMap<String, Integer>();
        if (null != questions) {
            int itemIndex = -1;
            String lastQuesSource = "";
            int mainIndex = -1;
            int subIndex = -1;
            int lastViewType = -1;
            String quesSource;
            for (int i = 0; i < questions.size(); i++) {
                MemberQuesBean quesInfo = questions.get(i);
                quesInfo.setPageIndex(i);
                quesSource = quesInfo.getQuestionSource();
                // A questionSource of "0" marks a standalone question. Any other value is the
                // parent ID, and consecutive children of one parent form a group.
                if (!"0".equals(quesSource)) { // 有父问题
                    if (lastQuesSource.equals(quesSource)) {
                        subIndex++;
                    } else {
                        lastQuesSource = quesSource;
                        // The first group starts at its list position and later groups count up by
                        // one. Example: standalone X, then C1 and C2 with parent P, gives C1 main
                        // 1, sub 0 and C2 main 1, sub 1, and the map holds P → 2.
                        if (mainIndex == -1) {
                            mainIndex = i;
                        } else {
                            mainIndex++;
                        }
                        subIndex = 0;
                    }
                    quesInfo.setChapterIndex(mainIndex);
                    quesInfo.setSectionIndex(subIndex);
                    questionMap.put(quesSource, subIndex + 1);
                    QuestionInfo parentQues = quesInfo.getParentQues();
                    // itemIndex counts view-type changes, using the parent's view type for
                    // children. lastViewType starts at -1, so the first question gets 0. In the
                    // example, X gets 0, C1 gets 1 if its parent's view type differs from X's, and
                    // C2 keeps 1.
                    if (null != parentQues && lastViewType != parentQues.getQuesViewType()) {
                        lastViewType = parentQues.getQuesViewType();
                        itemIndex++;
                    }
                } else {
                    if (lastViewType != quesInfo.getQuesViewType()) {
                        lastViewType = quesInfo.getQuesViewType();
                        itemIndex++;
                    }
                }
                // Standalone questions get no chapter or section index here; only the page index
                // and this counter are set for them.
                quesInfo.setSubQuesCount(itemIndex);
            }
        }
        return questionMap;
    }
}
