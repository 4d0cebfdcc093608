/*
 * Animation listener that, when an animation ends, clears it from its view and makes the view
 * INVISIBLE, so the view keeps its layout space; the start and repeat callbacks do nothing.
 */
package com.obdera.chinaacc.ebook.scan.player.anim;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the view when its animation ends.
 */
public class HideAnimationListener implements Animation.AnimationListener {
	private View view;

	public HideAnimationListener(View view) {
		this.view = view;
	}

	@Override
	public void onAnimationEnd(Animation arg0) {
		view.clearAnimation();
		view.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {

	}

	@Override
	public void onAnimationStart(Animation arg0) {

	}
}
