package com.obdera.chinaacc.ebook.read.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;

/**
 * 页元素
 */
public abstract class PageElement {

	/**
	 * Subclasses move the given Point past the element and return that same object, so the
	 * caller's point changes in place. Where the element does not fit on the page, x is set to
	 * -1988.
	 */
	public int kind;
	public String source;
	public String label;
	// 是否显示
	public boolean visible;
	// 是否可以被点击
	public boolean clickable;

	
	/**
	 * 计算渲染后长度
	 * 
	 * @param context
	 * @param point
	 * @param wordNum
	 * @return
	 */
	public abstract Point measure(Context context, Point point, int wordNum);
	
	/**
	 * 计算元素渲染特定区域
	 * @param context
	 * @param point
	 * @param wordNum
	 * @param left
	 * @param right
	 * @param top
	 * @return
	 */
	public abstract Point measureWithBounds(Context context, Point point, int wordNum, int left, int right,int top); 
	

	/**
	 * 渲染元素
	 * 
	 * @param context
	 * @param canvas
	 * @param point
	 * @param wordNum
	 * @param drawable
	 * @param paraIndex
	 * @return
	 */
	public abstract Point draw(Context context, Canvas canvas, Point point,int wordNum, boolean drawable, int paraIndex);

	/**
	 * 渲染特定区域
	 * @param context
	 * @param canvas
	 * @param point
	 * @param wordNum
	 * @param drawable
	 * @param paraIndex
	 * @param left
	 * @param right
	 * @param top
	 * @return
	 */
	public abstract Point drawWithBounds(Context context, Canvas canvas, Point point,int wordNum, boolean drawable, int paraIndex,int left, int right,int top);
	
}
