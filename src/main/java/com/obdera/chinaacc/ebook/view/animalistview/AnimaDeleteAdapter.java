/*
 * Compares the inner adapter's count on each change with the last count. A drop arms a flag until
 * the next global layout, and every row the list binds in the meantime fades from 0.2 to full
 * alpha.
 */
package com.obdera.chinaacc.ebook.view.animalistview;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;

/**
 * When rows are removed from the inner adapter, the rows the list shows next fade in where the
 * removed ones were.
 */
public class AnimaDeleteAdapter extends AnimaBaseAdapter {

	private static final long DURATION = 300;

	private int lastCount;
	private boolean removed;

	public AnimaDeleteAdapter(BaseAdapter adapter) {
		super(adapter);
		lastCount = adapter.getCount();
	}

	@Override
	protected void onDataChanged() {
		int count = getCount();
		// Only a shrink counts as a removal, for example 10 rows to 9. With no list set, no fade
		// is armed, because no layout listener can be added.
		removed = count < lastCount && listView != null;
		lastCount = count;
		if (removed) {
			// The fade is only for the layout that follows this change.
			listView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							removed = false;
						}
					});
		}
	}

	@Override
	protected void animateView(int position, View view) {
		endAnimation(view);
		// Every row bound while the flag is set fades, not only the rows at the removed positions.
		if (!removed) {
			return;
		}
		ObjectAnimator fade = ObjectAnimator.ofFloat(view, "alpha", 0.2f, 1f);
		fade.setDuration(DURATION);
		startAnimation(view, fade);
	}
}
