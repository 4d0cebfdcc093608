/*
 * Holds the two page bitmaps, the touch point, the direction and a Scroller. onTouch moves the
 * touch point with the finger and, on release, starts the scroller toward the far edge. drawPage
 * turns the touch point into a fold line and draws the lower page, the front part left of the
 * fold, a mirrored back and a shadow. setBitmaps must be called before drawPage draws anything.
 */
package com.obdera.chinaacc.ebook.read.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

/**
 * 仿真翻页：页面沿一条竖直折线翻起。touchPoint 是翻起页角的位置，折线在它与右边缘的正中；
 * 折线左边是翻起的页，右边露出下面一页，折起的背面是翻起页的镜像。松手后 scroller 把页角移到
 * -宽度(翻过去)或+宽度(翻回来)，ReadView.computeScroll 跟随 scroller 更新 touchPoint。
 */
public class PageScroller {

	public Scroller scroller;
	public PointF touchPoint = new PointF();
	private Bitmap curBitmap;
	private Bitmap nextBitmap;
	// <0 翻向下一页(当前页翻起)，>0 翻回上一页(上一页落下)
	private int direction;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint backPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint shadowPaint = new Paint();

	public PageScroller(Context context) {
		scroller = new Scroller(context);
		// The back is drawn at alpha 110 over the front already painted there, so the two blend.
		backPaint.setAlpha(110);
	}

	/** cur is the page that folds, next the page below it. */
	public void setBitmaps(Bitmap cur, Bitmap next) {
		curBitmap = cur;
		nextBitmap = next;
	}

	public void setTouchStart(float x, float y, int dir) {
		direction = dir;
		touchPoint.x = x;
		touchPoint.y = y;
	}

	public void onTouch(View view, MotionEvent event, int slideOffset) {
		direction = slideOffset;
		if (event.getAction() == MotionEvent.ACTION_UP) {
			int width = view.getWidth() > 0 ? view.getWidth() : ReaderStyle.screenWidth;
			// With width 1080, touch at 540 and slideOffset below 0: target -1080, dx -1620,
			// duration 1620 * 600 / 1080 = 900 ms; short moves still take 200 ms.
			int target = slideOffset < 0 ? -width : width;
			int dx = (int) (target - touchPoint.x);
			scroller.startScroll((int) touchPoint.x, (int) touchPoint.y, dx, 0,
					Math.max(200, Math.abs(dx) * 600 / width));
		} else {
			touchPoint.x = event.getX();
			touchPoint.y = event.getY();
		}
		view.invalidate();
	}

	public void abortAnimation() {
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
		}
	}

	public void drawPage(Canvas canvas) {
		// Drawing a recycled bitmap throws, so nothing is drawn until both pages are valid.
		if (curBitmap == null || nextBitmap == null || curBitmap.isRecycled() || nextBitmap.isRecycled()) {
			return;
		}
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		// 翻回上一页时，手指从左向右，页角从 -宽度 走到 +宽度
		float corner = direction > 0 ? touchPoint.x * 2 - width : touchPoint.x;
		// With width 1080, direction below 0 and touch at 540, fold = (540 + 1080) / 2 = 810.
		// Going back, a touch at 0 gives corner -1080 and fold 0.
		float fold = Math.max(0, Math.min(width, (corner + width) / 2));
		// 下面一页
		canvas.drawBitmap(nextBitmap, 0, 0, paint);
		// 翻起的页在折线左边的部分
		canvas.save();
		canvas.clipRect(0, 0, fold, height);
		canvas.drawBitmap(curBitmap, 0, 0, paint);
		canvas.restore();
		// 折起的背面：翻起页右边缘一段的镜像，铺在折线左边
		float back = Math.min(width - fold, fold);
		if (back > 0) {
			canvas.save();
			canvas.clipRect(fold - back, 0, fold, height);
			Matrix m = new Matrix();
			m.setScale(-1, 1);
			// This mirrors about the fold, so column x lands at 2 * fold - x: at fold 810, the
			// right edge 1080 lands at 540.
			m.postTranslate(2 * fold, 0);
			canvas.drawBitmap(curBitmap, m, backPaint);
			canvas.restore();
			shadowPaint.setShader(new LinearGradient(fold, 0, fold + Math.min(30, width - fold), 0,
					0x66000000, 0x00000000, Shader.TileMode.CLAMP));
			canvas.drawRect(fold, 0, fold + Math.min(30, width - fold), height, shadowPaint);
		}
	}
}
