/*
 * Shows a fixed list of prebuilt views as ViewPager pages. The page count is taken once in the
 * constructor, so later changes to the list's size are not seen. Each page object is the View
 * itself, which lets isViewFromObject compare by identity. The position is reduced modulo the
 * count, so with 3 pages position 7 maps to page 1.
 */
package com.obdera.chinaacc.ebook.read.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {
    private List<View> pages;
    private int pageCount;

    public ViewPagerAdapter(List<View> pages) {
        this.pages = pages;
        // A null list gives a count of 0.
        this.pageCount = pages == null ? 0 : pages.size();
    }

    /**
     * 返回页数
     */
    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Object instantiateItem(View container, int position) {
        try {
            ViewPager pFViewPager = ((ViewPager) container);
            // The view goes in at child index 0. An exception here, such as the view already
            // having a parent, is only printed, and the view is still returned.
            pFViewPager.addView(pages.get(position % pageCount), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pages.get(position % pageCount);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView(pages.get(position % pageCount));
    }

}
