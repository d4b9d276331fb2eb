/*
 * Gives a view pager one GifGroupFragment per group name and uses the names as page titles. Until
 * setGroups is called the pager has no pages. setGroups swaps in the new array and asks the pager
 * to refresh its pages.
 */
package com.cynefen.slideshow.widget;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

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
    public CharSequence getPageTitle(int position) {
        // Positions past the end of the array fall back to the base class title.
        return (this.groupNames == null || position >= this.groupNames.length) ? super.getPageTitle(position) : this.groupNames[position];
    }

    @Override
    public Fragment getItem(int position) {
        if (this.groupNames == null) {
            return null;
        }
        return GifGroupFragment.newInstance(this.groupNames[position]);
    }

    public void setGroups(String[] groupNames) {
        this.groupNames = groupNames;
        notifyDataSetChanged();
    }
}
