/*
 * Wraps an inflated top bar of reading actions that slides down into view and back up out of it.
 * Each button forwards its click to a single TitleBarListener set through setListener, and search
 * and bookmark taps are first reported to EventTracker. A touch-down anywhere on the bar goes to
 * onTitleTouch. An animating flag set by the animation listeners makes show and hide ignore calls
 * until the current slide ends.
 */
package com.obdera.chinaacc.ebook.read.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.util.EventTracker;

public class TitleBar {

	private RelativeLayout titleBarView;
	/**
	 * Set from onAnimationStart to onAnimationEnd of either slide.
	 */
	private boolean animating = false;
	private TranslateAnimation showAnimation;
	private TranslateAnimation hideAnimation;
	private ImageView backButton;
	private TextView faqNumberText;
	private ImageView faqButton;
	private ImageView searchButton;
	private ImageView addmarkButton;
	private ImageView settingButton;
	private ImageView buyBookButton;
	private ImageView soundButton;
	private TitleBarListener listener;
	private Context context;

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
			// INVISIBLE rather than GONE keeps the bar's layout space after the slide-out. It is
			// set only at the end, so the bar stays drawn while it slides.
			titleBarView.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * Each click listener checks listener for null, so taps made before setListener do nothing
	 * beyond any tracking call.
	 */
	private View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (listener != null) {
				listener.onBackClick(v);
			}
		}
	};

	private View.OnClickListener faqClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (listener != null) {
				listener.onFaqClick(v);
			}
		}
	};

	private View.OnClickListener searchClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tracking event is sent whether or not a listener is set.
			EventTracker.trackYdSsCx(context);
			if (listener != null) {
				listener.onSearchClick(v);
			}
		}
	};

	private View.OnClickListener addmarkClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			EventTracker.trackYdBjsq(context);
			if (listener != null) {
				listener.onAddmarkClick(v);
			}
		}
	};

	private View.OnClickListener settingClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (listener != null) {
				listener.onSettingClick(v);
			}
		}
	};

	private View.OnClickListener soundClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (listener != null) {
				listener.onSoundClick(v);
			}
		}
	};

	private View.OnClickListener buyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (listener != null) {
				listener.onBuyClick(v);
			}
		}
	};

	public TitleBar(Context context) {
		this.context = context;

		titleBarView = (RelativeLayout) LayoutInflater.from(context).inflate(
				R.layout.view_titlebar, null);

		titleBarView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// listener is called here without a null check, so setListener must be called
				// before the bar can be touched. Returning false leaves the touch unconsumed, so
				// normal view handling still runs.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					listener.onTitleTouch(v);
				}
				return false;
			}
		});

		backButton = (ImageView) titleBarView.findViewById(R.id.back);
		buyBookButton = (ImageView) titleBarView.findViewById(R.id.buy_book_btn);
		faqButton = (ImageView) titleBarView.findViewById(R.id.faq);
		searchButton = (ImageView) titleBarView.findViewById(R.id.seach);
		addmarkButton = (ImageView) titleBarView.findViewById(R.id.addmark);
		settingButton = (ImageView) titleBarView.findViewById(R.id.setting);
		soundButton = (ImageView) titleBarView.findViewById(R.id.sound_play);
		faqNumberText = (TextView) titleBarView.findViewById(R.id.faq_number);

		backButton.setOnClickListener(backClickListener);
		faqButton.setOnClickListener(faqClickListener);
		searchButton.setOnClickListener(searchClickListener);
		addmarkButton.setOnClickListener(addmarkClickListener);
		settingButton.setOnClickListener(settingClickListener);
		soundButton.setOnClickListener(soundClickListener);
		buyBookButton.setOnClickListener(buyClickListener);
		// The sound button and the rl_faq group start hidden, and nothing in this class makes them
		// visible again.
		soundButton.setVisibility(View.GONE);
		titleBarView.findViewById(R.id.rl_faq).setVisibility(View.GONE);
	}

	/**
	 * Makes the count visible and sets its text; hideFaqNumber uses GONE, so the text also gives
	 * up its layout space.
	 */
	public void setFaqNumber(String number) {
		faqNumberText.setVisibility(View.VISIBLE);
		faqNumberText.setText(number);
	}

	public void hideFaqNumber() {
		faqNumberText.setVisibility(View.GONE);
	}

	public RelativeLayout getTitleBarView() {
		return titleBarView;
	}
	
	public void setBuyBookHidden(boolean isHidden){
		if(isHidden){
			buyBookButton.setVisibility(View.GONE);
		}else{
			buyBookButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Built lazily once. Y offsets are fractions of the bar's height, so show slides from -1 (one
	 * height above its place) to 0 and hide slides from 0 to -1, each over 300 ms.
	 */
	private void initAnimations() {
		if (showAnimation == null) {
			showAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
					0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
			showAnimation.setDuration(300);
			showAnimation.setAnimationListener(showListener);
		}

		if (hideAnimation == null) {
			hideAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
					0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
			hideAnimation.setDuration(300);
			hideAnimation.setAnimationListener(hideListener);
		}
	}

	public void show() {
		if (!animating) {
			initAnimations();

			titleBarView.clearAnimation();
			titleBarView.startAnimation(showAnimation);
			// An INVISIBLE bar is not drawn, so its visibility is restored right after the
			// slide-in starts.
			titleBarView.setVisibility(View.VISIBLE);
		}
	}

	public void hide() {
		if (!animating) {
			initAnimations();

			// Visibility is left unchanged here; hideListener sets INVISIBLE when the slide ends.
			titleBarView.clearAnimation();
			titleBarView.startAnimation(hideAnimation);
		}
	}

	public void setListener(TitleBarListener listener) {
		this.listener = listener;
	}

	/**
	 * Swaps only the background drawable; the button's click behaviour is unchanged.
	 */
	public void setAddmarkHighlighted(boolean highlighted) {
		if (highlighted) {
			addmarkButton
					.setBackgroundResource(R.drawable.btn_read_bookmarker_highlight);
		} else {
			addmarkButton
					.setBackgroundResource(R.drawable.btn_read_bookmarker_normal);
		}
	}

	/**
	 * Receives every action from the bar; each method gets the view that was clicked or touched.
	 */
	public interface TitleBarListener {
		void onBackClick(View v);

		void onFaqClick(View v);

		void onSearchClick(View v);

		void onAddmarkClick(View v);

		void onSettingClick(View v);

		void onTitleTouch(View v);

		void onSoundClick(View v);
		
		void onBuyClick(View v);
	}
}
