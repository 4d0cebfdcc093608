/*
 * Slides three player panels in and out with 500 ms TranslateAnimations in pixels. The front panel
 * moves 80 px from above, the back panel 80 px from below and the middle panel 80 px sideways,
 * with a 300 px side pair also bound to the middle panel. setViews must run before showPanels or
 * hidePanels, because it stores the views and binds Show and Hide listeners that set each panel's
 * visibility when its animation ends.
 */
package com.obdera.chinaacc.ebook.scan.player.utils;

import android.view.View;
import android.view.animation.TranslateAnimation;

import com.obdera.chinaacc.ebook.scan.player.anim.HideAnimationListener;
import com.obdera.chinaacc.ebook.scan.player.anim.ShowAnimationListener;

/**
 * Animates views when panels are hidden or shown.
 */
public class PanelSlideAnimator {

    private TranslateAnimation topSlideIn;
    private TranslateAnimation topSlideOut;
    private TranslateAnimation middleSlideIn;
    private TranslateAnimation middleSlideOut;
    private TranslateAnimation backSlideIn;
    private TranslateAnimation backSlideOut;
    private TranslateAnimation sideSlideIn;
    private TranslateAnimation sideSlideOut;
    /**
     * frontView 顶部面板；middleView 中部面板；backView 底部面板
     */
    private View frontView, middleView, backView;

    /**
     * 构造函数
     */
    public PanelSlideAnimator() {
        super();
        if (topSlideIn == null) {
            // Arguments are fromX, toX, fromY, toY: an in animation runs from the offset to 0, an
            // out animation from 0 to the offset. Without fill-after the view snaps back when it
            // ends, which is why the Hide listener makes it invisible.
            topSlideIn = new TranslateAnimation(0, 0, -80, 0);
            topSlideIn.setDuration(500);
        }

        if (topSlideOut == null) {
            topSlideOut = new TranslateAnimation(0, 0, 0, -80);
            topSlideOut.setDuration(500);
        }

        if (middleSlideIn == null) {
            middleSlideIn = new TranslateAnimation(80, 0, 0, 0);
            middleSlideIn.setDuration(500);
        }

        if (middleSlideOut == null) {
            middleSlideOut = new TranslateAnimation(0, 80, 0, 0);
            middleSlideOut.setDuration(500);
        }

        if (backSlideIn == null) {
            backSlideIn = new TranslateAnimation(0, 0, 80, 0);
            backSlideIn.setDuration(500);
        }

        if (backSlideOut == null) {
            backSlideOut = new TranslateAnimation(0, 0, 0, 80);
            backSlideOut.setDuration(500);
        }
        if (sideSlideIn == null) {
            sideSlideIn = new TranslateAnimation(300, 0, 0, 0);
            sideSlideIn.setDuration(500);
        }

        if (sideSlideOut == null) {
            sideSlideOut = new TranslateAnimation(0, 300, 0, 0);
            sideSlideOut.setDuration(500);
        }
    }

    /**
     * 初始化3个播放面板
     */
    public void setViews(View front, View middle, View back) {
        frontView = front;
        middleView = middle;
        backView = back;
        // Each animation holds one listener, so calling setViews again rebinds all of them to the
        // new views.
        middleSlideOut.setAnimationListener(new HideAnimationListener(middleView));
        middleSlideIn.setAnimationListener(new ShowAnimationListener(middleView));
        topSlideOut.setAnimationListener(new HideAnimationListener(frontView));
        topSlideIn.setAnimationListener(new ShowAnimationListener(frontView));
        backSlideOut.setAnimationListener(new HideAnimationListener(backView));
        backSlideIn.setAnimationListener(new ShowAnimationListener(backView));
        sideSlideOut.setAnimationListener(new HideAnimationListener(middleView));
        sideSlideIn.setAnimationListener(new ShowAnimationListener(middleView));
    }

    /**
     * 显示3个播放面板
     */
    public void showPanels() {
        // All three start together and the panels become VISIBLE only when their animations end,
        // 500 ms later.
        backView.startAnimation(backSlideIn);
        frontView.startAnimation(topSlideIn);
        middleView.startAnimation(middleSlideIn);
    }

    /**
     * 隐藏3个播放面板
     */
    public void hidePanels() {
        // Each panel turns INVISIBLE when its out animation ends, via the listeners bound in
        // setViews.
        backView.startAnimation(backSlideOut);
        frontView.startAnimation(topSlideOut);
        middleView.startAnimation(middleSlideOut);
    }

}
