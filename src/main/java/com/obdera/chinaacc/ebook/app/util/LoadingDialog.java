/*
 * A dialog that shows a message next to a frame animation. The animation starts 50 ms after show
 * through a Handler and stops on dismiss.
 */
package com.obdera.chinaacc.ebook.app.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;

public class LoadingDialog extends Dialog {

	private String message;
	private TextView tipsMessage;

	private ImageView tipsIcon;
	private AnimationDrawable loadingAnimation;

	/**
	 * new Handler() binds to the Looper of the thread that builds the dialog, so the dialog must
	 * be constructed on a thread that has one.
	 */
	private Handler handler = new Handler();

	public LoadingDialog(Context context, int message, int styleID) {
		super(context, styleID);
		this.message = context.getResources().getString(message);
	}

	public LoadingDialog(Context context, String message, int themeResId) {
		super(context, themeResId);

		this.message = message;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_dialog);
		tipsIcon = (ImageView) findViewById(R.id.tips_icon);
		tipsMessage = (TextView) findViewById(R.id.tips_msg);

		tipsIcon.setBackgroundResource(R.drawable.loading_anim);
		// The cast requires loading_anim to be an animation-list drawable.
		loadingAnimation = (AnimationDrawable) tipsIcon.getBackground();
		tipsMessage.setText(message);
	}

	@Override
	public void show() {
		super.show();
		// 加载动画
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadingAnimation.start();
			}
		}, 50);
	}

	@Override
	public void dismiss() {
		super.dismiss();
		loadingAnimation.stop();
	}
}
