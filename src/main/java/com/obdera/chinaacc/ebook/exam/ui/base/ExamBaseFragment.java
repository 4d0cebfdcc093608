/*
 * Base fragment that remembers its host Activity and lets subclasses cover part of their layout
 * with a LoadingFragment held by the child fragment manager. showLoadingFragment adds that
 * fragment once and afterwards only shows it again. hideLoadingFragment hides the same instance,
 * so it needs an earlier show call. onCreateAnimation loads the transition resource passed in
 * whenever the superclass supplies none.
 */
package com.obdera.chinaacc.ebook.exam.ui.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.obdera.chinaacc.ebook.exam.ui.dialog.LoadingFragment;

/**
 * tiku模块Fragment的baseclass
 */

public class ExamBaseFragment extends Fragment {
    /**
     * Created on the first showLoadingFragment call and reused afterwards; it is null until then.
     */
    private LoadingFragment loadingFragment;

    protected Activity activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * 显示正在加载界面
     *
     */
    protected void showLoadingFragment(int resId) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        if (loadingFragment == null) {
            // 如果loading fragment不存在,那么添加loading fragment
            loadingFragment = new LoadingFragment();
            // resId is the container view id. It matters only on this first add, since later calls
            // just show the existing fragment.
            ft.add(resId, loadingFragment);
        } else {
            // 如果loading fragment存在,那么显示loading fragment
            ft.show(loadingFragment);
        }
        // commitAllowingStateLoss lets the transaction run even after the state has been saved
        // instead of throwing IllegalStateException, at the cost that the change may not be
        // restored.
        ft.commitAllowingStateLoss();
    }

    /**
     * 隐藏正在加载界面
     */
    protected void hideLoadingFragment() {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.hide(loadingFragment);
        ft.commitAllowingStateLoss();
    }


    /**
     * 为Fragment设置启动动画
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public Animation onCreateAnimation(int transit, boolean enter,
                                       int nextAnim) {
        Animation ret = super.onCreateAnimation(transit, enter, nextAnim);
        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // A resource is loaded only when the superclass returned null and a non-zero id
                // was given, since nextAnim 0 means no animation was requested. A loading error is
                // caught and printed, and ret keeps its earlier value.
                if (ret == null && nextAnim != 0) {
                    ret = AnimationUtils.loadAnimation(getActivity(), nextAnim);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

}
