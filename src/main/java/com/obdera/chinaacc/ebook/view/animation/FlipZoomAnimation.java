/*
 * Flips the target flat about its vertical axis while it grows from nothing to full size and fades
 * in.
 */
package com.obdera.chinaacc.ebook.view.animation;

import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

public class FlipZoomAnimation extends BaseAnimation {

	@Override
	protected void buildAnimators(View target) {
		// Keyframes are spread evenly over each animator, so rotation lingers near 88 degrees
		// before turning flat; alpha runs 1.5 times longer, 1050 ms at the 700 ms default.
		getAnimatorSet().playTogether(new Animator[] {
                ObjectAnimator.ofFloat(target, "rotationY", new float[] { 90.0F, 88F, 88F, 45.0F, 0.0F }).setDuration(duration),
                ObjectAnimator.ofFloat(target, "alpha", new float[] { 0.0F, 0.4F, 0.8F, 1.0F }).setDuration(
                        3 * duration / 2),
                ObjectAnimator.ofFloat(target, "scaleX", new float[] { 0.0F, 0.5F, 0.9F, 0.9F, 1.0F }).setDuration(duration),
                ObjectAnimator.ofFloat(target, "scaleY", new float[] { 0.0F, 0.5F, 0.9F, 0.9F, 1.0F }).setDuration(duration) });
	}

}
