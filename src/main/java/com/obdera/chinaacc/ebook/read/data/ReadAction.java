/*
 * Plain record for one note, bookmark, comment or question. It holds where the record sits (start
 * and end label ids with character offsets), the book, chapter and page it belongs to, and its
 * text. Static helpers convert type codes between local and server numbering, and setSignContent
 * extracts the summary from a <gg>-delimited string.
 */
package com.obdera.chinaacc.ebook.read.data;

import com.obdera.frame.util.StringUtil;

public class ReadAction {

	public String pageName;
	public int index;
	public int count;

	public static int TYPE_NOTE = 1;
	public static int TYPE_QUESTION = 2;

	public static int EXEC_FLAG_ADD = 1;
	public static int EXEC_FLAG_DELETED = 3;

	public static int STATUS_NONE = 0;
	public static int STATUS_SYNCED = 1;

	public String productId; // 产品id
	public String oid; // 笔记/书签/问答/评论的唯一编号
	public String sid;
	public String chapterName;// 章节名
	public String chapterId; // 章节id
	public String sectionId; // 小节id
	public String sectionName;
	public String date; // 添加时间
	public String userId; // 用户id
	public String bookId; // 书籍id
	public String bookName;
	public String pieceId; // 分册id
	public String pieceName; // 分册名
	/**
	 * ActionCache.fixChapterIds rewrites this for question records from their FAQ entry.
	 */
	public int htmlIndex; // 页号
	public String position; // 笔记/书签位置
	public String signContent;// 笔记/书签的摘要
	public String jsonText;
	public int type = -1; // 类型
	public String noteContent; // 笔记/评论的内容
	public String startLabel;// 开始标签id(String)
	public int startOffSet;// 开始标签偏移量
	public String endLabel;// 结束标签id(String)
	public int endOffSet;// 结束标签偏移量
	public String deleteOid;// 删除笔记的oid
	public String deleteFlag;
	public String label; // 笔记id(note_id)
	public String sourceUrl; // 小节名(selection_name)
	public String faqType;

	public String createTime;
	public String updateTime;

	@Override
	public String toString() {
		return "ReadAction [pid=" + productId + ", oid=" + oid + ", sid=" + sid + ", chapter_name=" + chapterName
				+ ", chapter_id=" + chapterId + ", section_id=" + sectionId + ", date=" + date + ", user_id=" + userId
				+ ", book_id=" + bookId + ", piece_id=" + pieceId + ", piece_name=" + pieceName + ", htmlIndex="
				+ htmlIndex + ", position=" + position + ", signContent=" + signContent + ", jsonText=" + jsonText
				+ ", type=" + type + ", noteContent="
				+ noteContent + ", startLabel=" + startLabel + ", startOffSet=" + startOffSet + ", endLabel=" + endLabel
				+ ", endOffSet=" + endOffSet + ", deleteOid=" + deleteOid + "]";
	}

	/**
	 * Codes 1 to 4 map to 4, 2, 1 and 3; any other code gives -1. toLocalType reverses this
	 * mapping for 1 to 4.
	 */
	public static int toServerType(int typeCode) {
		int serverType = -1;
		switch (typeCode) {
		case 1:
			serverType = 4;
			break;
		case 2:
			serverType = 2;
			break;
		case 3:
			serverType = 1;
			break;
		case 4:
			serverType = 3;
			break;
		default:
			break;
		}
		return serverType;
	}

	/**
	 * Reverse of toServerType: 1 to 4 map to 3, 2, 4 and 1. Any other code gives 0, not the -1
	 * that toServerType returns.
	 */
	public static int toLocalType(int typeCode) {
		int localType = 0;
		switch (typeCode) {
		case 1:
			localType = 3;
			break;
		case 2:
			localType = 2;
			break;
		case 3:
			localType = 4;
			break;
		case 4:
			localType = 1;
			break;
		default:
			break;
		}
		return localType;
	}

	public void setSignContent(String con) {
		// Keeps the second <gg> piece when there is one, so "a<gg>b<gg>c" gives "b". A string
		// without a second piece is kept whole, and input rejected by StringUtil.isNotEmpty leaves
		// signContent unchanged.
		if (StringUtil.isNotEmpty(con)) {
			String[] temp = con.split("<gg>");
			if (temp.length > 1) {
				this.signContent = temp[1];
			} else
				this.signContent = con;
		}
	}
}
