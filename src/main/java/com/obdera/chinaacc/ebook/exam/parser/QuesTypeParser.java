/*
 * Converts the server's question type JSON into ExamCourseInfo objects, storing each field in a
 * reused ExamCourseInfo property. parseQuesTypes returns null for a null or empty array, and
 * otherwise a list with one entry per element in array order. parseQuesType returns null for a
 * null object.
 */
package com.obdera.chinaacc.ebook.exam.parser;

import com.obdera.chinaacc.ebook.exam.model.ExamCourseInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuesTypeParser {
	public ExamCourseInfo parseQuesType(JSONObject jsonQuesType) {
		ExamCourseInfo quesTypeBean = null;

		if (jsonQuesType != null) {
			quesTypeBean = new ExamCourseInfo();
			quesTypeBean.setCourseName(jsonQuesType.optString("quesTypeID"));// 使用courseName存储quesTypeID
			quesTypeBean.setTeacher(jsonQuesType.optString("createTime"));// 使用teacher存储createTime
			// paperTypeName goes into startDate and quesViewType, as a string, into endDate.
			quesTypeBean.setStartDate(jsonQuesType.optString("paperTypeName"));
			quesTypeBean
					.setEndDate(jsonQuesType.optString("quesViewType"));
			quesTypeBean.setCoverUrl(jsonQuesType.optString("status"));// 使用coverUrl存储status
			quesTypeBean.setDescription(jsonQuesType.optString("description"));
			quesTypeBean.setCategory(jsonQuesType.optString("sequence"));// 使用category存储sequence
			quesTypeBean.setLevel(jsonQuesType.optString("viewTypeName"));// 使用level存储viewTypeName
			quesTypeBean.setRemark(jsonQuesType.optString("creator"));// 使用remark存储creator
		}
		return quesTypeBean;
	}

	public List<ExamCourseInfo> parseQuesTypes(JSONArray jsonQuesTypes)
			throws JSONException {
		ExamCourseInfo quesType;

		List<ExamCourseInfo> quesTypes = null;

		if (jsonQuesTypes != null && jsonQuesTypes.length() > 0) {
			quesTypes = new ArrayList<ExamCourseInfo>();

			int len = jsonQuesTypes.length();

			for (int i = 0; i < len; i++) {
				// getJSONObject throws JSONException when an element is not an object, so one bad
				// entry fails the whole list.
				quesType = parseQuesType(jsonQuesTypes.getJSONObject(i));
				quesTypes.add(quesType);
			}
		}
		return quesTypes;
	}
}
