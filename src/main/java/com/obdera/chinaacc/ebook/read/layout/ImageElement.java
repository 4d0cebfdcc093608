/*
 * Places and paints an inline picture from the book's folder, falling back to a bundled
 * load-failure image when the file is missing. measure and measureWithBounds read only the
 * picture's dimensions, scale it to fit the text area or column, and record bounds and, for files
 * over 500 KB, a sample size. draw and drawWithBounds then decode the pixels with that sample size
 * and paint into the recorded bounds, or compute new bounds if none exist, so measuring is
 * expected to come first. Every method updates the passed Point in place and returns it; when the
 * picture does not fit, x becomes -1988.
 */
package com.obdera.chinaacc.ebook.read.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.read.data.ReaderStyle;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片元素
 *
 */
public class ImageElement extends PageElement
{
	private String tag = "ImgLabel";
	/**
	 * True when the book's image file was found and false when the placeholder was used; it is
	 * rewritten by each variant that reaches the file lookup.
	 */
	public boolean loaded = false;
	/**
	 * Set by measure or measureWithBounds once the picture fits. The draw methods reuse it when it
	 * is non-null and stretch the bitmap into it, so a later draw keeps the size chosen during
	 * measuring.
	 */
	public Rect bounds;
	public Bitmap bitmap;
	public String imageUrl;
	/** 抽样比率  默认为 1 ，原始大小*/
	private int sampleSize = 1;
	/** 标识是否为大图   */
	private boolean large = false;
	public String imagePath;
	@Override
	public Point measure(Context context, Point point, int wordNum)
	{
		// 换行加行距
		// 换行、换段在第一行处理
		if (imagePath != null && imagePath.length() > 3)
		{
			// (x,y)不是左下角，需要在处理换行和段首留白的时候减去字号
			point.y = point.y - ReaderStyle.getFontSize();
			// The full path is the bought or free book folder, a slash, the book id, then
			// imagePath without its first two characters. The length check above guarantees at
			// least two characters remain after the cut.
			String imgPath = (ReadActivity.isBuy ? ReadActivity.buyBookDir
					: ReadActivity.freeBookDir)
					+ "/"
					+ ReadActivity.bookId
					+ imagePath.substring(2);
			File imgFile = new File(imgPath);
			BitmapFactory.Options options;
			// Both branches apply the same line handling before sizing. A pen above the top margin
			// snaps to it, a pen at the side margin stays, and any other pen moves to the next
			// line: with font 30 and line height 10, y 500 drops to 470 above and then becomes
			// 510, a net gain of one line height.
			if (imgFile != null && imgFile.exists())
			{   //有图片存在
				// 换行
				if (point.y < ReaderStyle.getTopMargin())
				{
					point.y = ReaderStyle.getTopMargin();
				}
				// 换段
				else if (point.x == ReaderStyle.getSideMargin())
				{
					// 第一行处理段首
				}
				// 行尾换行
				else
				{
					// 加行距，字号不加
					point.y = point.y + ReaderStyle.getLineHeight()
							+ ReaderStyle.getFontSize();
				}
				// 回页左边
				point.x = ReaderStyle.getSideMargin();
				options = this.decodeBounds(imgPath);
				loaded = true;
				
				//判断是否为大图
				long byteSize =  imgFile.length() / 1024;
				// The length is counted in whole kilobytes, so the picture counts as large only
				// above 500 KB. Nothing in this class sets large back to false, so it stays set on
				// later calls.
				if(byteSize  > 500){
					large = true;
				}
				
			}
			else
			{
				// 换行
				if (point.y < ReaderStyle.getTopMargin())
				{
					point.y = ReaderStyle.getTopMargin();
				}
				// 换段
				else if (point.x == ReaderStyle.getSideMargin())
				{
					// 第一行处理段首
				}
				// 行尾换行
				else
				{
					// 加行距，字号不加
					point.y = point.y + ReaderStyle.getLineHeight()
							+ ReaderStyle.getFontSize();
				}
				// 回页左边
				point.x = ReaderStyle.getSideMargin();
				//加载失败占位图
				options = this.loadBoundsResource(context, R.drawable.img_load_fail);
				loaded = false;
			}
			if (options != null)
			{
				/* 获取图片的实际宽高  */
				int w = options.outWidth;
				int h = options.outHeight;
				// 宽或高不超过100的小图放大一倍
				if(w <= 100 || h <= 100 ){
					// For example, an 80 x 300 picture is treated as 160 x 600; the test uses OR,
					// so one small side is enough.
					w = w * 2;
					h = h * 2;
				}
				//图片的横纵比
				float imgPropotion = 1.0f * w / h;
				//原始比例  
				float  propotion = 1.0f * (ReaderStyle.screenWidth - ReaderStyle.getSideMargin() * 2) / (ReaderStyle.screenHeight - ReaderStyle.getTopMargin() * 2);
				
				if (w > ReaderStyle.screenWidth - ReaderStyle.getSideMargin() * 2
						|| h > ReaderStyle.screenHeight
								- ReaderStyle.getTopMargin() * 2)
				{   
					// A picture wider in shape than the area is limited by its width, otherwise by
					// its height. On the area above, a 1360 x 800 picture (ratio 1.7) becomes 680
					// x 400.
					if(imgPropotion > propotion){
						w = ReaderStyle.screenWidth - ReaderStyle.getSideMargin() * 2;
						if (large) {
							// Only large files get a sample size: the ratio of the header width to
							// the fitted width, rounded up. 1360 / 680 gives 2, so draw decodes at
							// half size in each direction; the header width used here is before
							// any doubling.
							sampleSize = (int) Math.ceil(options.outWidth * 1.0f / w);
						}
						h = (int) (w / imgPropotion);
					}else {
						h = ReaderStyle.screenHeight - ReaderStyle.getTopMargin() * 2;
						if (large) {
							sampleSize = (int) Math.ceil(options.outHeight * 1.0f / h);
						}
						w = (int) (h * imgPropotion);
					}
				}
				//点坐标等和矩形坐标的关系
				if (point.y + h + ReaderStyle.getTopMargin() > ReaderStyle.screenHeight)
				{
					// 不够排了，交给下一页
					point.x = -1988;
					point.y = 0;
				}
				else
				{
					// 抽样加载时按抽样后的尺寸计算边界
					if (sampleSize != 1)
					{
						// With sampling, the bounds take the header size divided by sampleSize
						// rather than the fitted w and h.
						bounds = new Rect(point.x, point.y, point.x
								+ (int) Math.ceil(options.outWidth / sampleSize),
								(int) Math.ceil(options.outHeight / sampleSize)
										+ point.y);
					}
					else
					{
						bounds = new Rect(point.x, point.y, w + point.x, point.y
								+ h);
					}
					// The pen ends at the picture's right edge and bottom, so the next element
					// continues from its lower right corner.
					point.x = bounds.right;
					point.y = h + point.y;
				}
			}
		}
		return point;
	}

	/**
	 * The second argument is passed as inSampleSize, so 2 gives a bitmap half as wide and half as
	 * high; ARGB_4444 stores two bytes per pixel. A missing file prints the stack trace and yields
	 * null.
	 */
	private Bitmap decodeSampledBitmap(String  imgPath, int w){
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_4444;
		options.inPurgeable = true; 
		options.inInputShareable = true;
		File file = new File(imgPath);
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			options.inSampleSize = w;
			bitmap = BitmapFactory.decodeStream(is, null,options); 
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}finally{
			if(is != null)
				try {
					is.close();
				} catch (IOException e) {
					  e.printStackTrace();
				} 
		}
		return bitmap;
	}
	
	/**
	 * Decodes with inJustDecodeBounds, which fills outWidth and outHeight without building a
	 * bitmap. The options object is returned even when the file could not be opened.
	 */
	private BitmapFactory.Options decodeBounds(String imgPath){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_4444;
		// 目的是得到图象的宽和高，第一次传递，options的inJustDecodeBounds属性要设置为true
		options.inJustDecodeBounds = true;
		File file = new File(imgPath);
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			BitmapFactory.decodeStream(is, null,options); 
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}finally{
			if(is != null)
				try {
					is.close();
				} catch (IOException e) {
				  e.printStackTrace();
				} 
		}
		return options;
	}
	/**
	 *  加载资源了图片  
	 * @param context
	 * @param resId
	 * @return
	 */
	private Bitmap loadBitmapResource(Context context,int resId){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_4444;
		options.inPurgeable = true; 
		options.inInputShareable = true;
		InputStream inputStream = null;
		inputStream = context.getResources().openRawResource(resId);
		return  BitmapFactory.decodeStream(inputStream, null,options); 
	}
	/**
	 *  加载资源了图片  
	 * @param context
	 * @param resId
	 * @return
	 */
	private BitmapFactory.Options loadBoundsResource(Context context,int resId){
		// A header-only decode of a bundled resource, so the placeholder is sized by the same
		// rules as a real picture.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_4444;
		options.inJustDecodeBounds = true;
		InputStream inputStream = null;
		inputStream = context.getResources().openRawResource(resId);
		BitmapFactory.decodeStream(inputStream, null,options); 
		return options;
	}
	@Override
	public Point draw(Context context, Canvas canvas, Point point, int wordNum,boolean drawable, int paraIndex)
	{
		// 换行加行距
		// 换行、换段在第一行处理
		if (imagePath != null && imagePath.length() > 3)
		{
			// (x,y)不是左下角，需要在处理换行和段首留白的时候减去字号
			point.y = point.y - ReaderStyle.getFontSize();
			String imgPath = (ReadActivity.isBuy ? ReadActivity.buyBookDir
					: ReadActivity.freeBookDir)
					+ "/"
					+ ReadActivity.bookId
					+ imagePath.substring(2);
			File imgFile = new File(imgPath);
			if (imgFile != null && imgFile.exists())
			{   //有图片存在
				// 换行
				if (point.y < ReaderStyle.getTopMargin())
				{
					point.y = ReaderStyle.getTopMargin();
				}
				// 换段
				else if (point.x == ReaderStyle.getSideMargin())
				{
					// 第一行处理段首
				}
				// 行尾换行
				else
				{
					// 加行距，字号不加
					point.y = point.y + ReaderStyle.getLineHeight()
							+ ReaderStyle.getFontSize();
				}
				// 回页左边
				point.x = ReaderStyle.getSideMargin();
				// Decoded with the sampleSize left by measure; if measure never ran, sampleSize is
				// still 1 and the full-size picture is loaded.
				this.bitmap = decodeSampledBitmap(imgPath, sampleSize);
				loaded = true;
			}
			else
			{  //加载失败占位图
				// 换行
				if (point.y < ReaderStyle.getTopMargin())
				{
					point.y = ReaderStyle.getTopMargin();
				}
				// 换段
				else if (point.x == ReaderStyle.getSideMargin())
				{
					// 第一行处理段首
				}
				// 行尾换行
				else
				{
					// 加行距，字号不加
					point.y = point.y + ReaderStyle.getLineHeight()
							+ ReaderStyle.getFontSize();
				}
				// 回页左边
				point.x = ReaderStyle.getSideMargin();
				this.bitmap = loadBitmapResource(context, R.drawable.img_load_fail);
				loaded = false;
			}
			if (bitmap != null)
			{
				/* 获取图片的实际宽高  */
				int w = bitmap.getWidth();
				int h = bitmap.getHeight();
				// Unlike measure, no doubling of small pictures happens here. The fitted w and h
				// only feed the fit test and the bounds built when bounds is still null.
				float imgPropotion = 1.0f * w / h;  //图片的横纵比
				//原始比例  
				float propotion = 1.0f
						* (ReaderStyle.screenWidth - ReaderStyle.getSideMargin() * 2)
						/ (ReaderStyle.screenHeight - ReaderStyle.getTopMargin() * 2);
				if (w > ReaderStyle.screenWidth - ReaderStyle.getSideMargin() * 2
						|| h > ReaderStyle.screenHeight
								- ReaderStyle.getTopMargin() * 2)
				{    //根据比例进行缩放
					if(imgPropotion > propotion){
						w = ReaderStyle.screenWidth - ReaderStyle.getSideMargin() * 2;
						h = (int) (w / imgPropotion);
					}else {
						h = ReaderStyle.screenHeight - ReaderStyle.getTopMargin() * 2;
						w = (int) (h * imgPropotion);
					}
				}
				if (point.y + h + ReaderStyle.getTopMargin() > ReaderStyle.screenHeight)
				{
					// 不够排了，交给下一页
					point.x = -1988;
					point.y = 0;
				}
				else
				{
					// 位置低于已记录的图片边界，交给下一页
					if (bounds != null && point.y > bounds.top)
					{
						point.x = -1988;
						point.y = 0;
						return point;
					}
					Paint p = new Paint();
					p.setShadowLayer(4, 3, 2,
							context.getResources().getColor(R.color.black));
					Rect src = null;
					if (bounds != null)
					{
						// With bounds from measuring, a rectangle carrying a black shadow layer is
						// drawn first. The whole bitmap is then stretched into bounds, so the
						// painted size is the measured one, not the decoded one.
						canvas.drawRect(bounds, p);
						src = new Rect(0, 0, bitmap.getWidth(),
								bitmap.getHeight());
						canvas.drawBitmap(bitmap, src, bounds, null);
					}
					else
					{
						// Without earlier measuring, the bounds come from the fitted size, and the
						// bitmap is drawn with the subtitle paint and no shadow rectangle.
						bounds = new Rect(point.x, point.y, w + point.x, h
								+ point.y);
						src = new Rect(0, 0, bitmap.getWidth(),
								bitmap.getHeight());
						canvas.drawBitmap(bitmap, src, bounds,
								ReaderStyle.getSubtitlePaint(context));
					}
					point.x = bounds.right;
					point.y = bounds.bottom;
				}
				// The bitmap is recycled after each draw and the field is cleared below, so every
				// draw decodes the file again.
				bitmap.recycle();
			}
			bitmap = null;
		}
		return point;
	}
	@Override
	public Point drawWithBounds(Context context, Canvas canvas, Point point,
			int wordNum, boolean drawable, int paraIndex, int left, int right,
			int top){
		// The picture is placed at the column's left edge. ypos keeps the entry y and moves to the
		// picture's bottom only when the picture is drawn.
		int xpos = left;
		int ypos = point.y;
		if (ypos + ReaderStyle.getTopMargin() > ReaderStyle.screenHeight)
		{
			// 不够排了，交给下一页
			point.x = -1988;
			point.y = point.y;
		}
		else if (imagePath != null && imagePath.length() > 3)
		{
			String imgPath = (ReadActivity.isBuy ? ReadActivity.buyBookDir
					: ReadActivity.freeBookDir)
					+ "/"
					+ ReadActivity.bookId
					+ imagePath.substring(2);
			File imgFile = new File(imgPath);
			if (imgFile != null && imgFile.exists())
			{   //有图片存在
				// 换行
				if (point.y < ReaderStyle.getTopMargin())
				{
					point.y = ReaderStyle.getTopMargin();
				}
				bitmap = decodeSampledBitmap(imgPath, sampleSize);
				loaded = true;
			}
			else
			{  //加载失败占位图
				// 换行
				if (point.y < ReaderStyle.getTopMargin())
				{
					point.y = ReaderStyle.getTopMargin();
				}
				bitmap = loadBitmapResource(context, R.drawable.img_load_fail);
				loaded = false;
			}
			if (bitmap != null)
			{ 
				/* 获取图片的实际宽高  */
				int w = bitmap.getWidth();
				int h = bitmap.getHeight();
				float imgPropotion = 1.0f * w / h;  //图片的横纵比
				//原始比例  
				float propotion = 1.0f* (right - left) / (ReaderStyle.screenHeight - ReaderStyle.getTopMargin() * 2);
				// Same fitting as draw, but the width is limited by the column, right minus left,
				// instead of the full text area.
				if (w > right - left || h > ReaderStyle.screenHeight - ReaderStyle.getTopMargin() * 2)
				{    //根据比例进行缩放
					if(imgPropotion > propotion){
						w = right - left ;
						h = (int) (w / imgPropotion);
					}else {
						h = ReaderStyle.screenHeight - ReaderStyle.getTopMargin() * 2;
						w = (int) (h * imgPropotion);
					}
				}
				//判断在第几行  
				int lintNum = (point.y + h - ypos - 1 ) / ( ReaderStyle.getFontSize() + ReaderStyle.getLineHeight() );
				// Only pictures spanning at least top rows are painted; shorter ones paint nothing
				// and have their count raised by one.
				if(lintNum >= top){
					if (point.y + h + ReaderStyle.getTopMargin() > ReaderStyle.screenHeight){
						// 不够排了，交给下一页
						point.x = -1988;
						point.y = point.y;
					}
					else
					{
						Paint p = new Paint();
						p.setShadowLayer(4, 3, 2,
								context.getResources().getColor(R.color.black));
						Rect src = null;
						if (bounds != null)
						{
							canvas.drawRect(bounds, p);
							src = new Rect(0, 0, bitmap.getWidth(),
									bitmap.getHeight());
							canvas.drawBitmap(bitmap, src, bounds,
									ReaderStyle.getSubtitlePaint(context));
						}
						else
						{
							bounds = new Rect(xpos, ypos, w + xpos, h
									+ ypos);
							canvas.drawRect(bounds, p);
							src = new Rect(0, 0, bitmap.getWidth(),
									bitmap.getHeight());
							canvas.drawBitmap(bitmap, src, bounds,
									ReaderStyle.getSubtitlePaint(context));
						}
						xpos = bounds.right;
						ypos = bounds.bottom;
					}
					bitmap.recycle();
				}else {
					lintNum++;
				}
				point.x = xpos;
				point.y = ypos;
				// A count not above top is returned as a negative y: a two-row picture meeting top
				// 3 gives -3. Otherwise y is the picture's bottom when it was drawn, or else the
				// entry y.
				if(lintNum <= top )point.y = - lintNum;
			}
			bitmap = null;
		}
	return point;
	}

	/**
	 * Same sizing as measure but bounded by the column width. This uses lintNum >= top, as
	 * drawWithBounds does.
	 */
	@Override
	public Point measureWithBounds(Context context, Point point, int wordNum,
			int left, int right, int top) {
		float xpos = point.x ;
		int ypos = point.y;
		// 换行、换段在第一行处理
		if (ypos + ReaderStyle.getTopMargin() > ReaderStyle.screenHeight)
		{
			// 不够排了，交给下一页
			point.x = -1988;
			point.y = point.y;
		}else if (imagePath != null && imagePath.length() > 3)
		{
			String imgPath = (ReadActivity.isBuy ? ReadActivity.buyBookDir
					: ReadActivity.freeBookDir)
					+ "/"
					+ ReadActivity.bookId
					+ imagePath.substring(2);
			File imgFile = new File(imgPath);
			int w;
			int h ;
			float imgPropotion = 1.0f ;  
			BitmapFactory.Options options = null ;
			if (imgFile != null && imgFile.exists())
			{   
				if (point.y < ReaderStyle.getTopMargin())
				{
					point.y = ReaderStyle.getTopMargin();
				}
				options = decodeBounds(imgPath);
				loaded = true;
				xpos = left;
			}
			else
			{  //加载失败占位图
				if (point.y < ReaderStyle.getTopMargin())
				{
					point.y = ReaderStyle.getTopMargin();
				}
				options = loadBoundsResource(context, R.drawable.img_load_fail);
				loaded = false;
				xpos = left;
			}
			if (options != null)
			{
				/* 获取图片的实际宽高  */
				 w = options.outWidth;
				 h = options.outHeight;
				// 宽或高不超过100的小图放大一倍
				if(w <= 100 || h <= 100 ){
					w = w * 2;
					h = h * 2;
				}
				//图片的横纵比
				imgPropotion = 1.0f * w / h;  
				//原始比例  
				float  propotion = 1.0f * (right - left)/ (ReaderStyle.screenHeight - ReaderStyle.getTopMargin() * 2);
				if (w >right - left  || h > ReaderStyle.screenHeight - ReaderStyle.getTopMargin() * 2)
				{    //根据比例进行缩放
					if(imgPropotion > propotion){
						w = right - left ;
						h = (int) (w / imgPropotion);
					}else {
						h = ReaderStyle.screenHeight - ReaderStyle.getTopMargin() * 2;
						w = (int) (h * imgPropotion);
					}
				}
				//判断在第几行
				int lintNum = (point.y + h - ypos - 1) / (ReaderStyle.getFontSize() + ReaderStyle.getLineHeight());
				if(lintNum  >= top){
					if (point.y + h + ReaderStyle.getTopMargin() > ReaderStyle.screenHeight)
					{
						// 不够排了，交给下一页
						point.x = -1988;
						point.y = ypos;
						return point;
					}
					else
					{
						// 记录图片边界
						bounds = new Rect((int)xpos, (int)point.y, w + (int)xpos, h
								+ point.y);
						xpos = bounds.right;
						point.y = point.y + h ;
					}
				}else {
					lintNum++;
				}
				point.x = (int)xpos;
				// The returned y is the entry y, or minus the row count when that count does not
				// exceed top. x is left or the picture's right edge.
				point.y = ypos;
				if(lintNum <= top )point.y = - lintNum;
			}
		}
	return point;
	}
	
	
}
