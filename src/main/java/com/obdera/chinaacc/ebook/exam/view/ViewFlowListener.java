package com.obdera.chinaacc.ebook.exam.view;

/**
 * Listener for ViewFlow; onScrollChanged reports the current and previous scroll origins.
 */
public interface ViewFlowListener extends ViewFlow.ScrollListener {
	/**
	 * 
	 * @param view
	 *            is the current view
	 */
	void onFlowChanged(ViewFlow view);

	/**
	 * This method is called when this special layout's scroll position has
	 * changed.
	 * 
	 * @param l
	 *            Current horizontal scroll origin
	 * @param t
	 *            Current vertical scroll origin
	 * @param oldl
	 *            Previous horizontal scroll origin.
	 * @param oldt
	 *            Previous vertical scroll origin.
	 */
	void onScrollChanged(int l, int t, int oldl, int oldt);
}
