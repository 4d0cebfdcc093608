/*
 * Counterpart of HideAnimationListener: when an animation ends it sets its view VISIBLE, without
 * clearing the animation; the start and repeat callbacks do nothing.
 */
package com.obdera.chinaacc.ebook.scan.player.anim;

import android.view.View;
import android.view.animation.Animation;

/**
 * Shows the view when its animation ends.
 */
public class ShowAnimationListener implements Animation.AnimationListener {
    private View view;

    public ShowAnimationListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animation arg0) {
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation arg0) {

    }

    @Override
    public void onAnimationStart(Animation arg0) {

    }
}
