/*
 * Serializable result that holds a list of points, a list of name/value items and a total count,
 * with plain accessors and no logic.
 */
package com.obdera.chinaacc.ebook.scan.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 知识点考频及试题提取得分数
 */
public class ScanResult implements Serializable {
	/**
	 * Item is an inner class, not a static one, so each Item is created through a ScanResult
	 * instance (result.new Item()) and keeps a reference to it; serializing an Item also
	 * serializes that ScanResult.
	 */
	public class Item implements Serializable {
		private String name;
		private String value;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

	}

	/**
	 * The fields use the concrete ArrayList type, so the setters accept only an ArrayList and not
	 * other List types.
	 */
	private ArrayList<ScanPoint> points;
	private ArrayList<Item> items;
	private int total;

	public ArrayList<ScanPoint> getPoints() {
		return points;
	}

	public void setPoints(ArrayList<ScanPoint> points) {
		this.points = points;
	}

	public ArrayList<Item> getItems() {
		return items;
	}

	public void setItems(ArrayList<Item> items) {
		this.items = items;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

}
