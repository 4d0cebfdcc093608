/*
 * Fades the target from fully transparent to opaque over one duration.
 */
package com.obdera.chinaacc.ebook.view.animation;

import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

public class FadeInAnimation extends BaseAnimation {

	@Override
	protected void buildAnimators(View target) {
        getAnimatorSet().playTogether(new Animator[] {
                ObjectAnimator.ofFloat(target, "alpha", new float[] { 0.0F, 1.0F }).setDuration(duration) });
	}

}
