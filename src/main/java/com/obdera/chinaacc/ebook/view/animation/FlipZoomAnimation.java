package com.obdera.chinaacc.ebook.view.animation;

import android.view.View;

import com.a.a.a_2;
import com.a.a.i;

public class FlipZoomAnimation extends BaseAnimation {

	@Override
	protected void buildAnimators(View target) {
		// rotationY runs 90 to 0 and scale 0 to 1 in five values each. Alpha has four values and
		// is passed 3 * duration / 2.
		getAnimatorSet().a(new a_2[] {
                i.a(target, "rotationY", new float[] { 90.0F, 88F, 88F, 45.0F, 0.0F }).b(duration),
                i.a(target, "alpha", new float[] { 0.0F, 0.4F, 0.8F, 1.0F }).b(
                        3 * duration / 2),
                i.a(target, "scaleX", new float[] { 0.0F, 0.5F, 0.9F, 0.9F, 1.0F }).b(duration),
                i.a(target, "scaleY", new float[] { 0.0F, 0.5F, 0.9F, 0.9F, 1.0F }).b(duration) });
	}

}
