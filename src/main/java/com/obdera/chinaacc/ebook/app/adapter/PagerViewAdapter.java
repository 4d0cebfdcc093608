/*
 * Pager adapter over a fixed list of prebuilt views, where each page object is the view itself: it
 * is added to the ViewPager on instantiate and removed on destroy. pageCount is taken once in the
 * constructor, so later changes to the list are not reflected in getCount.
 */
package com.obdera.chinaacc.ebook.app.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.obdera.frame.log.Logger;

import java.util.List;

public class PagerViewAdapter extends PagerAdapter {

    /** pages */
    private List<View> pages;

    /** count */
    private int pageCount;

    public PagerViewAdapter(
            List<View> pages) {
        this.pages = pages;
        pageCount = pages == null ? 0 : pages.size();
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager)container).removeView(pages.get(position % pageCount));
    }
    

    @Override
    public void finishUpdate(View arg0) {
    }

    @Override
    public Object instantiateItem(View container, int position) {
        // Any exception from addView is logged, and the same view is still returned as the page
        // object.
        try {
            ((ViewPager)container).addView(
                pages.get(position % pageCount), 0);
        } catch (Exception e){
            Logger.error("demo", "exception：" + e.getMessage());
        }

        return pages.get(position % pageCount);
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

}
