/*
 * Full-screen dialog built from view_dialog_layout and configured through chainable setters, each
 * returning this. On every show it plays an entrance animation on mainLayout, chosen by the
 * animation type or SlideBottom by default. getInstance shares one instance through a volatile
 * field with double-checked locking, replacing it once the activity behind its context is
 * finishing. dismiss clears that field and hides buttons 1 and 2 again.
 */
package com.obdera.chinaacc.ebook.view.animation;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;

public class MessageDialog extends Dialog implements DialogInterface {

	/**
	 * One shared dialog. The first caller's context builds it, later contexts are ignored until
	 * dismiss clears this field or the activity it was built with has finished.
	 */
	public static volatile MessageDialog instance;
	private LinearLayout parentPanel;
	private LinearLayout topPanel;
	private LinearLayout buttonPanel;
	private LinearLayout contentPanel;
	private TextView titleView;
	private TextView messageView;
	private RelativeLayout mainLayout;
	private ImageView iconView;
	private TextView button1;
	private TextView button2;
	private TextView button3;
	private View rootView;
	private View titleDivider;
	/**
	 * Null until set; onShow then falls back to SlideBottom.
	 */
	private AnimationType animType;
	/**
	 * -1 means keep the animation's own duration; see applyAnimation.
	 */
	private int animDuration;
	/**
	 * Gates dismissal on taps that reach mainLayout; both setOutsideTouchCancel and setDismissable
	 * write this flag, so the later call wins.
	 */
	private boolean dismissable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		android.view.WindowManager.LayoutParams params = getWindow()
				.getAttributes();
		// Both dimensions match the parent, so the window fills the screen and mainLayout can
		// cover it.
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);
		this.setCanceledOnTouchOutside(true);
	}

	public MessageDialog(Context context, int theme) {
		super(context, theme);
		animType = null;
		animDuration = -1;
		dismissable = true;
		initView(context);
	}

	public static MessageDialog getInstance(Context context) {
		// The unlocked check skips synchronization once an instance exists; the check repeated
		// inside the lock stops two threads from each building one.
		if (instance == null || isOwnerFinished(instance)) {
			synchronized (MessageDialog.class) {
				if (instance == null || isOwnerFinished(instance)) {
					instance = new MessageDialog(context, R.style.dialog_untran);
				}
			}
		}
		return instance;
	}

	private static boolean isOwnerFinished(MessageDialog dialog) {
		Context c = dialog.getContext();
		// Unwraps context wrappers until it reaches an Activity; if the chain ends elsewhere, the
		// method returns false and the instance is kept.
		while (c instanceof ContextWrapper && !(c instanceof Activity))
			c = ((ContextWrapper) c).getBaseContext();
		return c instanceof Activity && ((Activity) c).isFinishing();
	}

	private void initView(Context context) {
		rootView = View.inflate(context, R.layout.view_dialog_layout, null);
		parentPanel = (LinearLayout) rootView.findViewById(R.id.parentPanel);
		mainLayout = (RelativeLayout) rootView.findViewById(R.id.main);
		topPanel = (LinearLayout) rootView.findViewById(R.id.topPanel);
		contentPanel = (LinearLayout) rootView.findViewById(R.id.contentPanel);
		titleView = (TextView) rootView.findViewById(R.id.alertTitle);
		messageView = (TextView) rootView.findViewById(R.id.message);
		iconView = (ImageView) rootView.findViewById(R.id.icon);
		titleDivider = rootView.findViewById(R.id.titleDivider);
		button1 = (TextView) rootView.findViewById(R.id.button1);
		button2 = (TextView) rootView.findViewById(R.id.button2);
		button3 = (TextView) rootView.findViewById(R.id.button3);
		buttonPanel = (LinearLayout) rootView.findViewById(R.id.button12_ll);
		setContentView(rootView);

		setOnShowListener(new android.content.DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialogInterface) {
				// 0 is View.VISIBLE.
				parentPanel.setVisibility(0);
				if (animType == null)
					animType = AnimationType.SlideBottom;
				// Runs on every show, so each appearance replays the entrance animation.
				applyAnimation(animType);
			}
		});

		mainLayout.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only taps that reach mainLayout itself land here; children that handle their own
				// clicks consume theirs.
				if (dismissable)
					dismiss();
			}
		});

	}

	/**
	 * Returns this so calls can be chained.
	 */
	public MessageDialog setTitleText(CharSequence text) {
		setVisibleIfNotNull(topPanel, text);
		// text is parsed as HTML, and null hides the top
		// panel.
		titleView.setText(text == null ? null : Html.fromHtml(text.toString()));
		return this;
	}

	public MessageDialog setBackgroundRes(int id) {
		parentPanel.setBackgroundResource(id);
		return this;
	}

	public MessageDialog setTitleColor(String colorString) {
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse.
		titleView.setTextColor(Color.parseColor(colorString));
		return this;
	}

	public MessageDialog setMessage(CharSequence text) {
		// Works like setTitleText, but for the message and the content panel.
		setVisibleIfNotNull(contentPanel, text);
		messageView.setText(text == null ? null : Html.fromHtml(text.toString()));
		return this;
	}

	public MessageDialog setMessageColor(String colorString) {
		messageView.setTextColor(Color.parseColor(colorString));
		return this;
	}

	public MessageDialog setIcon(Drawable drawable) {
		iconView.setImageDrawable(drawable);
		return this;
	}

	public MessageDialog setAnimDuration(int duration) {
		animDuration = duration;
		return this;
	}

	public MessageDialog setAnimType(AnimationType animationType) {
		animType = animationType;
		return this;
	}

	public MessageDialog setButton1Text(CharSequence text) {
		// Showing the button here matters because dismiss hides buttons 1 and 2 again.
		button1.setVisibility(0);
		button1.setText(text);
		return this;
	}

	public MessageDialog setButton2Text(CharSequence text) {
		button2.setVisibility(0);
		button2.setText(text);
		return this;
	}

	public MessageDialog setButton3Text(CharSequence text) {
		// Leaves visibility alone; button3 appears only through setSingleButton(true).
		button3.setText(text);
		return this;
	}

	public MessageDialog setSingleButton(boolean enable) {
		if (enable) {
			// 8 is View.GONE, so the two-button row takes no space. Passing false changes nothing,
			// so this does not undo an earlier true.
			buttonPanel.setVisibility(8);
			button3.setVisibility(0);
		}

		return this;
	}

	public MessageDialog setButton1Listener(
			android.view.View.OnClickListener listener) {
		button1.setOnClickListener(listener);
		return this;
	}

	public MessageDialog setButton2Listener(
			android.view.View.OnClickListener listener) {
		button2.setOnClickListener(listener);
		return this;
	}

	public MessageDialog setButton3Listener(
			android.view.View.OnClickListener listener) {
		button3.setOnClickListener(listener);
		return this;
	}

	public MessageDialog setOutsideTouchCancel(boolean enable) {
		dismissable = enable;
		// Also sets canceledOnTouchOutside, which onCreate turns on by default.
		setCanceledOnTouchOutside(enable);
		return this;
	}

	public MessageDialog setDismissable(boolean enable) {
		dismissable = enable;
		// setCancelable also decides whether the back key can cancel the dialog.
		setCancelable(enable);
		return this;
	}

	private void setVisibleIfNotNull(View view, Object value) {
		if (value == null) {
			view.setVisibility(8);
		} else {
			view.setVisibility(0);
		}
	}

	@Override
	public void show() {
		// Hides the top panel when the title text equals the empty string.
		if (titleView.getText().equals(""))
			rootView.findViewById(R.id.topPanel).setVisibility(8);
		super.show();
	}

	private void applyAnimation(AnimationType type) {
        BaseAnimation animation = type.getAnimation();
		// Math.abs turns a negative value into its magnitude; for example, setAnimDuration(-500)
		// plays for 500 ms, while the -1 default is skipped.
		if (animDuration != -1)
			animation.setDuration(Math.abs(animDuration));
		animation.animate(mainLayout);
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// Buttons 1 and 2 are hidden so a reused dialog shows only those re-set through
		// setButton1Text or setButton2Text; button3 and the panels keep their state.
		button1.setVisibility(8);
		button2.setVisibility(8);
		// Clearing the shared field makes the next getInstance build a new dialog with the
		// caller's context.
		instance = null;
	}

}
