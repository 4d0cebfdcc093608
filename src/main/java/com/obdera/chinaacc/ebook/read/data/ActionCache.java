/*
 * Holds the reader's notes, bookmarks, comments and questions for one chapter, in up to three
 * shared instances chosen by page type, and answers which record covers a tapped position. load
 * and loadChapter first call fixChapterIds to rewrite the page index of every question record from
 * its FAQ entry. They then query ReadRecordDao once per record kind for ReadActivity.bookId. The
 * find methods return the oid of the first covering record. The fill methods write matches into a
 * HitRegion. Positions are compared by label id, with compareChapterIds for dash-separated ids,
 * and by character offset within a label.
 */
package com.obdera.chinaacc.ebook.read.data;

import com.obdera.chinaacc.ebook.faq.entity.Faq;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.frame.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class ActionCache {
	/**
	 * One instance for each of page types 1, 2 and 3, created lazily by getInstance; getDefault
	 * shares the type-2 slot.
	 */
	private static ActionCache cacheFirst = null;
	private static ActionCache cacheSecond = null;
	private static ActionCache cacheThird = null;

	// 当前记录所在位置索引
	private int chapterIndex = -1;

	// 记录列表
	public List<ReadAction> notes = new ArrayList<ReadAction>();
	/**
	 * load and loadChapter replace each list with a new one, so references taken earlier keep the
	 * old contents.
	 */
	public List<ReadAction> marks = new ArrayList<ReadAction>();
	public List<ReadAction> comments = new ArrayList<ReadAction>();
	public List<ReadAction> questions = new ArrayList<ReadAction>();

	public List<Faq> faqItems = new ArrayList<Faq>();

	// 获取当前记录实例
	public static ActionCache getInstance(int pageType) {
		// Types 1, 2 and 3 each have their own instance; any other value falls back to the type-2
		// slot.
		switch (pageType) {
		case 1:
			if (cacheFirst == null) {
				cacheFirst = new ActionCache();
			}
			return cacheFirst;
		case 2:
			if (cacheSecond == null) {
				cacheSecond = new ActionCache();
			}
			return cacheSecond;
		case 3:
			if (cacheThird == null) {
				cacheThird = new ActionCache();
			}
			return cacheThird;
		default:
			return cacheSecond;
		}
	}

	public static ActionCache getDefault() {
		if (cacheSecond == null) {
			cacheSecond = new ActionCache();
		}
		return cacheSecond;
	}

	// 构造函数
	private ActionCache() {
	}

	// 清除所有记录
	public static void clearAll() {
		// Only instances already created are touched. chapterIndex goes back to -1 so that the
		// next loadChapter call reloads instead of being skipped as an unchanged index.
		if (cacheFirst != null) {
			if (cacheFirst.notes != null)
				cacheFirst.notes.clear();
			if (cacheFirst.marks != null)
				cacheFirst.marks.clear();
			if (cacheFirst.comments != null)
				cacheFirst.comments.clear();
			if (cacheFirst.questions != null)
				cacheFirst.questions.clear();
			cacheFirst.chapterIndex = -1;
		}
		if (cacheSecond != null) {
			if (cacheSecond.notes != null)
				cacheSecond.notes.clear();
			if (cacheSecond.marks != null)
				cacheSecond.marks.clear();
			if (cacheSecond.comments != null)
				cacheSecond.comments.clear();
			if (cacheSecond.questions != null)
				cacheSecond.questions.clear();
			cacheSecond.chapterIndex = -1;
		}
		if (cacheThird != null) {
			if (cacheThird.notes != null)
				cacheThird.notes.clear();
			if (cacheThird.marks != null)
				cacheThird.marks.clear();
			if (cacheThird.comments != null)
				cacheThird.comments.clear();
			if (cacheThird.questions != null)
				cacheThird.questions.clear();
			cacheThird.chapterIndex = -1;
		}
	}

	// 直接取另一个实例中列表的引用
	public void copyFrom(ActionCache defaultCopy) {
		// The lists are shared, not copied, so additions or removals through either instance show
		// in both until one of them reloads and gets new lists.
		chapterIndex = defaultCopy.chapterIndex;
		// 获取新的数据
		notes = defaultCopy.notes;
		marks = defaultCopy.marks;
		comments = defaultCopy.comments;
		questions = defaultCopy.questions;
	}

	/**
	 * Reloads every list for the chapterIndex already stored, without the range check that
	 * loadChapter applies.
	 */
	public void load(String userId) {
		// fixChapterIds runs first so that its page-index updates are written before the queries
		// below read records for chapterIndex.
		this.fixChapterIds(userId, ReadActivity.bookId);
		// One query per kind, told apart by the type strings 4, 2, 3 and 8 for notes, marks,
		// comments and questions.
		notes = new ReadRecordDao().getActionsByPage(userId, chapterIndex, ReadActivity.bookId,
				"4");
		marks = new ReadRecordDao().getActionsByPage(userId, chapterIndex, ReadActivity.bookId,
				"2");
		comments = new ReadRecordDao().getActionsByPage(userId, chapterIndex, ReadActivity.bookId,
				"3");
		questions = new ReadRecordDao().getActionsByPage(userId, chapterIndex, ReadActivity.bookId,
				"8");
	}

	/**
	 * A repeated index is ignored, so chapterIndex must be reset (as clearAll does) to force a
	 * reload. An out-of-range index, such as 10 in a 10-page catalog, is stored without querying,
	 * and the lists from the previous chapter stay in place.
	 */
	public void loadChapter(String userId, int chapterIndex) {
		// 通过判断，如果chapterId相同不需要重新载入笔记
		if (chapterIndex != this.chapterIndex) {
			// 载入笔记／标签
			// 检查chapterId的有效性
			if (chapterIndex < 0 || chapterIndex >= BookCatalog.getInstance().getPages().size()) {
				this.chapterIndex = chapterIndex;
			} else {
				this.chapterIndex = chapterIndex;
				this.fixChapterIds(userId, ReadActivity.bookId);
				// get record
				notes = new ReadRecordDao().getActionsByPage(userId, chapterIndex, ReadActivity.bookId,
						"4");
				marks = new ReadRecordDao().getActionsByPage(userId, chapterIndex, ReadActivity.bookId,
						"2");
				comments = new ReadRecordDao().getActionsByPage(userId, chapterIndex, ReadActivity.bookId,
						"3");
				questions = new ReadRecordDao().getActionsByPage(userId, chapterIndex, ReadActivity.bookId,
						"8");
			}
		}
	}

	// 更新问答的页码
	private void fixChapterIds(String userId, String bookId) {
		// Fetches type-8 question records, passing -1 as the page, and for each one takes the
		// first FAQ row with the same oid. The FAQ's section id names the page, or its faq type
		// when the section id is "0". Only ids that the catalog resolves to an index other than -1
		// update htmlIndex and are written back through updatePageIndex.
		List<ReadAction> listReadaAction = new ReadRecordDao().getActionsByPage(userId, -1, bookId,
				"8");
		if (listReadaAction != null) {
			for (ReadAction action : listReadaAction) {
				// 查询此笔记对应的问答翻页的chapterId
				List<Faq> listFaqs = new ReadRecordDao().getFaqsByOid(action.oid);
				if (listFaqs != null && listFaqs.size() > 0) {
					String cid = listFaqs.get(0).getSectionId();
					if (cid.equalsIgnoreCase("0")) {
						cid = listFaqs.get(0).getFaqType();
					}
					int index = BookCatalog.getInstance().indexOfPage(cid);
					if (index != -1) {
						// 保存到用户笔记
						action.htmlIndex = index;
						new ReadRecordDao().updatePageIndex(action);
					}
				}
			}
		}
	}

	// 查找某个位置的笔记，若无返回null
	public String findNoteId(String labelId, int offset) {
		// Returns the oid of the first note in list order that covers (labelId, offset), or null
		// if none does. A note covers the position when it spans several labels and starts at
		// labelId at or before offset, or ends at labelId at or after offset. It also covers it
		// when labelId lies strictly between its start and end labels, or when it sits on one
		// label with startOffSet <= offset <= endOffSet. Example: a note from ("1-2", 5) to
		// ("1-4", 3) matches ("1-2", 7) and ("1-3", 0) but not ("1-2", 2).
		if (notes == null)
			return null;

		for (ReadAction note : notes) {
			if ((note.startLabel.equals(labelId) && note.startOffSet <= offset) && !note.startLabel.equals(note.endLabel)) {
				return note.oid;
			}
			if ((note.endLabel.equals(labelId) && note.endOffSet >= offset) && !note.startLabel.equals(note.endLabel)) {
				return note.oid;
			}
			if ((compareChapterIds(note.startLabel, labelId) < 0 && compareChapterIds(note.endLabel, labelId) > 0)) {
				return note.oid;
			}
			// 此种情况是只有一行，却发现笔记的开始和结束就在这一行
			if ((note.startLabel.equals(note.endLabel) && note.startLabel.equals(labelId)
					&& note.startOffSet <= offset && note.endLabel.equals(labelId) && note.endOffSet >= offset)) {
				return note.oid;
			}
		}
		// 未找到返回NULL
		return null;
	}

	// 查找某个位置的书签，若无返回null
	public String findMarkId(String labelId, int offset) {
		// Same four covering rules as findNoteId, applied to marks.
		if (marks == null)
			return null;

		for (ReadAction mark : marks) {
			if ((mark.startLabel.equals(labelId) && mark.startOffSet <= offset) && !mark.startLabel.equals(mark.endLabel)) {
				return mark.oid;
			}
			if ((mark.endLabel.equals(labelId) && mark.endOffSet >= offset) && !mark.startLabel.equals(mark.endLabel)) {
				return mark.oid;
			}
			if ((compareChapterIds(mark.startLabel, labelId) < 0 && compareChapterIds(mark.endLabel, labelId) > 0)) {
				return mark.oid;
			}
			// 此种情况是只有一行，却发现笔记的开始和结束就在这一行
			if ((mark.startLabel.equals(mark.endLabel) && mark.startLabel.equals(labelId)
					&& mark.startOffSet <= offset && mark.endLabel.equals(labelId) && mark.endOffSet >= offset)) {
				return mark.oid;
			}
		}
		// 未找到返回NULL
		return null;
	}

	// 查找某个位置的评论，若无返回null
	public String findCommentId(String labelId, int offset) {
		// Same four covering rules as findNoteId, applied to comments.
		if (comments == null)
			return null;
		for (ReadAction comment : comments) {
			if ((comment.startLabel.equals(labelId) && comment.startOffSet <= offset)
					&& !comment.startLabel.equals(comment.endLabel)) {
				return comment.oid;
			}
			if ((comment.endLabel.equals(labelId) && comment.endOffSet >= offset)
					&& !comment.startLabel.equals(comment.endLabel)) {
				return comment.oid;
			}
			if ((compareChapterIds(comment.startLabel, labelId) < 0 && compareChapterIds(comment.endLabel, labelId) > 0)) {
				return comment.oid;
			}
			// 此种情况是只有一行，却发现笔记的开始和结束就在这一行
			if ((comment.startLabel.equals(comment.endLabel) && comment.startLabel.equals(labelId)
					&& comment.startOffSet <= offset && comment.endLabel.equals(labelId) && comment.endOffSet >= offset)) {
				return comment.oid;
			}
		}
		// 未找到返回NULL
		return null;
	}

	// 查找某个位置的问答，若无返回null
	public String findQuestionId(String labelId, int offset) {
		// Same four covering rules as findNoteId, applied to questions.
		if (questions == null)
			return null;
		for (ReadAction question : questions) {
			if ((question.startLabel.equals(labelId) && question.startOffSet <= offset)
					&& !question.startLabel.equals(question.endLabel)) {
				return question.oid;
			}
			if ((question.endLabel.equals(labelId) && question.endOffSet >= offset)
					&& !question.startLabel.equals(question.endLabel)) {
				return question.oid;
			}
			if ((compareChapterIds(question.startLabel, labelId) < 0 && compareChapterIds(question.endLabel, labelId) > 0)) {
				return question.oid;
			}
			// 此种情况是只有一行，却发现笔记的开始和结束就在这一行
			if ((question.startLabel.equals(question.endLabel) && question.startLabel.equals(labelId)
					&& question.startOffSet <= offset && question.endLabel.equals(labelId)
					&& question.endOffSet >= offset)) {
				return question.oid;
			}
		}
		// 未找到返回NULL
		return null;
	}

	// 比较两个以“-”分隔的编号：前者大返回正数，前者小返回负数，相等返回0
	public static int compareChapterIds(String params1, String params2) {
		// Equal strings return 0 at once. Otherwise, at the first segment whose text differs, both
		// segments are parsed as integers and their difference is returned, so "1-10" against
		// "1-9" gives 1. A differing segment that is not a number gives 0, so "1-a" and "1-b"
		// count as equal, and so do "01" and "1". When one id is a prefix of the other, the
		// difference in segment count decides: "1-2" against "1-2-3" gives -1.
		int returnV = 0;
		if (params1.equals(params2)) {
			return returnV;
		} else {
			String[] temp1 = params1.split("-");
			String[] temp2 = params2.split("-");
			for (int j = 0; j < temp1.length; j++) {
				if (j < temp2.length) {
					if (!temp1[j].equals(temp2[j])) {
						try {
							returnV = Integer.parseInt(temp1[j]) - Integer.parseInt(temp2[j]);
						} catch (Exception e) {
							returnV = 0;
						}
						return returnV;
					}
				}
			}
			return temp1.length - temp2.length;
		}
	}

	// 填入笔记数据
	public void fillNoteSource(HitRegion hitRegion, int symbolNumber) {
		// Tests the same four covering rules as findNoteId in one condition, since && binds
		// tighter than ||. It does not stop at the first match, so the last covering note in the
		// list sets noteId, and nothing here clears noteId or atNoteEnd.
		if (notes == null || hitRegion == null)
			return;
		for (ReadAction note : notes) {
			if ((note.startLabel.equals(hitRegion.labelId) && note.startOffSet <= hitRegion.offset)
					&& !note.startLabel.equals(note.endLabel)
					|| (note.endLabel.equals(hitRegion.labelId) && note.endOffSet >= hitRegion.offset)
					&& !note.startLabel.equals(note.endLabel)
					|| (compareChapterIds(note.startLabel, hitRegion.labelId) < 0 && compareChapterIds(note.endLabel,
							hitRegion.labelId) > 0)
					// 此种情况是只有一行，却发现笔记的开始和结束就在这一行
					|| (note.startLabel.equals(note.endLabel) && note.startLabel.equals(hitRegion.labelId)
							&& note.startOffSet <= hitRegion.offset && note.endLabel.equals(hitRegion.labelId) && note.endOffSet >= hitRegion.offset)) {
				hitRegion.noteId = note.oid;

				// 填充状态：在末尾
				if (hitRegion.labelId.equalsIgnoreCase(note.endLabel)
						&& (hitRegion.offset == note.endOffSet // 点击完全等于结尾
						|| (hitRegion.offset == symbolNumber && // 点击到了页面的结尾，但是笔记的结尾没有显示
						note.endOffSet > symbolNumber))) {
					hitRegion.atNoteEnd = true;
				}
			}
		}
	}

	// 填入书签数据
	public void fillMarkSource(HitRegion hitRegion) {
		if (marks == null || hitRegion == null)
			return;
		for (ReadAction mark : marks) {
			// Four separate checks using the findMarkId rules. Each match overwrites markId, so
			// the last matching mark wins, and no end flag is kept.
			if ((mark.startLabel.equals(hitRegion.labelId) && mark.startOffSet <= hitRegion.offset)
					&& !mark.startLabel.equals(mark.endLabel)) {
				hitRegion.markId = mark.oid;
			}
			if ((mark.endLabel.equals(hitRegion.labelId) && mark.endOffSet >= hitRegion.offset)
					&& !mark.startLabel.equals(mark.endLabel)) {
				hitRegion.markId = mark.oid;
			}
			if ((compareChapterIds(mark.startLabel, hitRegion.labelId) < 0 && compareChapterIds(mark.endLabel,
					hitRegion.labelId) > 0)) {
				hitRegion.markId = mark.oid;
			}
			// 此种情况是只有一行，却发现笔记的开始和结束就在这一行
			if ((mark.startLabel.equals(mark.endLabel) && mark.startLabel.equals(hitRegion.labelId)
					&& mark.startOffSet <= hitRegion.offset && mark.endLabel.equals(hitRegion.labelId) && mark.endOffSet >= hitRegion.offset)) {
				hitRegion.markId = mark.oid;
			}

		}
	}

	// 填入书评数据
	public void fillCommentSource(HitRegion hitRegion) {
		if (comments == null || hitRegion == null)
			return;
		for (ReadAction comment : comments) {

			// Same overwrite behaviour as fillMarkSource, writing commentId.
			if ((comment.startLabel.equals(hitRegion.labelId) && comment.startOffSet <= hitRegion.offset)
					&& !comment.startLabel.equals(comment.endLabel)) {
				hitRegion.commentId = comment.oid;
			}
			if ((comment.endLabel.equals(hitRegion.labelId) && comment.endOffSet >= hitRegion.offset)
					&& !comment.startLabel.equals(comment.endLabel)) {
				hitRegion.commentId = comment.oid;
			}
			if ((compareChapterIds(comment.startLabel, hitRegion.labelId) < 0 && compareChapterIds(comment.endLabel,
					hitRegion.labelId) > 0)) {
				hitRegion.commentId = comment.oid;
			}
			// 此种情况是只有一行，却发现笔记的开始和结束就在这一行
			if ((comment.startLabel.equals(comment.endLabel) && comment.startLabel.equals(hitRegion.labelId)
					&& comment.startOffSet <= hitRegion.offset && comment.endLabel.equals(hitRegion.labelId) && comment.endOffSet >= hitRegion.offset)) {
				hitRegion.commentId = comment.oid;
			}
		}
	}

	// 填入问答数据
	public void fillQuestionSource(HitRegion hitRegion, int symbolNumber) {
		if (questions == null || hitRegion == null)
			return;
		for (ReadAction question : questions) {
			// Mirrors fillNoteSource: the last covering question sets questionId, and
			// atQuestionEnd uses the same end-of-record or end-of-page test.
			if ((question.startLabel.equals(hitRegion.labelId) && question.startOffSet <= hitRegion.offset)
					&& !question.startLabel.equals(question.endLabel)
					|| (question.endLabel.equals(hitRegion.labelId) && question.endOffSet >= hitRegion.offset)
					&& !question.startLabel.equals(question.endLabel)
					|| (compareChapterIds(question.startLabel, hitRegion.labelId) < 0 && compareChapterIds(question.endLabel,
							hitRegion.labelId) > 0)
					// 此种情况是只有一行，却发现笔记的开始和结束就在这一行
					|| (question.startLabel.equals(question.endLabel) && question.startLabel.equals(hitRegion.labelId)
							&& question.startOffSet <= hitRegion.offset && question.endLabel.equals(hitRegion.labelId) && question.endOffSet >= hitRegion.offset)) {
				hitRegion.questionId = question.oid;

				// 填充状态：在末尾
				if (hitRegion.labelId.equalsIgnoreCase(question.endLabel)
						&& (hitRegion.offset == question.endOffSet // 点击完全等于结尾
						|| (hitRegion.offset == symbolNumber && // 点击到了页面的结尾，但是笔记的结尾没有显示
						question.endOffSet > symbolNumber))) {
					hitRegion.atQuestionEnd = true;
				}
			}
		}
	}

	public static int resolveChapterId(String chapterId1, String chapterId2, String fromPage) {
		// Uses the first usable id in the order fromPage, chapterId2, chapterId1. An id is skipped
		// if StringUtil.isNotEmpty rejects it or it equals "0", and if none is usable the empty
		// string is looked up. Example: fromPage "0", chapterId2 "" and chapterId1 "12" look up
		// page "12".
		String dstPage = fromPage;
		if (!StringUtil.isNotEmpty(dstPage) || dstPage.equalsIgnoreCase("0")) {
			if (StringUtil.isNotEmpty(chapterId2) && !chapterId2.equalsIgnoreCase("0")) {
				dstPage = chapterId2;
			} else if (StringUtil.isNotEmpty(chapterId1) && !chapterId1.equalsIgnoreCase("0")) {
				dstPage = chapterId1;
			} else {
				dstPage = "";
			}
		}
		return BookCatalog.getInstance().indexOfPage(dstPage);
	}
}
