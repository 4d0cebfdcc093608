/*
 * Shakes the target sideways through the listed offsets over one duration, ending back at zero.
 */
package com.obdera.chinaacc.ebook.view.animation;

import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

public class ShakeAnimation extends BaseAnimation {

	@Override
	protected void buildAnimators(View target) {
        // Fourteen values give thirteen equal intervals across the duration; each value is a
        // translation in pixels.
        getAnimatorSet().playTogether(new Animator[] {
                ObjectAnimator.ofFloat(target, "translationX", new float[] { 0F, 0.1F, -25F, 0.26F, 25F, 0.42F, -25F, 0.58F, 25F, 0.74F, -25F, 0.9F, 1.0F, 0.0F }).setDuration(duration) });

	}

}
