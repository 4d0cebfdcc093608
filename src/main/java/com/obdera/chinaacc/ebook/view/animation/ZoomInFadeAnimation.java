/*
 * Shrinks the target from double size to normal while it fades in.
 */
package com.obdera.chinaacc.ebook.view.animation;

import android.view.View;

import com.nineoldandroids.animation.ObjectAnimator;

public class ZoomInFadeAnimation extends BaseAnimation {

	@Override
	protected void buildAnimators(View target) {
        // Scale passes 1.5 halfway through one duration; alpha takes 3 * duration / 2, so the view
        // is still fading after it reaches full size.
        getAnimatorSet().playTogether(
                ObjectAnimator.ofFloat(target, "scaleX", new float[] { 2.0F,
                        1.5F, 1.0F }).setDuration(duration),
                ObjectAnimator.ofFloat(target, "scaleY", new float[] { 2.0F,
                        1.5F, 1.0F }).setDuration(duration),
                ObjectAnimator.ofFloat(target, "alpha", new float[] {
                        0.0F, 1.0F }).setDuration(3 * duration / 2));
	}
}
