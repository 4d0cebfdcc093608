/*
 * Brings the target in from 300 px to the left while it turns flat from 90 degrees about its
 * vertical axis and fades in.
 */
package com.obdera.chinaacc.ebook.view.animation;

import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

public class RotateSlideLeftAnimation extends BaseAnimation {

	@Override
	protected void buildAnimators(View view) {
		// Alpha runs 3 * duration / 2, so 1050 ms at the 700 ms default; integer division drops
		// any half, so a duration of 5 gives 7.
		getAnimatorSet().playTogether(new Animator[] {
                ObjectAnimator.ofFloat(view, "rotationY", new float[] { 90F, 0.0F }).setDuration(duration),
                ObjectAnimator.ofFloat(view, "translationX", new float[] { -300F, 0.0F })
                        .setDuration(duration),
                ObjectAnimator.ofFloat(view, "alpha", new float[] { 0.0F, 1.0F }).setDuration(
                        3 * duration / 2) });
	}
}
