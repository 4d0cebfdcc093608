/*
 * Layout that hosts the player_buffer view and spins its image with the rotate_loading_circle
 * animation. All three constructors store the context and call initView, which inflates the
 * layout, gives it WRAP_CONTENT params and adds it as the only child.
 */
package com.obdera.chinaacc.ebook.scan.player.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obdera.chinaacc.ebook.R;

public class Buffer extends RelativeLayout {
	private Context context;
	/** 缓冲中的imageView **/
	private ImageView imageView;

	public Buffer(Context context) {
		super(context);
		this.context = context;
		initView();
	}

	public Buffer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initView();
	}

	public Buffer(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}

	private void initView() {
		LayoutParams params = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		View view = View.inflate(context,R.layout.player_buffer, null);
		view.setLayoutParams(params);

		imageView = (ImageView) view.findViewById(R.id.imageView1);
		addView(view);
	}

	public void hide() {

	}

	/**
	 * Each call loads a fresh animation and restarts the spin; nothing in this class stops it.
	 */
	public void startLoading() {
		imageView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate_loading_circle));
	}

}
