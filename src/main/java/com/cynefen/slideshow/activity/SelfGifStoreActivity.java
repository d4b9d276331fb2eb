/*
 * Tabbed gif store whose tabs are the groups of valid gifs in the local Gif_ResourceInfo table.
 * onCreate switches to scrollable tabs, shows the loading dialog and starts loader 0. The loader's
 * cursor is copied column by column into an array of group names, which is handed to
 * GifPagerAdapter2 before the dialog is hidden. A loader reset clears the groups.
 */
package com.cynefen.slideshow.activity;

import android.database.Cursor;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.PagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.cynefen.slideshow.database.GifSQLiteDBHelper;
import com.cynefen.slideshow.gif.GifCursorLoader;
import com.cynefen.slideshow.widget.GifPagerAdapter2;

import org.videoplus.musicvideo.slideshowtemp.R;

public class SelfGifStoreActivity extends BaseLibraryActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private GifPagerAdapter2 adapter;


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loads _group for rows where _group is not null and valid is 1. It also passes _group,
        // group_sort, the sync signal URI and the shared database helper.
        return new GifCursorLoader(this,
                "Gif_ResourceInfo",
                new String[]{"_group"},
                "(_group IS NOT NULL AND valid=1)", null, "_group",
                "group_sort", GifSQLiteDBHelper.SYNC_ONLINE_GIF_SIGNAL_URI,
                GifSQLiteDBHelper.getInstance(SelfGifStoreActivity.this));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        String[] lst = null;
        // A null or empty cursor leaves lst null, so the adapter gets null instead of an empty
        // array. Rows "a" and "b" become {"a", "b"}.
        if ((data != null) && (data.getCount() > 0) && data.moveToFirst()) {
            int index = 0;
            lst = new String[data.getCount()];
            do {
                lst[index++] = data.getString(0);
            } while (data.moveToNext());
        }

        // The adapter is created inside super.onCreate, so it exists before any load finishes.
        if (adapter != null) {
            adapter.setGroups(lst);
        }
        // Hidden even when no groups were found.
        hideLoading();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (adapter != null) {
            adapter.setGroups(null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Comes after super.onCreate, because tabLayout is assigned during initViews.
        setTabMode(TabLayout.MODE_SCROLLABLE);

        showLoading();
        // Loader id 0, with this activity handling the callbacks.
        getSupportLoaderManager().initLoader(0, null, this);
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
        // Storing the resource as the title makes getTitle return that string.
        setTitle(R.string.title_gif);
        return getTitle();
    }

    @Override
    protected PagerAdapter createAdapter() {
        adapter = new GifPagerAdapter2(getSupportFragmentManager());
        return adapter;
    }

}
