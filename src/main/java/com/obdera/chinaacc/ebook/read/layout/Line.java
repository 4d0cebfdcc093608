/*
 * Lays out one table row made of TextRun cells, giving each cell its own column slice and merging
 * the cells' row counts into one result for Paragraph. drawSegments also paints the row's vertical
 * rules and its top rule, while measureSegments does the same counting without a Canvas. Both
 * return how many text rows the row spans, or the negated count when the page bottom was reached.
 */
package com.obdera.chinaacc.ebook.read.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;

import com.obdera.chinaacc.ebook.read.data.ReaderStyle;

import java.util.List;

/**
 * 行排版
 */
public class Line{
	/**
	 * One cell per column: index i is paired with columnWidths.get(i), so a line must not hold
	 * more cells than there are widths.
	 */
	public List<TextRun> segments;  //行内片段
	public String label;
	
	/**
	 * 绘制行内片段
	 * @param start  起始坐标
	 * @return  >0 该行所占行数   <=0 超出页面底部，为已占行数的相反数
	 */
	public int drawSegments(Context context, Canvas canvas, List<Integer> columnWidths,//列宽
							Point start, int range, boolean select, int note) {
		int left = start.x;
		int top = start.y;
		int next = 0;
		// Shared by all cells and reset before each call, because a cell with children moves the
		// Point it is given.
		Point rt = new Point(left, top);

		if(top + ReaderStyle.getTopMargin() <= ReaderStyle.screenHeight){//未超出下边界
			for(int i = 0; i < segments.size(); i++){//单元格循环
				// left becomes this cell's right boundary, and rt.x steps back by the same width
				// to the cell's left edge.
				left += columnWidths.get(i);
				rt.x = left - columnWidths.get(i);//左边界
				rt.y = top;//上边界
				int nt = segments.get(i).layoutAndDraw(context, canvas, left, rt, range, select, note);

				// Merge rule: positive counts keep the largest, but once any cell returns a
				// non-positive count the smallest one wins and later positive counts are ignored;
				// e.g. cells returning 2, -1, 3 give -1.
				if(nt > 0){//单元格已排完，取最大行数
					if(next >= 0){
						if(next < nt){
							next = nt;
						}	
					}
				}else{//超出页面底部，取最小值
					if(next >= nt){
						next = nt;
					}
				}
			}

			// Rules are drawn only when the row reaches past the range rows already skipped on
			// earlier pages.
			if(next == 0){
				//无内容
			}else if(Math.abs(next) > range){
				//绘制表格线
				int left_line = ReaderStyle.getSideMargin();//左线
				int down_line = top - ReaderStyle.getFontSize() - ReaderStyle.getLineHeight() / 2;//上线（单元格上边界）
				if(down_line < ReaderStyle.getTopMargin()){
					down_line = ReaderStyle.getTopMargin();//不超出画面上边距
				}
				for(int i = 0; i < columnWidths.size(); i++){
					left_line += columnWidths.get(i);

					// Each vertical rule ends half a line gap below the last visible text row;
					// e.g. next = 3 with range = 1 puts that row one row step below top.
					canvas.drawLine(left_line, down_line, left_line, 
							top + (Math.abs(next) - 1 - (range > 0 ? range : 0)) * (ReaderStyle.getFontSize() + ReaderStyle.getLineHeight()) + ReaderStyle.getLineHeight() / 2, 
							ReaderStyle.getTextPaint(context));
				}

				canvas.drawLine(ReaderStyle.getSideMargin(), down_line, ReaderStyle.getSideMargin(), 
						top + (Math.abs(next) - 1 - (range > 0 ? range : 0)) * (ReaderStyle.getFontSize() + ReaderStyle.getLineHeight()) + ReaderStyle.getLineHeight() / 2, 
						ReaderStyle.getTextPaint(context));

				// The top rule runs from the side margin to the last column's right edge; the
				// table's bottom rule is drawn by Paragraph.
				canvas.drawLine(ReaderStyle.getSideMargin(), down_line, left_line, down_line, ReaderStyle.getTextPaint(context));
			}
		}
		return next;
	}

	public int measureSegments(Context context, List<Integer> columnWidths, 
							   Point start, int range){
		int left = start.x;
		int top = start.y;
		int next = 0;
		Point rt = new Point(left, top);

		// Same bottom-of-page check and merge rule as drawSegments, with nothing drawn.
		if(top + ReaderStyle.getTopMargin() <= ReaderStyle.screenHeight){
			for(int i = 0; i < segments.size(); i++){
				left += columnWidths.get(i);
				rt.x = left - columnWidths.get(i);
				rt.y = top;
				int nt = segments.get(i).measureRun(context, left, rt, range);

				if(nt > 0){//单元格已排完，取最大行数
					if(next >= 0){
						if(next < nt){
							next = nt;
						}	
					}
				}else{//超出页面底部，取最小值
					if(next >= nt){
						next = nt;
					}
				}
			}
		}
		return next;
	}
}
