/*
 * Loading overlay whose view keeps the iv_loading image spinning around its centre.
 * ExamBaseFragment adds and shows it through its child fragment manager.
 */
package com.obdera.chinaacc.ebook.exam.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.obdera.chinaacc.ebook.R;

/**
 * 做题过程中,以一个Loading小菊花来显示加载数据信息
 *
 */
public class LoadingFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.dialog_exam_loading, container,
                false);
        ImageView loadingImage = (ImageView) ret.findViewById(R.id.iv_loading);
        // The pivot sits at 0.5 of the image's own width and height. The image makes one full turn
        // per 1000 ms at constant speed, repeated indefinitely.
        RotateAnimation anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(1000);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        loadingImage.startAnimation(anim);

        //设置Fragment下方的界面不可点击
        ret.setFocusable(true);
        // The root view takes focus so that the overlay, not the views behind it, holds it.
        ret.requestFocus();
        return ret;
    }

}
