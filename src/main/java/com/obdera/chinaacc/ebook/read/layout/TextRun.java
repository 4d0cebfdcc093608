/*
 * Lays out one table cell inside a right boundary, wrapping it into rows. A plain cell places its
 * text glyph by glyph, while a cell with children hands each child to that child's bounded layout.
 * Both entry points skip the first range rows, which were shown on an earlier page, by counting
 * them without drawing or moving down. They then return the total rows used including the skipped
 * ones, or its negation when the next row would pass the page bottom. layoutAndDraw paints while
 * it counts, and when select is on it records each drawn glyph's box for text selection.
 */
package com.obdera.chinaacc.ebook.read.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.obdera.chinaacc.ebook.read.data.ActionCache;
import com.obdera.chinaacc.ebook.read.data.HitRegion;
import com.obdera.chinaacc.ebook.read.data.ReaderStyle;
import com.obdera.chinaacc.ebook.read.data.SelectionManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 行段落
 */
public class TextRun{
	/**
	 * When this is null or empty the cell is treated as plain text, so text must then be non-null.
	 */
	public List<PageElement> children = new ArrayList<PageElement>();
	public String text;
	/**
	 * Paired with a glyph index to look up notes and marks for selected text.
	 */
	public String tag;

	/**
	 * 重新分布并绘制
	 * @param width  单元格右边界
	 * @param start  起始坐标
	 * @return >0 该单元格所占行数  	<=0 超出页面底部，为已占行数的相反数
	 */
	public int layoutAndDraw(Context context, Canvas canvas, int width, Point start, int range,boolean select, int note) {
		if(children==null||children.size()==0){//单元格为文本
			Paint p = ReaderStyle.getTextPaint(context);

			float widths[] = new float[text.length()];
			p.getTextWidths(text, widths);

			int x = start.x;  //起始坐标
			int y = start.y;
			
			int rt = 0;

			// A start below the page bottom uses no rows.
			if(y + ReaderStyle.getTopMargin() > ReaderStyle.screenHeight){
				rt = 0;//超出页面底部，不绘制
			}else{
				rt = 1;

				for(int i = 0; i < widths.length; i++){
					// The test is strictly less than the right boundary, so a glyph that would end
					// exactly on it wraps.
					if(x + widths[i] < width){
						//未到单元格右边界，同一行继续
						if(rt > range){
							canvas.drawText(text, i, i + 1, x, y, p);  //绘制文字

							// Selection box for the glyph: from one font size above the baseline
							// down to the baseline, both edges shifted 4 pixels down.
							if(select){
								/*
								 * 高亮显示  用于文本选择
								 */
								saveMark(i, new Rect(x, y - ReaderStyle.getFontSize() + 4, (int)(x + widths[i]), y + 4), note);
							}
						}
						x = (int)(x + widths[i]);
					}else{
						// Wrapping from a visible row moves the baseline down, and stopping at the
						// bottom returns -rt, the rows already used.
						if(rt > range){
							//另起一行  单元格内换行
							y += ReaderStyle.getFontSize() + ReaderStyle.getLineHeight();//纵向坐标下移
							if(y + ReaderStyle.getTopMargin() > ReaderStyle.screenHeight){
								return 0 - rt;//超出页面底部
							}
							rt++;
							x = start.x;  //重置横向坐标

                            canvas.drawText(text, i, i + 1, x, y, p);

                            if (select) {
                                saveMark(i, new Rect(x, y - ReaderStyle.getFontSize() + 4, (int) (x + widths[i]), y + 4), note);
                            }

                            x = (int) (x + widths[i]);//x行进
						}else if(rt == range){
							
							rt = rt + 1;
							x = start.x;
							canvas.drawText(text, i, i + 1, x, y, p);
							
							if(select){
								saveMark(i, new Rect(x, y - ReaderStyle.getFontSize() + 4, (int)(x + widths[i]), y + 4), note);
							}
							
							x = (int)(x + widths[i]);
							
						}else if(rt < range){
							
							rt = rt + 1;	//presence for counting
							// Still skipping: the row is counted and begins with this glyph's
							// width, and nothing is drawn.
							x = (int)(start.x + widths[i]);
							
						}
					}
				}
			}
			return rt;
		}else{//单元格为非文本  图片 链接 脚注
			// A negative range means the skipped rows are already past, so it is clamped to add
			// nothing to the row arithmetic below.
			if(range < 0){
				range = 0;
			}
			int left = start.x;
			int top = start.y;
			int ret = 0;
			// p aliases start, so the children move the caller's Point as the pen advances.
			Point p = start;

			if(top + ReaderStyle.getTopMargin() <= ReaderStyle.screenHeight){//未超出下边界
				ret = 0;
				Iterator<PageElement> it = children.iterator();
				while(it.hasNext()){
					// Each child is bounded by left and width, and gets range - ret as the rows it
					// must still skip.
					p = it.next().drawWithBounds(context, canvas, p, 0, select, note, left, width, range - ret);
					
					if(p.x == -1988){//本页已排满
						// Rows are the ceiling of the y drop over one row step, plus the skipped
						// range; e.g. a 40-pixel step and a 50-pixel drop give 2 + range.
						return 0 - ((p.y - top + ReaderStyle.getFontSize() + ReaderStyle.getLineHeight() - 1) / (ReaderStyle.getFontSize() + ReaderStyle.getLineHeight()) + range);
					}else if(p.y < 0){//需要换行
						// A negative y from a child carries a row count; one is taken off it when
						// the pen ended past left, then y returns to top for the next child.
						if(p.x > left){
							p.y++;
						}
						ret = ret - p.y;
						p.y = top;
					}else{
						// A normal return replaces ret with the rows implied by the pen's y
						// instead of adding to it.
						ret = (p.y - top + ReaderStyle.getFontSize() + ReaderStyle.getLineHeight() - 1) / (ReaderStyle.getFontSize() + ReaderStyle.getLineHeight()) + range;
					}
				}
				if(p.x > left){//最后一行未满也占一行
					ret++;
				}
				return ret;
			}
			// 0 when the cell starts below the page bottom.
			return ret;
		}
	}
	
	
	/**
	 * 仅排版，不绘制
	 * @param width  单元格右边界
	 * @param start  起始坐标
	 * @return >0 该单元格所占行数  	<=0 超出页面底部，为已占行数的相反数
	 */
	public int measureRun(Context context, int width, Point start, int range) {
		if(children==null||children.size()==0){
			Paint p = ReaderStyle.getTextPaint(context);
			
			float widths[] = new float[text.length()];
			p.getTextWidths(text, widths);
			
			int x = start.x;
			int y = start.y;
			
			// The count starts at 1 and nothing is drawn; the wrap branches move x as
			// layoutAndDraw does, so both return the same count for the same input.
			int rt = 1;
			if(y + ReaderStyle.getTopMargin() > ReaderStyle.screenHeight){
				rt = 0;
			}else{
				for(int i = 0; i < widths.length; i++){
					if(x + widths[i] < width){
						x = (int)(x + widths[i]);
					}else{
						if(rt > range){
							y += ReaderStyle.getFontSize() + ReaderStyle.getLineHeight();
							if(y + ReaderStyle.getTopMargin() > ReaderStyle.screenHeight){
								//超出页面底部
								return 0 - rt;
							}
							rt = rt + 1;
							x = (int)(start.x + widths[i]);
						}else if(rt == range){
							
							rt = rt + 1;
							x = start.x;
							x = (int)(start.x + widths[i]);
							
						}else if(rt < range){
							
							rt = rt + 1;
							x = (int)(start.x + widths[i]);
							
						}
					}
				}
			}
			return rt;
		}else{
			if(range < 0){
				range = 0;
			}
			int left = start.x;
			int top = start.y;
			int ret = 0;
			Point p = start;
			if(top + ReaderStyle.getTopMargin() <= ReaderStyle.screenHeight){
				ret = 0;
				Iterator<PageElement> it = children.iterator();
				while(it.hasNext()){
					// Same child walk as layoutAndDraw, through measureWithBounds.
					p = it.next().measureWithBounds(context, p, 0, left, width, range - ret);
					if(p.x == -1988){//本页已排满
						return 0 - ((p.y - top + ReaderStyle.getFontSize() + ReaderStyle.getLineHeight() - 1) / (ReaderStyle.getFontSize() + ReaderStyle.getLineHeight()) + range);
					}else if(p.y < 0){//需要换行
						if(p.x > left){
							p.y++;
						}
						ret = ret - p.y;
						p.y = top;
					}else{
						ret = (p.y - top + ReaderStyle.getFontSize() + ReaderStyle.getLineHeight() - 1) / (ReaderStyle.getFontSize() + ReaderStyle.getLineHeight()) + range;
					}
				}
				if(p.x > left){
					ret++;
				}
				return ret;
			}
			return ret;
		}
	}
	
	/**
	 * Records one glyph's screen box and index, attaching any note, mark, comment and question ids
	 * that the cache for this note holds for tag and index, then adds it to that note's
	 * SelectionManager.
	 */
	private void saveMark(int i, Rect rect, int note){
		HitRegion hr = new HitRegion(tag, rect, i);
		hr.noteId = ActionCache.getInstance(note).findNoteId(tag, i);
		hr.markId = ActionCache.getInstance(note).findMarkId(tag, i);
		hr.commentId = ActionCache.getInstance(note).findCommentId(tag, i);
		hr.questionId = ActionCache.getInstance(note).findQuestionId(tag, i);
		SelectionManager.getInstance(note).addItem(hr);
	}
	
}
