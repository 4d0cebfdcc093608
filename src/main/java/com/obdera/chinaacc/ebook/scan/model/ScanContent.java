/*
 * Serializable holder that groups a named content block with its lists of questions, exercises and
 * points. It only stores and returns what is set on it: nothing is validated, derived or copied,
 * and every list is null until its setter runs.
 */
package com.obdera.chinaacc.ebook.scan.model;

import java.io.Serializable;
import java.util.List;

/**
 * 内容
 */
public class ScanContent implements Serializable {
	
	//内容的名称
	private String name;
		//xptitle
	private String title;
	//内容的分组id
	private int paperId;
	//一次最多显示的个数
	private int totalCount;
	//章节id
	private int lessonId;
	//题目
	private List<ScanQuestion> questions;
	//过关题集合
	private List<ScanExercise> exercises;
	//知识点集合
	private List<ScanPoint> points;
	
	public ScanContent() {
		super();
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public int getPaperId() {
		return paperId;
	}
	public void setPaperId(int paperId) {
		this.paperId = paperId;
	}
	public int getLessonId() {
		return lessonId;
	}
	public void setLessonId(int lessonId) {
		this.lessonId = lessonId;
	}
	/**
	 * Returns the stored list reference itself, so a caller that changes it also changes this
	 * object.
	 */
	public List<ScanQuestion> getQuestions() {
		return questions;
	}
	public void setQuestions(List<ScanQuestion> questions) {
		this.questions = questions;
	}
	public List<ScanExercise> getExercises() {
		return exercises;
	}
	public void setExercises(List<ScanExercise> exercises) {
		this.exercises = exercises;
	}
	public int getTotalCount() {
		return totalCount;
	}
	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}
	public List<ScanPoint> getPoints() {
		return points;
	}
	public void setPoints(List<ScanPoint> points) {
		this.points = points;
	}
	
}
