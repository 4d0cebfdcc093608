/*
 * Tracks the highest position already animated. A row beyond that mark slides up from a quarter of
 * the list height (or 200 px before layout) while it fades in, and then moves the mark to its own
 * position.
 */
package com.obdera.chinaacc.ebook.view.animalistview;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.BaseAdapter;

/**
 * Rows slide up and fade in the first time they appear, one after another while the list
 * scrolls down.
 */
public class AnimaListAdapter extends AnimaBaseAdapter {

	private static final long DURATION = 300;

	/** Rows up to this position have been animated. */
	private int lastAnimatedPosition = -1;

	public AnimaListAdapter(BaseAdapter adapter) {
		super(adapter);
	}

	@Override
	protected void onDataChanged() {
		// Rows past the end of a shorter list appear anew when the list grows again.
		if (lastAnimatedPosition >= getCount()) {
			lastAnimatedPosition = getCount() - 1;
		}
	}

	@Override
	protected void animateView(int position, View view) {
		endAnimation(view);
		// Rows at or below the mark stay still, including rows scrolled back to. Jumping from row
		// 5 to row 30 means rows 6 to 29 are never animated.
		if (position <= lastAnimatedPosition) {
			return;
		}
		lastAnimatedPosition = position;
		float distance = listView != null && listView.getHeight() > 0 ? listView.getHeight() / 4f : 200f;
		AnimatorSet set = new AnimatorSet();
		set.playTogether(ObjectAnimator.ofFloat(view, "translationY", distance, 0f),
				ObjectAnimator.ofFloat(view, "alpha", 0f, 1f));
		set.setDuration(DURATION);
		startAnimation(view, set);
	}
}
