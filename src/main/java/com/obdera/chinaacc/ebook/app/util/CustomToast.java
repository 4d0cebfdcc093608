/*
 * A single shared Toast whose view is replaced by a newly inflated layout on each showMessage
 * call. showMessage only sets the view, gravity and duration and returns the toast, so the caller
 * must call show(). setText and setIcon change that inflated view and throw if no such view is
 * set.
 */
package com.obdera.chinaacc.ebook.app.util;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.R;

public class CustomToast extends Toast {

	/**
	 * Keeps the Context from the first getInstance call for as long as the class lives. Later
	 * contexts are used only for inflating views.
	 */
	private static CustomToast instance = null;

	public CustomToast(Context context) {
		super(context);
	}

	public static CustomToast getInstance(Context pContext) {
		if (instance == null) {
			instance = new CustomToast(pContext);
		}
		return instance;
	}

	public static CustomToast showMessage(Context pContext, CharSequence msg,
			int duration) {
		CustomToast instance = getInstance(pContext);
		View view = ((LayoutInflater) pContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.activity_customtoast, null);
		TextView message = (TextView) view.findViewById(R.id.tips_msg);
		message.setText(msg);

		instance.setView(view);
		// The toast is centered vertically, with no offset.
		instance.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		instance.setDuration(duration);
		return instance;
	}

	public static CustomToast showMessageResource(Context pContext, int resId,
			int duration) throws Resources.NotFoundException {

		// getText keeps any styling in the string. An unknown id throws
		// Resources.NotFoundException.
		return showMessage(pContext, pContext.getResources().getText(resId),
				duration);
	}

	public void setIcon(int pResId) {
		// Needs showMessage to have set the custom layout first, because a plain Toast view has no
		// tips_icon.
		if (getView() == null) {
			throw new RuntimeException(
					"This Toast was not created with Toast.makeText()");
		}
		ImageView icon = (ImageView) getView().findViewById(R.id.tips_icon);
		if (icon == null) {
			throw new RuntimeException(
					"This Toast was not created with Toast.makeText()");
		}
		icon.setImageResource(pResId);
	}

	@Override
	public void setText(CharSequence pText) {
		if (getView() == null) {
			throw new RuntimeException(
					"This Toast was not created with Toast.makeText()");
		}
		TextView message = (TextView) getView().findViewById(R.id.tips_msg);
		if (message == null) {
			throw new RuntimeException(
					"This Toast was not created with Toast.makeText()");
		}
		message.setText(pText);
	}
}
