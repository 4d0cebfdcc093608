/*
 * Spins the target three full turns backward to rest while it grows from a tenth of its size and
 * fades in.
 */
package com.obdera.chinaacc.ebook.view.animation;

import android.view.View;

import com.nineoldandroids.animation.ObjectAnimator;

public class SpinFadeAnimation extends BaseAnimation {

	@Override
	protected void buildAnimators(View target) {
        // Rotation keyframes 1080, 720, 360 and 0 are spaced evenly, so at the 700 ms default each
        // turn takes about 233 ms; the fade runs 1050 ms.
        getAnimatorSet().playTogether(
                ObjectAnimator.ofFloat(target, "rotation", new float[] {
                        1080.0F, 720.0F, 360.0F, 0.0F }).setDuration(duration),
                ObjectAnimator.ofFloat(target, "alpha", new float[] {
                        0.0F, 1.0F }).setDuration(3 * duration / 2),
                ObjectAnimator.ofFloat(target, "scaleX", new float[] {
                        0.1F, 0.5F, 1.0F }).setDuration(duration),
                ObjectAnimator.ofFloat(target, "scaleY", new float[] { 0.1F, 0.5F,
                        1.0F }).setDuration(duration));
	}
}
