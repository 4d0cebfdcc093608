/*
 * Hands filtering to the adapter's own Filter, so what the pages show afterwards depends on how
 * the adapter applies the results.
 */
package com.obdera.chinaacc.ebook.exam.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.Filter;
import android.widget.Filterable;

/**
 * The question pager; filter() narrows its pages through the adapter's own Filter (e.g. only the
 * wrongly answered questions).
 */
public class FilterableViewPager extends ViewPager {

	public FilterableViewPager(Context context) {
		super(context);
	}

	public FilterableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Filters the adapter's items by the text; the listener hears when the pages are updated. */
	public void filter(String text, Filter.FilterListener listener) {
		PagerAdapter adapter = getAdapter();
		// With no adapter, or one that is not Filterable, nothing happens and the listener is
		// never called.
		if (adapter instanceof Filterable) {
			((Filterable) adapter).getFilter().filter(text, listener);
		}
	}
}
