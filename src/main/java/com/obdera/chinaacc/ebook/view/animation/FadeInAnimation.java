package com.obdera.chinaacc.ebook.view.animation;

import android.view.View;

import com.a.a.a_2;
import com.a.a.i;

public class FadeInAnimation extends BaseAnimation {

	@Override
	protected void buildAnimators(View target) {
        // Values 0 to 1 for "alpha", passed duration (700 unless changed).
        getAnimatorSet().a(new a_2[] {
                i.a(target, "alpha", new float[] { 0.0F, 1.0F }).b(duration) });
	}

}
