/*
 * Brings the target up from 300 px below while it tilts flat from 90 degrees about its horizontal
 * axis and fades in.
 */
package com.obdera.chinaacc.ebook.view.animation;

import android.view.View;

import com.nineoldandroids.animation.ObjectAnimator;

public class RotateSlideUpAnimation extends BaseAnimation {

	@Override
	protected void buildAnimators(View target) {
        // The fade lasts 1.5 times the motion, so the view is still turning opaque after it stops
        // moving.
        getAnimatorSet().playTogether(
                ObjectAnimator.ofFloat(target, "rotationX", new float[] {
                        90F, 0.0F }).setDuration(duration),
                ObjectAnimator.ofFloat(target, "translationY", new float[] {
                        300F, 0.0F }).setDuration(duration),
                ObjectAnimator.ofFloat(target, "alpha", new float[] {
                        0.0F, 1.0F }).setDuration(3 * duration / 2));
	}
}
