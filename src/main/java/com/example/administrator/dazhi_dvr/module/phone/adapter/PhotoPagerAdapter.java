/*
 * Pages through a fixed list of ready-made views. Each page's key object is the view itself, which
 * is added to the pager when shown and removed when dropped.
 */
package com.example.administrator.dazhi_dvr.module.phone.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 图片浏览的ViewPager适配器: one page per given view
 */
public class PhotoPagerAdapter extends PagerAdapter {

    private List<View> list;

    public PhotoPagerAdapter(List<View> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the view itself as the page's
        // object.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = list.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removing the view frees it to be added again when the pager returns to that position.
        container.removeView((View) object);
    }
}
