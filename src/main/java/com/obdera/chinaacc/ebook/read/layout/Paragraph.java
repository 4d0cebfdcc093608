/*
 * Lays out a table of Lines that all share one set of column widths, computed from the content
 * length of every cell. measure and draw walk the lines in order, passing each one the number of
 * its rows still to skip (range minus rows already used), and move the pen only past rows that are
 * actually shown. When a line reports the page bottom, they return x = -1988 with y holding the
 * total rows consumed, so layout can resume on the next page. The bounded variants return the pen
 * unchanged.
 */
package com.obdera.chinaacc.ebook.read.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.obdera.chinaacc.ebook.read.data.ReaderStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * 表格排版
 */
public class Paragraph extends PageElement{
	public List<Line> lines;	//所有行
	
	@Override
	public Point measure(Context context, Point start, int range) {
		start.x = ReaderStyle.getSideMargin();
		// A y of 0 means the table starts the page, so the first baseline sits one font size under
		// the top margin; otherwise the pen moves one line below the previous baseline.
		start.y = start.y == 0 ? ReaderStyle.getTopMargin() + ReaderStyle.getFontSize() : start.y + ReaderStyle.getLineHeight() + ReaderStyle.getFontSize();
		int orig_y = start.y;
		
		List<Integer> columnWidths = columnWidths(context);//列宽  
		// No widths means every cell was empty, and the pen is returned after the move above.
		if(columnWidths==null){
			return start;
		}
		int lineRange = 0;//（行号）
		for(int i = 0; i < lines.size(); i++){
			
			// range - lineRange is how many of this line's rows remain to be skipped; it goes
			// negative once the skipped part is behind.
			int rt = lines.get(i).measureSegments(context, columnWidths, start, range-lineRange);
			
			if(rt<=0){//行范围（该行所占行数或负数）
				start.x = -1988;//-1988 表示本页已排满
				// y now carries rows consumed: lineRange plus the rows this line used before
				// reaching the bottom.
				start.y = lineRange-rt;
				return start;
			}
			lineRange+=rt;

			// Skipped rows take no space, so y only moves by the rows shown; e.g. range 2 and
			// lineRange 3 put the next baseline one row step below orig_y.
			if((lineRange-range)>0){//超出区域
				start.y = orig_y + (lineRange-range) * (ReaderStyle.getFontSize() + ReaderStyle.getLineHeight());
			}
		}
		return start;
	}
	
	@Override
	public Point draw(Context context, Canvas canvas, Point start, int range, boolean select, int note) {
		start.x = ReaderStyle.getSideMargin();
		start.y = start.y == 0 ? ReaderStyle.getTopMargin() + ReaderStyle.getFontSize() : start.y + ReaderStyle.getLineHeight() + ReaderStyle.getFontSize();
		int orig_y = start.y;
		
		List<Integer> columnWidths = columnWidths(context);//列宽index为列号
		if(columnWidths==null){
			return start;
		}
		
		int lineRange = 0;  //（行号）
		for(int i = 0; i < lines.size(); i++){
		
			int rt = lines.get(i).drawSegments(context, canvas, columnWidths, start, range-lineRange, select, note);
			if(rt<=0){//绘制结束
				start.x = -1988;//-1988 表示本页已排满
				start.y = lineRange-rt;	//抛出绘制完毕的行数
				return start;
			}else{//绘制未完  
				lineRange+=rt;

				if((lineRange-range)>0){//超出区域
					start.y = orig_y + (lineRange-range) * (ReaderStyle.getFontSize() + ReaderStyle.getLineHeight());  //重置纵向坐标
				}
			}
		}

		int r=ReaderStyle.getSideMargin();
		for(int n=0;n<columnWidths.size();n++){
			r+=columnWidths.get(n);
		}
		// Closing bottom rule, placed half a line gap above the next baseline's text top and
		// spanning the table's full width.
		canvas.drawLine(ReaderStyle.getSideMargin(), start.y-ReaderStyle.getFontSize()-ReaderStyle.getLineHeight()/2, 
				r, start.y-ReaderStyle.getFontSize()-ReaderStyle.getLineHeight()/2,
				ReaderStyle.getTextPaint(context));
		
		return start;
	}
	
	private List<Integer> columnWidths(Context context){
		Paint p = ReaderStyle.getTextPaint(context);
		
		float w[] = new float[1];
		p.getTextWidths("齉", w);
		// Minimum column width: one reference glyph plus 2 pixels, so every column can hold at
		// least one character.
		int max_width = (int)w[0] + 2;
		
		List<Integer> columnLengths = new ArrayList<Integer>();//用列表保存元素（记录行内下标为index的每列元素累计长度）
		int max_count = 0;
		int sumLen=0;
		for(Line l : lines){
			max_count = l.segments.size() > max_count ? l.segments.size() : max_count;//行内最大列数
			for(int i = 0; i < l.segments.size(); i++){
				int count = 0;
				while(columnLengths.size() <= i){
					columnLengths.add(0);  //初始化
				}
				// Column weight is a character count summed over all lines: text length for plain
				// cells; for cells with children, text length per text child, 8 per image and 4
				// per button, with other children adding nothing.
				if(l.segments.get(i).children == null || l.segments.get(i).children.size() == 0){//当前单元格为文本元素
					count = l.segments.get(i).text.length();
				}else{												 //当前单元格非文本元素
					count = 0;
					for(PageElement e : l.segments.get(i).children){
						if(e instanceof TextElement){
							count += ((TextElement)e).text.length();
						}else if(e instanceof ImageElement){
							count += 8;
						}else if(e instanceof PageButtonElement){
							count += 4;
						}
					}
				}
				count += columnLengths.get(i);//实际长度  每列数据每次累加
				// remove(int) drops by index, so this pair replaces the running total at i.
				columnLengths.remove(i);
				columnLengths.add(i, count);
			}
		}
		for(int v : columnLengths){  //表格总长度
			sumLen = sumLen + v;
		}
		if(sumLen > 0){
			List<Integer> columnWidths = new ArrayList<Integer>();
			int pass = 0;
			for(int v : columnLengths){
				// Each column's share of the width between the side margins, proportional to its
				// weight.
				int i = (v * (ReaderStyle.screenWidth - ReaderStyle.getSideMargin() * 2) / sumLen);
				// Columns under one glyph are raised to it, and the excess goes into pass, which
				// later columns repay out of the part of their width beyond whole glyphs; e.g.
				// glyph 20, 300 available, weights 1 and 29: 10 becomes 20 (pass 10), then 290
				// becomes 280, total 300.
				if(i < max_width){    //max_width-i的差值按顺序依次奖励抵扣给需要拆行的列
					pass += max_width - i;//累加计数
					i = max_width;
				}else{//占字数单位足够，则看后继拆行的列能抵扣奖励的多少
					if(pass != 0){
						int passTmp=i%max_width;
						if(passTmp-pass>=0){//逐个抵扣奖励pass
                            i=(i/max_width)*max_width+passTmp-pass;
                            pass=0;
						}else{//奖励不够抵扣
                            // When the remainder cannot cover the debt, the column is cut to whole
                            // glyphs and the rest of the debt moves on to later columns.
                            i=(i/max_width)*max_width;
                            pass=pass-passTmp;

						}
					}
				}
				columnWidths.add(i);
			}
			return columnWidths;
		}
		// null when no cell has any content.
		return null;
	}

	@Override
	public Point drawWithBounds(Context context, Canvas canvas, Point start, int range,
			boolean select, int note, int left, int right, int minRange) {
		// Returns the pen unchanged, so a Paragraph laid out within bounds draws nothing and takes
		// no space.
		return start;
	}

	@Override
	public Point measureWithBounds(Context context, Point start, int range,
			int left, int right, int minRange) {
		return start;
	}



}
