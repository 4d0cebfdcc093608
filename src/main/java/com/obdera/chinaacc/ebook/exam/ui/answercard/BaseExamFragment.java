/*
 * Base fragment for the exam screens. It keeps the attached activity and its application context
 * for subclasses, shows and hides a LoadingFragment in a child container, and loads the requested
 * transition animation itself when the support library returns none.
 */
package com.obdera.chinaacc.ebook.exam.ui.answercard;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.obdera.chinaacc.ebook.exam.ui.dialog.LoadingFragment;

public class BaseExamFragment extends Fragment {
	protected Activity activity;
	public Context appContext;
	private LoadingFragment dialog;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		appContext = this.activity.getApplicationContext();
	}

	/**
	 * The loading fragment is added once and afterwards only attached or detached, so the same
	 * instance is reused. hideDialog detaches whatever dialog holds, so it belongs after a
	 * showDialog.
	 */
	protected void showDialog(int containerId) {
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		if (dialog == null) {
			dialog = new LoadingFragment();
			ft.add(containerId, dialog);
		} else {
			ft.attach(dialog);
		}
		ft.commitAllowingStateLoss();
	}

	protected void hideDialog() {
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.detach(dialog);
		ft.commitAllowingStateLoss();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
		try {
			// Runs only on API 11 and above and only for a nonzero animation resource. A load
			// failure is printed, and the super result is returned.
			if (anim == null && nextAnim != 0 && Build.VERSION.SDK_INT >= 11) {
				anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return anim;
	}
}
