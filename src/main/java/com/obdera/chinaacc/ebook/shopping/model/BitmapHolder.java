/*
 * Holds a single Bitmap in a static field shared across the process, initially null.
 */
package com.obdera.chinaacc.ebook.shopping.model;

import android.graphics.Bitmap;

/**
 * 静态持有的Bitmap对象
 * 
 * 
 */
public class BitmapHolder {
	public static Bitmap bitmap = null;
}
