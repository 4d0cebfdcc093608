package com.obdera.chinaacc.ebook.view.animation;

import android.view.View;

import com.a.a.a_2;
import com.a.a.i;

public class RotateSlideLeftAnimation extends BaseAnimation {

	@Override
	protected void buildAnimators(View view) {
		// rotationY from 90 and translationX from -300 px, both to 0. Alpha is passed 3 * duration
		// / 2.
		getAnimatorSet().a(new a_2[] {
                i.a(view, "rotationY", new float[] { 90F, 0.0F }).b(duration),
                i.a(view, "translationX", new float[] { -300F, 0.0F })
                        .b(duration),
                i.a(view, "alpha", new float[] { 0.0F, 1.0F }).b(
                        3 * duration / 2) });
	}
}
