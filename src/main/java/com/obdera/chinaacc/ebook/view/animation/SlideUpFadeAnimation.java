package com.obdera.chinaacc.ebook.view.animation;

import android.view.View;

import com.a.a.i;

public class SlideUpFadeAnimation extends BaseAnimation {

	@Override
	protected void buildAnimators(View view) {
        // translationY from 300 px to 0. Alpha is passed 3 * duration / 2, which is 1050 by
        // default.
        getAnimatorSet().a(
                i.a(view, "translationY", new float[] { 300F, 0.0F })
                        .b(duration),
                i.a(view, "alpha", new float[] { 0.0F, 1.0F }).b(
                        3 * duration / 2));
	}
}
