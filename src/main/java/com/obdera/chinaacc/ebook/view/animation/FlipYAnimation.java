package com.obdera.chinaacc.ebook.view.animation;

import android.view.View;

import com.a.a.a_2;
import com.a.a.i;

public class FlipYAnimation extends BaseAnimation {

	@Override
	protected void buildAnimators(View target) {
        // "rotationY" values go from -90 to 0, passed duration.
        getAnimatorSet().a(new a_2[] {
                i.a(target, "rotationY", new float[] { -90.0F, 0.0F }).b(duration) });
	}

}
