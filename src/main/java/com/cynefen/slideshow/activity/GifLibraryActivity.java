/*
 * Gif library screen, registered under a router path. It reads the "is_fromhome" extra before the
 * base views are built, so the GifPagerAdapter receives it. It keeps the adapter so refreshGifs
 * can ask the adapter's fragment to reload, and it opens on the second pager page.
 */
package com.cynefen.slideshow.activity;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.cynefen.slideshow.widget.GifPagerAdapter;

import org.videoplus.musicvideo.slideshowtemp.R;

@Route(path = "/lib/gif_library_activity")
public class GifLibraryActivity extends BaseLibraryActivity {
    GifPagerAdapter adapter;
    /**
     * Must be set before super.initViews, because createAdapter reads it from there.
     */
    boolean fromHome = false;

    @Override
    public void goBack() {
        finish();
    }

    public void refreshGifs() {
        // Does nothing after onDestroy has cleared the adapter, or while the adapter has no
        // fragment.
        if (adapter != null && adapter.getFragment() != null) {
            adapter.getFragment().reloadLoader();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected CharSequence getTitleText() {
        // Storing the resource as the activity title makes getTitle return that string.
        setTitle(R.string.title_gif);
        return getTitle();
    }

    @Override
    protected PagerAdapter createAdapter() {
        adapter = new GifPagerAdapter(this, getSupportFragmentManager(), fromHome);
        return adapter;
    }

    @Override
    protected void initViews() {
        // A missing extra leaves fromHome false.
        if (getIntent() != null)
            fromHome = getIntent().getBooleanExtra("is_fromhome", false);
        super.initViews();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is shown by R.id.title; the action bar would show it a second time.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(this);

        ViewPager viewPager = findViewById(R.id.viewpager);
        // The pager starts at index 0, so this moves it to the second tab.
        viewPager.setCurrentItem(1);
    }
}
