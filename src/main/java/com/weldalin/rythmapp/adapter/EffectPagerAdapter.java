/*
 * Feeds a fragment pager with exactly one page, titled "Video", which is a VideoListFragment given
 * the listener from setListener if one was set.
 */
package com.weldalin.rythmapp.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.weldalin.rythmapp.activity.VideoListFragment;

public class EffectPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    private String[] titles = new String[]{"Video"};
    private LocalMediaAdapter.LocalMediaListener listener;
    public EffectPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        // Fixed at 1 to match the single entry in titles, so 0 is the only position getPageTitle
        // and getItem receive.
        return 1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls getItem only when it has no fragment for the position yet, so
        // setListener must run before the pager first creates the page.
        Fragment f = new VideoListFragment();
        if(listener != null) {
            ((VideoListFragment) f).setSelectListener(listener);
        }
        return f;
    }
    public void setListener(LocalMediaAdapter.LocalMediaListener listener){
        this.listener = listener;
    }
}
