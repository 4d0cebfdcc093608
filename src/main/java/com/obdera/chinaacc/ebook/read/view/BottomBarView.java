/*
 * Builds the reader's bottom bar from view_bottombar and wires its six controls. Five of them log
 * an event with EventTracker, start a list screen for a result from the hosting Activity and then
 * override the transition. The sixth flips the stored day/night mode, swaps its own icon, switches
 * the skin through AppInitializer and reports the change to a
 * ReadSettingPopup.SettingChangeListener. show and hide slide the bar in and out, and the
 * animating flag, which the animation listeners set, blocks a new slide while one is running.
 */
package com.obdera.chinaacc.ebook.read.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.util.EventTracker;
import com.obdera.chinaacc.ebook.read.ui.BookmarkActivity;
import com.obdera.chinaacc.ebook.read.ui.CatalogActivity2;
import com.obdera.chinaacc.ebook.read.ui.NoteListActivity;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.read.ui.SignListActivity;
import com.skin.manager.AppInitializer;

/**
 * 功能说明:底部栏view，用来实现阅读页面底部栏显示
 */
public class BottomBarView
{
	/**
	 * Must be an Activity, because every click handler casts it to one to start screens and
	 * override transitions.
	 */
	private Context context;
	private RelativeLayout bottomBar;
	private TranslateAnimation slideInAnim;
	private TranslateAnimation slideOutAnim;
	/**
	 * True while either slide animation runs, set through the two listeners below; show and hide
	 * do nothing while it is true, so a second call cannot restart a slide midway.
	 */
	private boolean animating = false;

	private View catalogView;  // 目录
	private View bookmarkView;  // 书签
	private View noteView;   // 笔记
	private View favoritesView;  // 收藏
	private View signView;
	private ImageView nightDayButton;  // 日夜间模式切换

	/**
	 * Receives (true, false) after each day/night switch; if it stays null, the switch only
	 * changes the preference, icon and skin.
	 */
	ReadSettingPopup.SettingChangeListener listener;

	public BottomBarView(Context context)
	{
		this.context = context;
		bottomBar = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.view_bottombar, null);
		this.catalogView = bottomBar.findViewById(R.id.catalog);
		this.bookmarkView = bottomBar.findViewById(R.id.bookmark);
		this.noteView = bottomBar.findViewById(R.id.note);
		this.favoritesView = bottomBar.findViewById(R.id.favorites);
		this.signView = bottomBar.findViewById(R.id.sign);
		nightDayButton = (ImageView) bottomBar.findViewById(R.id.bottom_change_night_day);

		this.catalogView.setOnClickListener(catalogClick);
		this.bookmarkView.setOnClickListener(bookmarkClick);
		this.noteView.setOnClickListener(noteClick);
		// The favourites entry uses signClick and the sign entry uses signListClick; both open the
		// same list screen and differ only in the result extra, 3 versus 2.
		this.favoritesView.setOnClickListener(signClick);
		this.signView.setOnClickListener(signListClick);
		nightDayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icon always shows the mode a tap will switch to: leaving night mode shows
				// mode_night, and entering it shows mode_day.
				if (AppPreferences.getInstance().isNightModel()==true) {// 日间
					AppPreferences.getInstance().setNightModel(false);
					nightDayButton.setImageResource(R.drawable.mode_night);
					AppInitializer.getInstance().restoreDefaultSkin(); // 切换模式

				} else {	// 夜间
					EventTracker.trackYdYjms(context);
					AppPreferences.getInstance().setNightModel(true);
					nightDayButton.setImageResource(R.drawable.mode_day);
					AppInitializer.getInstance().loadSkin("night"); // 切换模式
				}
				// Reports a skin change without a size change so the reader can redraw with the
				// new colors.
				notifyChange(true, false);
				// Animations are built lazily, so this call is needed before slideInAnim is used;
				// the slide on the button also fires showAnimListener, so show and hide are
				// ignored for those 300 ms.
				initAnimations();
				nightDayButton.startAnimation(slideInAnim);
			}
		});
		updateModeIcon();  // 更新 日间/夜间模式的icon
	}

	/**
	 * Applies the same icon rule as the toggle to the stored mode, so the icon can be re-synced
	 * when the mode changed elsewhere.
	 */
	public void updateModeIcon() {
		if(AppPreferences.getInstance().isNightModel() == true) { // 当前模式为夜间
			nightDayButton.setImageResource(R.drawable.mode_day);
		}else { // 当前模式日间
			nightDayButton.setImageResource(R.drawable.mode_night);
		}
	}

	/**
	 * 获得底部栏View
	 */
	public RelativeLayout getBar()
	{
		return bottomBar;
	}

	private void initAnimations()
	{
		// Built once and reused: the slide-in moves from one own height below (y factor 1) to
		// rest, and the slide-out moves from rest to one height below, each over 300 ms.
		if (slideInAnim == null)
		{
			slideInAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
			slideInAnim.setDuration(300);
			slideInAnim.setAnimationListener(showAnimListener);
		}
		if (slideOutAnim == null)
		{
			slideOutAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
			slideOutAnim.setDuration(300);
			slideOutAnim.setAnimationListener(hideAnimListener);
		}
	}

	/**
	 * 显示
	 */
	public void show()
	{
		if (!animating)
		{
			initAnimations();
			// Drops any animation still attached so the new one starts from its first frame.
			bottomBar.clearAnimation();
			bottomBar.startAnimation(slideInAnim);
			// Made visible right away so the slide-in is drawn; hiding does the reverse and waits
			// for hideAnimListener.
			bottomBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 隐藏
	 */
	public void hide()
	{
		if (!animating)
		{
			initAnimations();
			bottomBar.clearAnimation();
			// The bar stays VISIBLE here and only becomes INVISIBLE when the slide-out ends.
			bottomBar.startAnimation(slideOutAnim);
		}
	}

	private Animation.AnimationListener showAnimListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation)
		{
			animating = true;
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}

		@Override
		public void onAnimationEnd(Animation animation)
		{
			animating = false;
		}

	};

	private Animation.AnimationListener hideAnimListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation)
		{
			animating = true;
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}

		@Override
		public void onAnimationEnd(Animation animation)
		{
			animating = false;
			// INVISIBLE rather than GONE, so the bar keeps its layout space.
			bottomBar.setVisibility(View.INVISIBLE);
		}

	};

	/**
	 * 目录列表点击
	 */
	private View.OnClickListener catalogClick = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			EventTracker.trackYdMl(context);
			// All five list screens are started with request code 1987, so result handling cannot
			// tell them apart by request code alone.
			Intent intent = new Intent(context, CatalogActivity2.class);
			// The book id is read from a static field on ReadActivity, so it must already be set
			// when the catalog opens.
			intent.putExtra("bookId", ReadActivity.bookId);
			((Activity) context).startActivityForResult(intent, 1987);
			// overridePendingTransition only applies when called right after the start call, so
			// this order must be kept.
			overrideTransition();
		}
	};
	/**
	 * 书签列表点击
	 */
	private View.OnClickListener bookmarkClick = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			EventTracker.trackYdSq(context);
			Intent intent = new Intent(context, BookmarkActivity.class);
			((Activity) context).startActivityForResult(intent, 1987);
			overrideTransition();
		}
	};
	/**
	 * 笔记列表点击
	 */
	private View.OnClickListener noteClick = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			EventTracker.trackYdBj(context);
			Intent intent = new Intent(context, NoteListActivity.class);
			((Activity) context).startActivityForResult(intent, 1987);
			overrideTransition();
		}
	};

	/**
	 * 收藏点击
	 */
	private View.OnClickListener signClick = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			EventTracker.trackYdGl(context);
			Intent intent = new Intent(context, SignListActivity.class);
			// Extra result 3 is all that separates this entry from signListClick, which opens the
			// same screen with 2.
			intent.putExtra("result", 3);
			((Activity) context).startActivityForResult(intent, 1987);
			overrideTransition();
		}
	};

	private View.OnClickListener signListClick = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			EventTracker.trackYdBlx(context);
			Intent intent = new Intent(context, SignListActivity.class);
			intent.putExtra("result", 2);
			((Activity) context).startActivityForResult(intent, 1987);
			overrideTransition();
		}
	};
	/**
	 * 切换动画
	 */
	private void overrideTransition()
	{
		((Activity) context).overridePendingTransition(R.anim.in_from_left, R.anim.activity_anim);
	}

	/**
	 * 监听事件，监听当前视图对象的改变
	 */
	private void notifyChange(boolean isCheckState, boolean isSize)
	{
		// Skipped when no listener is set; unlike ReadSettingPopup, there are no pending flags to
		// keep.
		if (listener != null)
		{
			listener.onSettingChanged(isCheckState, isSize);
		}
	}

	public void setListener(ReadSettingPopup.SettingChangeListener l)
	{
		listener = l;
	}

}
