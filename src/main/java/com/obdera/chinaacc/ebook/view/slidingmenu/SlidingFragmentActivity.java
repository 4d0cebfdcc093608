/*
 * Routes every setContentView into the SlidingMenu's content slot. The menu is then installed as
 * the window content once, by whichever of setContentView or onStart runs first. The menu is
 * created in onCreate, so setContentView and setBehindContentView must be called after
 * super.onCreate.
 */
package com.obdera.chinaacc.ebook.view.slidingmenu;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A FragmentActivity whose content lies above a side menu (SlidingMenu). The window gets the
 * SlidingMenu as its content when the activity sets its content, or in onStart at the latest,
 * so a window feature can still be requested in onCreate after super.onCreate.
 */
public class SlidingFragmentActivity extends FragmentActivity {

	private SlidingMenu slidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		slidingMenu = new SlidingMenu(this);
	}

	@Override
	protected void onStart() {
		// Before the fragments get their views, which may go into the menu.
		attachMenu();
		super.onStart();
	}

	@Override
	public void setContentView(int layoutResID) {
		// Inflating with a null parent drops the root's layout attributes; the next overload gives
		// the view match_parent on both axes instead.
		setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view) {
		setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		view.setLayoutParams(params);
		slidingMenu.setContent(view);
		attachMenu();
	}

	private void attachMenu() {
		// getParent is null only before the first install, so repeated calls never replace the
		// window content again.
		if (slidingMenu.getParent() == null) {
			super.setContentView(slidingMenu, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	/**
	 * The layout of the menu behind the content.
	 */
	public void setBehindContentView(int layoutResID) {
		// Each call replaces the previous menu view.
		slidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, null));
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	public void toggleMenu() {
		slidingMenu.toggle();
	}

	public void showContent() {
		slidingMenu.showContent();
	}
}
