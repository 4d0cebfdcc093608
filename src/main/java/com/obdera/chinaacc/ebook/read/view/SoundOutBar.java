/*
 * Wraps an inflated bar that slides up into view while speech is read aloud and slides down out of
 * view when hidden. Tapping the bar clears ReadActivity's speaking flag, stops speech through
 * SpeechPlayer and ReadActivity, shows a toast and hides the bar. A shared animating flag, set and
 * cleared by the two animation listeners, makes show and hide ignore calls while either slide is
 * running.
 */
package com.obdera.chinaacc.ebook.read.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.read.media.SpeechPlayer;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.frame.widget.ToastUtil;

public class SoundOutBar {

	private LinearLayout bar;
	private Context context;
	/**
	 * True from an animation's start to its end; show and hide are no-ops while it is set.
	 */
	private boolean animating = false;
	private TranslateAnimation showAnimation;
	private TranslateAnimation hideAnimation;

	private Animation.AnimationListener showListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation arg0) {
			animating = true;
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {

		}

		@Override
		public void onAnimationEnd(Animation arg0) {
			animating = false;
		}
	};

	private Animation.AnimationListener hideListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation arg0) {
			animating = true;
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {

		}

		@Override
		public void onAnimationEnd(Animation arg0) {
			animating = false;
			// GONE is applied only when the slide-out finishes, so the bar stays visible, and
			// isShowing stays true, for the 300 ms of the hide animation.
			bar.setVisibility(View.GONE);
		}
	};

	/**
	 * The context must be a ReadActivity, because the click handler casts it.
	 */
	public SoundOutBar(final Context context) {
		this.context = context;

		bar = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.view_sound_out_bar, null);

		bar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				((ReadActivity) context).isSpeaking = false;
				SpeechPlayer.getInstance(context).stopSpeaking();
				((ReadActivity) context).stopSpeech();
				ToastUtil.show(context, "关闭朗读");
				hide();
			}
		});
	}

	/**
	 * Built lazily once and then reused. Y offsets are fractions of the bar's own height: show
	 * moves from 1 (one full height below) to 0, and hide moves from 0 to 1, each over 300 ms.
	 */
	private void initAnimations() {
		if (showAnimation == null) {
			showAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
					0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
			showAnimation.setDuration(300);
			showAnimation.setAnimationListener(showListener);
		}

		if (hideAnimation == null) {
			hideAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
					0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
			hideAnimation.setDuration(300);
			hideAnimation.setAnimationListener(hideListener);
		}
	}

	public LinearLayout getBar() {
		return bar;
	}

	public void show() {
		if (!animating) {
			initAnimations();

			// Clears any animation still attached to the view before the new one starts.
			bar.clearAnimation();
			bar.startAnimation(showAnimation);
			// A GONE view is not drawn, so it is made visible right after the slide-in starts.
			bar.setVisibility(View.VISIBLE);
		}
	}

	public void hide() {
		if (!animating) {
			initAnimations();

			bar.clearAnimation();
			bar.startAnimation(hideAnimation);
		}
	}

	public boolean isShowing() {
		return bar.getVisibility() == View.VISIBLE ? true : false;
	}
}
