/*
 * Abstract full-screen view meant to sit in the activity's decor view. The constructor stores the
 * Activity and makes any click on the view call dismiss. dismiss plays the dialog_exit animation
 * and detaches the view only once that animation has ended.
 */
package com.obdera.chinaacc.ebook.exam.ui.base;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.obdera.chinaacc.ebook.R;

/**
 * 对话框视图的基类,点击时以退场动画移除自身
 */

public abstract class ExamBaseDialogView extends RelativeLayout {
    protected Activity activity;
    private View contentView;

    public ExamBaseDialogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The context must be an Activity, or this cast throws ClassCastException. dismiss later
        // uses it to load the animation and to reach the window's decor view.
        activity = (Activity) context;
        setupDismissOnClick();
    }

    public ExamBaseDialogView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void setupDismissOnClick() {

        RelativeLayout.LayoutParams params = (LayoutParams) getLayoutParams();
        // When no layout params are set yet, MATCH_PARENT in both directions makes the view cover
        // its parent, so a tap anywhere reaches the click listener below.
        if (params == null) {
            setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void dismiss() {
        // 创建退场动画
        Animation exitAnim = AnimationUtils.loadAnimation(activity,
                R.anim.dialog_exit);
        // 动画监听器，在退场动画完成后，移除 DialogView
        exitAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            // Removal waits for the end of the animation so the exit stays visible. The decor view
            // is cast to FrameLayout, and removeView only detaches this view if it is a child
            // there.
            public void onAnimationEnd(Animation animation) {
                ((FrameLayout) activity.getWindow().getDecorView())
                        .removeView(ExamBaseDialogView.this);
            }
        });

        startAnimation(exitAnim);
    }

}
