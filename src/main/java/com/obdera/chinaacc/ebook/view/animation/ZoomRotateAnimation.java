/*
 * Brings the target in from double size, rotated 25 degrees and shifted 80 px right, settling to
 * normal while it fades in.
 */
package com.obdera.chinaacc.ebook.view.animation;

import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

public class ZoomRotateAnimation extends BaseAnimation {

	@Override
	protected void buildAnimators(View target) {
		// Scale, rotation and shift all finish in one duration, 700 ms by default, and the fade
		// finishes at 1050 ms.
		getAnimatorSet().playTogether(new Animator[] {
                ObjectAnimator.ofFloat(target, "scaleX", new float[] { 2.0F, 1.5F, 1.0F }).setDuration(duration),
                ObjectAnimator.ofFloat(target, "scaleY", new float[] { 2.0F, 1.5F, 1.0F }).setDuration(duration),
                ObjectAnimator
                        .ofFloat(target, "rotation", new float[] { 25F, 0.0F })
                        .setDuration(duration),
                ObjectAnimator.ofFloat(target, "translationX", new float[] { 80F, 0.0F })
                        .setDuration(duration),
                ObjectAnimator.ofFloat(target, "alpha", new float[] { 0.0F, 1.0F }).setDuration(
                        3 * duration / 2) });
	}

}
