package com.cynefen.slideshow.widget;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import org.videoplus.musicvideo.slideshowtemp.R;

/**
 * The two pages of the GIF library: the recently used GIFs (history) and the GIFs on this device.
 */
public class GifPagerAdapter extends FragmentPagerAdapter {
    private final Context context;
    private final boolean fromHome;
    private GifManageFragment downloadedFragment;

    public GifPagerAdapter(Context context, FragmentManager fragmentManager, boolean fromHome) {
        super(fragmentManager);
        this.context = context;
        this.fromHome = fromHome;
    }

    /** The page of the GIFs on this device, once the pager has created it. */
    public GifManageFragment getFragment() {
        return downloadedFragment;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return GifManageFragment.newInstance(1, fromHome);
        }
        downloadedFragment = GifManageFragment.newInstance(0, fromHome);
        return downloadedFragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        if (position == 1) {
            downloadedFragment = (GifManageFragment) item;
        }
        return item;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(position == 0 ? R.string.gif_tab_recent : R.string.gif_tab_mine);
    }
}
