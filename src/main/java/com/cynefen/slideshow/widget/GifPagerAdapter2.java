package com.cynefen.slideshow.widget;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * One GroupFragment page per group name. There are no pages until setGroups is called.
 */
public class GifPagerAdapter2 extends FragmentStatePagerAdapter {
    private String[] groupNames;

    public GifPagerAdapter2(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public int getCount() {
        return this.groupNames == null ? 0 : this.groupNames.length;
    }

    @Override
    public CharSequence getPageTitle(int i) {
        // Positions beyond the array fall back to the base title.
        return (this.groupNames == null || i >= this.groupNames.length) ? super.getPageTitle(i) : this.groupNames[i];
    }

    @Override
    public Fragment getItem(int i) {
        if (this.groupNames == null) {
            return null;
        }
        return GifGroupFragment.newInstance(this.groupNames[i]);
    }

    /**
     * The array is stored as given. notifyDataSetChanged makes the pager re-read the count.
     */
    public void setGroups(String[] strArr) {
        this.groupNames = strArr;
        notifyDataSetChanged();
    }
}
