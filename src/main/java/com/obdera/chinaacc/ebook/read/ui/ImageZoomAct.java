/*
 * Shows one local image full screen on black, fitted to the screen; a pinch scales the whole view
 * between 1x and 4x, and a plain tap closes it.
 */
package com.obdera.chinaacc.ebook.read.ui;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * 全屏查看一张图片(extra "path" 为本地文件)，双指缩放，点击关闭
 */
public class ImageZoomAct extends Activity {

	private ImageView imageView;
	private ScaleGestureDetector scaleDetector;
	private float scale = 1f;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageView = new ImageView(this);
		imageView.setBackgroundColor(Color.BLACK);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// If the file can't be opened or decoded, the error is only logged, and the empty black
		// view still closes on tap.
		try {
			InputStream in = new FileInputStream(getIntent().getStringExtra("path"));
			imageView.setImageBitmap(BitmapFactory.decodeStream(in));
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The scale is clamped after each step: at 3.5, a factor of 1.5 gives 5.25, which
				// is kept at 4.
				scale = Math.max(1f, Math.min(4f, scale * detector.getScaleFactor()));
				imageView.setScaleX(scale);
				imageView.setScaleY(scale);
				return true;
			}
		});
		setContentView(imageView);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		scaleDetector.onTouchEvent(ev);
		// The detector sees every event first. During a pinch the event is consumed here, so the
		// click listener never gets it and pinching doesn't close the page.
		return scaleDetector.isInProgress() || super.dispatchTouchEvent(ev);
	}
}
