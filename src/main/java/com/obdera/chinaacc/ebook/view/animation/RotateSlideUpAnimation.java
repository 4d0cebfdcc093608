package com.obdera.chinaacc.ebook.view.animation;

import android.view.View;

import com.a.a.i;

public class RotateSlideUpAnimation extends BaseAnimation {

	@Override
	protected void buildAnimators(View target) {
        // rotationX from 90 and translationY from 300 px, both to 0. Alpha is passed 3 * duration
        // / 2.
        getAnimatorSet().a(
                i.a(target, "rotationX", new float[] {
                        90F, 0.0F }).b(duration),
                i.a(target, "translationY", new float[] {
                        300F, 0.0F }).b(duration),
                i.a(target, "alpha", new float[] {
                        0.0F, 1.0F }).b(3 * duration / 2));
	}
}
