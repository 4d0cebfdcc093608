/*
 * Base for the entrance animations: subclasses add their animators to one shared AnimatorSet, and
 * animate first centers the target's pivot, then builds the animators, then starts the set.
 * Subclasses read the protected duration while building.
 */
package com.obdera.chinaacc.ebook.view.animation;

import android.view.View;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.view.ViewHelper;

public abstract class BaseAnimation {

	private AnimatorSet animatorSet;
	protected long duration;

	public BaseAnimation() {
		// Default length of 700 ms, used unless setDuration is called.
		duration = 700;
		animatorSet = new AnimatorSet();
	}

	public void animate(View target) {
		centerPivot(target);
		buildAnimators(target);
		animatorSet.start();
	}

	protected abstract void buildAnimators(View target);

	/**
	 * Uses measured sizes, so on a view that has not been measured yet both are 0 and the pivot
	 * lands at its top-left corner.
	 */
	public void centerPivot(View target) {
		int mWidth = target.getMeasuredWidth();
		int mHeight = target.getMeasuredHeight();
		ViewHelper.setPivotX(target, mWidth / 2.0F);
		ViewHelper.setPivotY(target, mHeight / 2.0F);
	}

	public AnimatorSet getAnimatorSet() {
		return animatorSet;
	}

	/**
	 * Takes effect only if called before animate, because subclasses read duration when they build
	 * their animators.
	 */
	public void setDuration(long duration) {
		this.duration = duration;
	}
}
