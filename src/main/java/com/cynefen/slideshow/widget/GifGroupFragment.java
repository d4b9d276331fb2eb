/*
 * Lists the GIF resources of one group. newInstance stores the group name in the arguments.
 * onCreateLoader then queries the resource table for valid rows of that group, newest first,
 * through a cursor loader that is also given the helper's sync signal URI. The store button is
 * hidden and no options menu is offered. One GiphyAdapter is created lazily and reused for the
 * fragment's lifetime.
 */
package com.cynefen.slideshow.widget;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import com.cynefen.slideshow.database.GifSQLiteDBHelper;
import com.cynefen.slideshow.gif.GifCursorLoader;

import org.videoplus.musicvideo.slideshowtemp.R;

public class GifGroupFragment extends BaseGifFragment {
    /**
     * Columns read by the group query; all other columns are left out of the cursor.
     */
    private static final String[] projection = {"title", "_data", "url", "icon_url", "download_state", "file_type"};
    private GiphyAdapter adapter;

    public static GifGroupFragment newInstance(String group) {
        Bundle bundle = new Bundle();
        bundle.putString("group", group);
        GifGroupFragment gifGroupFragment = new GifGroupFragment();
        gifGroupFragment.setArguments(bundle);
        return gifGroupFragment;
    }

    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The group comes from the args bundle under the same "group" key that newInstance writes.
        // valid is compared as the string "1", and add_time desc puts the most recently added rows
        // first.
        return new GifCursorLoader(getContext(), "Gif_ResourceInfo", projection, "(_group=? AND valid=?)", new String[]{args.getString("group"), String.valueOf(1)}, null, "add_time desc", GifSQLiteDBHelper.SYNC_ONLINE_GIF_SIGNAL_URI, GifSQLiteDBHelper.getInstance(getContext()));
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        view.findViewById(R.id.fl_button).setVisibility(View.GONE);
    }

    @Override
    protected GiphyAdapter getAdapter() {
        if (this.adapter == null) {
            this.adapter = new GiphyAdapter();
        }
        return this.adapter;
    }
}
