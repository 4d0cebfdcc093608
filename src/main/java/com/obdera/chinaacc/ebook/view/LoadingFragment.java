/*
 * Shows the common loading layout and spins its iv_loading image in place, one full turn per
 * second at constant speed, repeating with no end for as long as the view exists. The root view
 * takes focus as soon as it is created.
 */
package com.obdera.chinaacc.ebook.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class LoadingFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(
				com.obdera.chinaacc.ebook.R.layout.dialog_common_loading,
				container, false);
		ImageView iv = (ImageView) root
				.findViewById(com.obdera.chinaacc.ebook.R.id.iv_loading);

		// Pivot values of 0.5 relative to self put the rotation center at the middle of the image.
		RotateAnimation rotateAnimation = new RotateAnimation(0f, +360f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateAnimation.setDuration(1000);
		rotateAnimation.setInterpolator(new LinearInterpolator()); // 设置插入器为线性内插器
		rotateAnimation.setRepeatCount(Animation.INFINITE); // 设置重复次数
		iv.startAnimation(rotateAnimation);

		// The view is made focusable first, because requestFocus does nothing on a view that
		// cannot take focus.
		root.setFocusable(true);
		root.requestFocus();

		return root;

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
