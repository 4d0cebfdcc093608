/*
 * Keeps a single openFraction from 0 to 1 and derives all placement from it in applyOffset. The
 * content shifts right by the fraction times the menu width, while the menu slides in by
 * behindScrollScale and fades by fadeDegree. showMenu, showContent and toggle animate the
 * fraction. A touch drag sets the fraction directly and, on release, settles to whichever side it
 * is past half of. menuShowing holds the target side, not the current position.
 */
package com.obdera.chinaacc.ebook.view.slidingmenu;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A side menu behind the content: a FrameLayout holding the menu (behind) and the content
 * (above). When the menu shows, the content is slid to the right by the menu's width, so that
 * the behind offset of the content stays on screen at the right edge. The content can be dragged
 * open and shut with a finger while sliding is enabled.
 */
public class SlidingMenu extends FrameLayout {

	/** Touch modes of the content: drag from the left margin only, from anywhere, or not at all. */
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	private static final long ANIMATION_DURATION = 250;

	private final FrameLayout behindContainer;
	private final FrameLayout aboveContainer;
	private View behindView;
	private View aboveView;

	/**
	 * The width of content left visible when the menu is open; the menu width is the view width
	 * minus this.
	 */
	private int behindOffset;
	private int shadowWidth;
	private Drawable shadowDrawable;
	private float fadeDegree;
	private float behindScrollScale;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private boolean slidingEnabled = true;

	/** 0 = content shown, 1 = menu shown. */
	private float openFraction;
	private boolean menuShowing;
	private ValueAnimator animator;

	private final int touchSlop;
	private float downX;
	private float downY;
	/**
	 * The fraction at touch down; a drag adds dx divided by the menu width to it.
	 */
	private float downFraction;
	private boolean dragging;

	public SlidingMenu(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		behindContainer = new FrameLayout(context);
		aboveContainer = new FrameLayout(context);
		addView(behindContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(aboveContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setWillNotDraw(false);
	}

	/** The menu view, shown behind the content. */
	public void setMenu(View view) {
		behindContainer.removeAllViews();
		behindView = view;
		behindContainer.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		applyOffset();
	}

	/** The content view, shown above the menu. */
	public void setContent(View view) {
		aboveContainer.removeAllViews();
		aboveView = view;
		// Keeps the caller's layout params if set; a FrameLayout default is used only when none
		// are set.
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp == null) {
			lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
		aboveContainer.addView(view, lp);
	}

	public View getContent() {
		return aboveView;
	}

	public void setBehindOffset(int offset) {
		behindOffset = offset;
		LayoutParams lp = (LayoutParams) behindContainer.getLayoutParams();
		// The margin narrows the menu's container to the visible strip. For example, a 480 px wide
		// view with offset 80 gives a 400 px menu.
		lp.rightMargin = offset;
		behindContainer.setLayoutParams(lp);
		applyOffset();
	}

	public void setBehindOffsetRes(int resId) {
		setBehindOffset(getResources().getDimensionPixelSize(resId));
	}

	public void setShadowWidth(int width) {
		shadowWidth = width;
		invalidate();
	}

	public void setShadowWidthRes(int resId) {
		setShadowWidth(getResources().getDimensionPixelSize(resId));
	}

	public void setShadowDrawable(int resId) {
		shadowDrawable = getResources().getDrawable(resId);
		invalidate();
	}

	/** How dark the menu is while it is covered (0 not at all, 1 black). */
	public void setFadeDegree(float degree) {
		fadeDegree = degree;
		applyOffset();
	}

	/** How far the menu moves along with the content (0 stays, 1 moves as far). */
	public void setBehindScrollScale(float scale) {
		behindScrollScale = scale;
		applyOffset();
	}

	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public void setSlidingEnabled(boolean enabled) {
		slidingEnabled = enabled;
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void showMenu() {
		menuShowing = true;
		animateTo(1f);
	}

	public void showContent() {
		menuShowing = false;
		animateTo(0f);
	}

	public void toggle() {
		if (menuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	private int menuWidth() {
		// Clamped at 0, so an offset wider than the view, or a view not yet laid out, moves
		// nothing.
		int width = getWidth() - behindOffset;
		return width > 0 ? width : 0;
	}

	private void animateTo(float target) {
		if (animator != null) {
			// Cancelling stops the old animator's updates so two animators never fight over
			// openFraction. The new one starts from the current fraction, so a toggle reversed
			// midway continues smoothly.
			animator.cancel();
		}
		if (getWidth() == 0) {
			// Not laid out yet: placed at once, and again once the size is known.
			setOpenFraction(target);
			return;
		}
		animator = ValueAnimator.ofFloat(openFraction, target);
		animator.setDuration(ANIMATION_DURATION);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setOpenFraction((Float) animation.getAnimatedValue());
			}
		});
		animator.start();
	}

	private void setOpenFraction(float fraction) {
		// Clamping makes a drag beyond either edge stop at fully open or fully shut.
		openFraction = Math.max(0f, Math.min(1f, fraction));
		applyOffset();
	}

	private void applyOffset() {
		int width = menuWidth();
		// Example: with a menu width of 400, fraction 0.5, scroll scale 0.25 and fade 0.6, the
		// content moves 200 px right, the menu sits 50 px left of rest, and its alpha is 0.7. When
		// fully shut, the menu is INVISIBLE and does not draw.
		aboveContainer.setTranslationX(width * openFraction);
		behindContainer.setTranslationX(-width * behindScrollScale * (1f - openFraction));
		behindContainer.setAlpha(1f - fadeDegree * (1f - openFraction));
		behindContainer.setVisibility(openFraction > 0f ? VISIBLE : INVISIBLE);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Reapplies the offsets because the menu width derives from the view width; this also
		// places a menu that was opened before layout.
		applyOffset();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (openFraction > 0f) {
			// A dark backdrop behind the faded menu.
			canvas.drawColor(0xff000000);
		}
		super.dispatchDraw(canvas);
		// The shadow strip, shadowWidth wide, is drawn just left of the content's left edge across
		// the full height.
		if (shadowDrawable != null && shadowWidth > 0 && openFraction > 0f) {
			int left = (int) aboveContainer.getTranslationX();
			shadowDrawable.setBounds(left - shadowWidth, 0, left, getHeight());
			shadowDrawable.draw(canvas);
		}
	}

	/** Whether a drag may start at x. */
	private boolean canDragFrom(float x) {
		if (!slidingEnabled) {
			return false;
		}
		if (menuShowing) {
			// While the menu is open, only a touch on the exposed content, right of its left edge,
			// may start a drag.
			return x >= aboveContainer.getTranslationX();
		}
		switch (touchModeAbove) {
		case TOUCHMODE_FULLSCREEN:
			return true;
		case TOUCHMODE_MARGIN:
			// A 48 dp strip at the left edge, for example 96 px at density 2.
			return x <= getResources().getDisplayMetrics().density * 48;
		default:
			return false;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			downFraction = openFraction;
			dragging = false;
			// A tap on the content while the menu shows closes the menu.
			return menuShowing && downX >= aboveContainer.getTranslationX();
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			float dy = ev.getY() - downY;
			// Intercepts only a mostly horizontal move beyond the touch slop: in the closing
			// direction when open, or the opening direction when shut. The animator is cancelled
			// so the finger takes over.
			if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) && canDragFrom(downX)
					&& (menuShowing ? dx < 0 : dx > 0)) {
				dragging = true;
				if (animator != null) {
					animator.cancel();
				}
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int width = menuWidth();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Returning true keeps the rest of this gesture's events coming here.
			return menuShowing || canDragFrom(ev.getX());
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			if (!dragging && Math.abs(dx) > touchSlop && canDragFrom(downX)) {
				dragging = true;
			}
			if (dragging && width > 0) {
				// Example: shut (downFraction 0), menu width 400, finger moved 100 px right gives
				// fraction 0.25.
				setOpenFraction(downFraction + dx / width);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				dragging = false;
				// Releasing past half opens the menu; otherwise it shuts, so 0.25 shuts again.
				if (openFraction > 0.5f) {
					showMenu();
				} else {
					showContent();
				}
			} else if (menuShowing && ev.getActionMasked() == MotionEvent.ACTION_UP) {
				showContent();
			}
			return true;
		default:
			return true;
		}
	}
}
