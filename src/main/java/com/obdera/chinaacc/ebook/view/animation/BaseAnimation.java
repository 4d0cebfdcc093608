package com.obdera.chinaacc.ebook.view.animation;

import android.view.View;

import com.a.a.c_2;
import com.a.c.a_2;

public abstract class BaseAnimation {

	private c_2 animatorSet;
	protected long duration;

	public BaseAnimation() {
		// Default of 700 ms. Subclasses read duration when buildAnimators runs, so setDuration has
		// to come before animate.
		duration = 700;
		animatorSet = new c_2();
	}

	/**
	 * The pivot is set before the subclass adds its animators, and the set is used last.
	 */
	public void animate(View target) {
		centerPivot(target);
		buildAnimators(target);
		animatorSet.a();
	}

	protected abstract void buildAnimators(View target);

	/**
	 * Uses measured size, so an unmeasured view gives 0 and 0. A 200 by 100 view gives 100 and 50.
	 */
	public void centerPivot(View target) {
		int mWidth = target.getMeasuredWidth();
		int mHeight = target.getMeasuredHeight();
		a_2.b(target, mWidth / 2.0F);
		a_2.c(target, mHeight / 2.0F);
	}

	public c_2 getAnimatorSet() {
		return animatorSet;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}
}
