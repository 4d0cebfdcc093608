/*
 * An empty class whose only member is an empty nested interface.
 */
package com.obdera.chinaacc.ebook.exam.view;

/**
 * Holder of the scroll listener type that ViewFlowListener extends.
 */
public class ViewFlow {

	public interface ScrollListener {
	}
}
