package com.obdera.chinaacc.ebook.view.animation;

import android.view.View;

import com.a.a.i;

public class ZoomInFadeAnimation extends BaseAnimation {

	@Override
	protected void buildAnimators(View target) {
        // Scale values run 2, 1.5, 1. Alpha is passed 3 * duration / 2, which is 1050 with the
        // default 700.
        getAnimatorSet().a(
                i.a(target, "scaleX", new float[] { 2.0F,
                        1.5F, 1.0F }).b(duration),
                i.a(target, "scaleY", new float[] { 2.0F,
                        1.5F, 1.0F }).b(duration),
                i.a(target, "alpha", new float[] {
                        0.0F, 1.0F }).b(3 * duration / 2));
	}
}
