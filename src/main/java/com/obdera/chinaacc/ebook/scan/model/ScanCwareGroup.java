/*
 * Serializable slice of a courseware list: a total count, a starting index and the ScanCware
 * entries of that slice, plus a title.
 */
package com.obdera.chinaacc.ebook.scan.model;

import java.io.Serializable;
import java.util.List;

/**
 * 课件
 */
public class ScanCwareGroup implements Serializable {

		// 课件总数
		private int total;
		// 课件起始
		private int index;
		/**
		 * Write-only: no method reads the title back.
		 */
		private String title;
		private List<ScanCware> cwares;

		public int getTotal() {
			return total;
		}

		public void setTotal(int total) {
			this.total = total;
		}

		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public List<ScanCware> getCwares() {
			return cwares;
		}

		public void setCwares(List<ScanCware> cwares) {
			this.cwares = cwares;
		}

}
