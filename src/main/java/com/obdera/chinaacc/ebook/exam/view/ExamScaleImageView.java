/*
 * Wraps a WebView with two hooks. Its own WebViewClient reports scale changes to the listener, and
 * a GestureDetector fed every touch reports single taps to the handler. Each hook does nothing
 * while its target is null.
 */
package com.obdera.chinaacc.ebook.exam.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Zoomable view of a question's image (HTML content). A single tap asks the host to close
 * (message 1 to the handler); every change of scale tells the listener so it can redraw.
 */
public class ExamScaleImageView extends WebView {

	public interface OnScaleChangedListener {
		void refreshRoot();
	}

	private Handler handler;
	private OnScaleChangedListener scaleChangedListener;
	private final GestureDetector gestureDetector;

	public ExamScaleImageView(Context context) {
		this(context, null);
	}

	public ExamScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// setWebViewClient replaces any client set on this view before.
		setWebViewClient(new WebViewClient() {
			@Override
			public void onScaleChanged(WebView view, float oldScale, float newScale) {
				super.onScaleChanged(view, oldScale, newScale);
				if (scaleChangedListener != null) {
					scaleChangedListener.refreshRoot();
				}
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (handler != null) {
					handler.sendEmptyMessage(1);
				}
				return true;
			}
		});
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setScaleChangedListener(OnScaleChangedListener listener) {
		this.scaleChangedListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		// The detector's result is ignored and the event still reaches the WebView, so zooming and
		// scrolling keep working.
		return super.onTouchEvent(event);
	}
}
