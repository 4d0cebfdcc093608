/*
 * Decorates another BaseAdapter so that a ListView can show its rows with animations. Every
 * adapter query is forwarded unchanged. getView takes the inner adapter's view and hands it to the
 * subclass's animateView. Change notices from the inner adapter flow back through a
 * DataSetObserver, which gives the subclass onDataChanged before the list is told. Running
 * animators are tracked per row view in a weak map, so a subclass can end the old animator before
 * starting another on a recycled view.
 */
package com.obdera.chinaacc.ebook.view.animalistview;

import android.animation.Animator;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Wraps an adapter and passes every call on to it; the rows it gives are animated by the
 * subclass in animateView. Data changes of the inner adapter are passed on to the list.
 */
public abstract class AnimaBaseAdapter extends BaseAdapter {

	protected final BaseAdapter adapter;
	protected ListView listView;
	/** The running animation of each row view, so a recycled row stops its old one. */
	private final Map<View, Animator> running = new WeakHashMap<View, Animator>();

	public AnimaBaseAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				// onDataChanged runs before notifyDataSetChanged, so the subclass can adjust its
				// state to the new count before the list asks for views again.
				onDataChanged();
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	/**
	 * The list that shows this adapter; set it before the adapter is given to the list.
	 */
	public void setListView(ListView listView) {
		this.listView = listView;
	}

	@Override
	public int getCount() {
		return adapter.getCount();
	}

	@Override
	public Object getItem(int position) {
		return adapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return adapter.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return adapter.hasStableIds();
	}

	@Override
	public int getItemViewType(int position) {
		return adapter.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return adapter.getViewTypeCount();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return adapter.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position) {
		return adapter.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = adapter.getView(position, convertView, parent);
		// A null view is returned as it is, with no animation.
		if (view != null) {
			animateView(position, view);
		}
		return view;
	}

	/**
	 * Called before the change of the inner adapter's data is passed on to the list.
	 */
	protected void onDataChanged() {
	}

	protected void endAnimation(View view) {
		// The entry is removed and the animator is ended, not cancelled. That jumps it to its
		// final values, so a recycled row is fully shown before any new animation starts on it.
		Animator animator = running.remove(view);
		if (animator != null) {
			animator.end();
		}
	}

	protected void startAnimation(View view, Animator animator) {
		running.put(view, animator);
		animator.start();
	}

	/**
	 * Starts the animation of a row the list is about to show, if it should have one.
	 */
	protected abstract void animateView(int position, View view);
}
