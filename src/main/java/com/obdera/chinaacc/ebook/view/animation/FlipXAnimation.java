/*
 * Swings the target about its horizontal axis from -90 degrees to flat over one duration.
 */
package com.obdera.chinaacc.ebook.view.animation;

import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

public class FlipXAnimation extends BaseAnimation {

	@Override
	protected void buildAnimators(View target) {
        getAnimatorSet().playTogether(new Animator[] {
                ObjectAnimator.ofFloat(target, "rotationX", new float[] { -90.0F, 0.0F }).setDuration(duration) });
	}

}
