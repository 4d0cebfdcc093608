/*
 * Slides the target in from 300 px to the left while it fades in.
 */
package com.obdera.chinaacc.ebook.view.animation;

import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

public class SlideLeftFadeAnimation extends BaseAnimation {

	@Override
	protected void buildAnimators(View view) {
		// The fade outlasts the slide by half a duration, so at 700 ms the view settles 350 ms
		// before reaching full opacity.
		getAnimatorSet().playTogether(new Animator[] {
                ObjectAnimator.ofFloat(view, "translationX", new float[] { -300F, 0.0F }).setDuration(
                        duration),
                ObjectAnimator.ofFloat(view, "alpha", new float[] { 0.0F, 1.0F }).setDuration(
                        3 * duration / 2) });
	}

}
