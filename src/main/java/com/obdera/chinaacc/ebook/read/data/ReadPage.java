/*
 * Renders one reader page into a screen-sized bitmap for each of three page types, held as lazily
 * created shared instances. Relative to the (chapter, line) position given to moveTo, type 1 is
 * the previous page, type 2 that position itself and type 3 the next page. moveTo works out the
 * target, then either adopts a supplied bitmap and text or calls loadPage. loadPage paints the
 * activity background, then the page's elements through collectText, then the SelectionManager
 * decorations. status records the outcome, and noteText holds the page's text.
 */
package com.obdera.chinaacc.ebook.read.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.obdera.chinaacc.ebook.read.layout.PageElement;
import com.obdera.chinaacc.ebook.read.layout.TextElement;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtil;

import java.io.File;
import java.util.List;

public class ReadPage {
	private static ReadPage cacheFirst = null;
	private static ReadPage cacheSecond = null;
	private static ReadPage cacheThird = null;

	// 当前页面所在章的索引
	public int chapterIndex = -1;
	// 当前页面在本章中的页索引
	public int lineIndex = -1;

	// 当前页面的状态
	public int status = 0;

	// page type
	private int pageType = 0;

	// 当前页面内容转成的图片
	public Bitmap bitmap;

	/**
	 * Each text run is followed by <labelId>source</labelId>. Set by collectText, or taken as
	 * given from moveTo's text argument.
	 */
	private String noteText;

	// 构造函数
	private ReadPage(int type) {
		pageType = type;
	}

	/**
	 * After this the page has no bitmap until moveTo, reload or reloadChapter builds a new one.
	 */
	public void recycle() {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			System.gc();
		}
		bitmap = null;
	}

	/**
	 * Unlike recycle, this also empties each slot, so the next getInstance builds new pages with
	 * chapterIndex and lineIndex back at -1.
	 */
	public static void recycleAll() {
		if (cacheFirst != null) {
			if (cacheFirst.bitmap != null && !cacheFirst.bitmap.isRecycled()) {
				cacheFirst.bitmap.recycle();
			}
			cacheFirst.bitmap = null;
			cacheFirst = null;
		}
		if (cacheSecond != null) {
			if (cacheSecond.bitmap != null && !cacheSecond.bitmap.isRecycled()) {
				cacheSecond.bitmap.recycle();
			}
			cacheSecond.bitmap = null;
			cacheSecond = null;
		}
		if (cacheThird != null) {
			if (cacheThird.bitmap != null && !cacheThird.bitmap.isRecycled()) {
				cacheThird.bitmap.recycle();
			}
			cacheThird.bitmap = null;
			cacheThird = null;
		}
		System.gc();
	}

	// 移动到某个位置
	public void moveTo(Context context, int x, int y, Bitmap image, String text) {
		// Status values set here: 0 while moving, 1 after full rendering or an adopted bitmap, 2
		// when the chapter's htm file is absent, 3 when there is no neighbouring page, 4 for
		// negative coordinates.
		status = 0;
		// 检查坐标的有效性
		if (x >= 0 && y >= 0) {
			switch (pageType) {
			case 1:
				// 翻到上一页
				if (y > 0) { // 翻到前一页
					chapterIndex = x;
					lineIndex = y - 1;
					break;
				} else if (y == 0 && x > 0) { // 翻到前一章
					// Example: from (2, 0) the previous page is the last line of chapter 1, which
					// is (1, 4) if that chapter has five lines; an empty label list clamps
					// lineIndex to 0.
					chapterIndex = x - 1;
					lineIndex = BookCatalog.getInstance().getPages().get(chapterIndex).getLabels(context).size() - 1;
					lineIndex = lineIndex < 0 ? 0 : lineIndex;
					break;
				}
				// 已是第一页
				chapterIndex = -1;
				lineIndex = -1;
				status = 3;
				bitmap = null;
				return;
			case 2:
				chapterIndex = x;
				lineIndex = y;
				break;
			case 3:
				// 翻到下一页
				if (y < BookCatalog.getInstance().getPages().get(x).getLabels(context).size() - 1) {
					// 下一页在本章内
					chapterIndex = x;
					lineIndex = y + 1;
					break;
				} else if (y >= BookCatalog.getInstance().getPages().get(x).getLabels(context).size() - 1 && x < BookCatalog.getInstance().getPages().size() - 1) { // 翻到下一章
					// Example: at (2, 4) in a five-line chapter the next page is (3, 0); at the
					// last line of the last chapter, status becomes 3 instead.
					chapterIndex = x + 1;
					lineIndex = 0;
					break;
				}

				// 已是最后一页
				chapterIndex = -1;
				lineIndex = -1;
				status = 3;
				bitmap = null;
				return;
			default:
				return;
			}
			// 检查外部图像的有效性
			if (image != null) {
				// A supplied image is used as it is, together with its text, and rendering is
				// skipped.
				bitmap = image;
				noteText = text;
				status = 1;
			} else {
				loadPage(context);
			}
		} else {
			// Negative coordinates are stored unchecked and no bitmap is drawn.
			chapterIndex = x;
			lineIndex = y;
			status = 4;
			bitmap = null;
		}
	}

	// 获取本页实例
	public static ReadPage getInstance(int pageType) {
		switch (pageType) {
		case 1:
			if (cacheFirst == null) {
				cacheFirst = new ReadPage(pageType);
			}
			return cacheFirst;
		case 2:
			if (cacheSecond == null) {
				cacheSecond = new ReadPage(pageType);
			}
			return cacheSecond;
		case 3:
			if (cacheThird == null) {
				cacheThird = new ReadPage(pageType);
			}
			return cacheThird;
		default:
			// Any other type creates a new page on every call and stores it in the type-2 slot.
			ReadPage page = cacheSecond = new ReadPage(pageType);
			return page;
		}
	}

	public String getText() {
		return noteText;
	}

	// 载入当前页面对应的HTML，并转成图片
	private void loadPage(Context context) {
		// An exception while fetching the chapter's labels or elements is printed, and the chapter
		// is then handled as empty.
		List<LineSpan> cLine = null;
		List<PageElement> pg = null;
		try {
			cLine = BookCatalog.getInstance().getPages().get(chapterIndex).getLabels(context);
			pg = BookCatalog.getInstance().getPages().get(chapterIndex).getChapters(context);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Without renderable content the page is still drawn as a background-only bitmap. status
		// becomes 2 only when the htm file named by the last segment of contentPath is missing
		// under the buy or free book directory; otherwise status keeps its earlier value.
		if (cLine == null || cLine.size() == 0 || pg == null || pg.size() == 0 || lineIndex < 0 || lineIndex >= cLine.size()) {
			String htmName = "";
			if (chapterIndex >= 0 && BookCatalog.getInstance().getPages().size() > chapterIndex
					&& BookCatalog.getInstance().getPages().get(chapterIndex) != null
					&& BookCatalog.getInstance().getPages().get(chapterIndex).contentPath != null) {
				String[] temp = BookCatalog.getInstance().getPages().get(chapterIndex).contentPath.split("/");
				if (temp != null && temp.length > 0)
					htmName = temp[temp.length - 1];
			}

			// 检查html页存在
			File htmFile = new File((ReadActivity.isBuy ? ReadActivity.buyBookDir : ReadActivity.freeBookDir) + "/"
					+ ReadActivity.bookId + "/htm/" + htmName);
			if (htmFile == null || !htmFile.exists()) {
				status = 2;
			}
			// 空白页
			bitmap = Bitmap.createBitmap(ReaderStyle.screenWidth, ReaderStyle.screenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawBitmap(
					((ReadActivity) context).getBackgroundBitmap(),
					new Rect(0, 0, ((ReadActivity) context).getBackgroundBitmap().getWidth(), ((ReadActivity) context)
							.getBackgroundBitmap().getHeight()), new Rect(0, 0, ReaderStyle.screenWidth,
							ReaderStyle.screenHeight), new Paint());
			return;
		} else {
			// create bitmap
			bitmap = Bitmap.createBitmap(ReaderStyle.screenWidth, ReaderStyle.screenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			// The background is stretched to the screen first, so the text and then the
			// decorations drawn after it appear on top.
			canvas.drawBitmap(
					((ReadActivity) context).getBackgroundBitmap(),
					new Rect(0, 0, ((ReadActivity) context).getBackgroundBitmap().getWidth(), ((ReadActivity) context)
							.getBackgroundBitmap().getHeight()), new Rect(0, 0, ReaderStyle.screenWidth,
							ReaderStyle.screenHeight), new Paint());
			// 填上了这一页的内容
			collectText(context, canvas, chapterIndex, lineIndex, pageType);
			// 填上笔记,书签什么的
			SelectionManager.getInstance(pageType).drawDecorations(canvas);
			status = 1;
		}
	}

	private void collectText(Context context, Canvas canvas, int chapterIndex, int lineIndex, int pageType) {
		boolean selectCheck = false;
		// selectCheck is passed to every element's draw call and is true only when this page
		// type's selection is empty.
		if (SelectionManager.getInstance(pageType).isEmpty()) {
			selectCheck = true;
		}
		if (!BookCatalog.isValidPosition(context, chapterIndex, lineIndex))
			return;

		List<LineSpan> cLine = null;
		List<PageElement> pg = null;

		cLine = BookCatalog.getInstance().getPages().get(chapterIndex).getLabels(context);
		pg = BookCatalog.getInstance().getPages().get(chapterIndex).getChapters(context);

		if (cLine == null || pg == null || cLine.size() == 0 || pg.size() == 0)
			return;
		// 获得此行开始位置和偏移
		int curEleIndex = cLine.get(lineIndex).startIndex;
		// 只是针对第一段可以有偏移量
		int eleOffset = cLine.get(lineIndex).startOffset;

		// Example: a line starting at element 3, offset 40 draws element 3 from character 40, then
		// elements 4, 5 and on from character 0, until one reports the page full.
		StringBuffer sb = new StringBuffer();

		if (cLine != null && cLine.size() > lineIndex && pg != null) {
			int startY = 0;
			Point startPoint = new Point();
			startPoint.x = ReaderStyle.getSideMargin();
			startPoint.y = startY;
			// 从当前行引用的内容开始，写到一行中完全放不下为止
			do {
				PageElement ele = pg.get(curEleIndex);
				startPoint = ele.draw(context, canvas, startPoint, eleOffset, selectCheck, pageType);
				// 本页已写满
				if (startPoint.x == -1988) {
					String temp = "";
					if (ele.kind == 0) {
						temp = ((TextElement) ele).text.substring(eleOffset, startPoint.y);
						if (StringUtil.isNotEmpty(temp))
							sb.append(temp).append("<labelId>").append(ele.source).append("</labelId>");
					}
					noteText = sb.toString();
					return;
				} else {
					String temp = "";
					if (ele.kind == 0) {
						temp = ((TextElement) ele).text.substring(eleOffset);
						if (StringUtil.isNotEmpty(temp))
							sb.append(temp).append("<labelId>").append(ele.source).append("</labelId>");
					}
					eleOffset = 0;
					curEleIndex++;
				}
			} while (curEleIndex < pg.size());
			// Reached only when every remaining element fit on the page; the collected text is
			// also logged.
			noteText = sb.toString();
			Logger.info("soundplay", this.getClass().getSimpleName() + ":" + sb.toString());
		}
	}

	public void reload(Context context) {
		// Redraws the current position from the chapter data as already loaded.
		loadPage(context);
	}

	public void reloadChapter(Context context) {
		List<ChapterContent> pages = BookCatalog.getInstance().getPages();
		// When chapterIndex lies inside the page list, releaseChapters is called on that chapter
		// before the redraw.
		if (pages != null && chapterIndex >= 0 && chapterIndex < pages.size()) {
			pages.get(chapterIndex).releaseChapters();
		}
		loadPage(context);
	}

}
