/*
 * Start of one page line: an index into the chapter's element list and a character offset within
 * that element.
 */
package com.obdera.chinaacc.ebook.read.data;

public class LineSpan {
	// 记录每行开始文本的偏移信息

	// 写在这一页，当前元素的下标
	public int startIndex;
	// 在该段中的偏移
	public int startOffset;

	public LineSpan(int index, int offset) {
		this.startIndex = index;
		this.startOffset = offset;
	}
}
