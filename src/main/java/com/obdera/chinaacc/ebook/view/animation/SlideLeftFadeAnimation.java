package com.obdera.chinaacc.ebook.view.animation;

import android.view.View;

import com.a.a.a_2;
import com.a.a.i;

public class SlideLeftFadeAnimation extends BaseAnimation {

	@Override
	protected void buildAnimators(View view) {
		// translationX from -300 px to 0. Alpha is passed 3 * duration / 2, which is 1050 with the
		// default.
		getAnimatorSet().a(new a_2[] {
                i.a(view, "translationX", new float[] { -300F, 0.0F }).b(
                        duration),
                i.a(view, "alpha", new float[] { 0.0F, 1.0F }).b(
                        3 * duration / 2) });
	}

}
