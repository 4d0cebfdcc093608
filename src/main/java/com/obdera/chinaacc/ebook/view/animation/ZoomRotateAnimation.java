package com.obdera.chinaacc.ebook.view.animation;

import android.view.View;

import com.a.a.a_2;
import com.a.a.i;

public class ZoomRotateAnimation extends BaseAnimation {

	@Override
	protected void buildAnimators(View target) {
		// Scale 2 to 1, rotation 25 to 0 and translationX 80 to 0, all passed duration. Alpha
		// alone is passed 3 * duration / 2.
		getAnimatorSet().a(new a_2[] {
                i.a(target, "scaleX", new float[] { 2.0F, 1.5F, 1.0F }).b(duration),
                i.a(target, "scaleY", new float[] { 2.0F, 1.5F, 1.0F }).b(duration),
                i
                        .a(target, "rotation", new float[] { 25F, 0.0F })
                        .b(duration),
                i.a(target, "translationX", new float[] { 80F, 0.0F })
                        .b(duration),
                i.a(target, "alpha", new float[] { 0.0F, 1.0F }).b(
                        3 * duration / 2) });
	}

}
