/*
 * Shows GIF rows in a three-column grid and lets the user pick one. onViewCreated sets up the
 * subclass's adapter, a touch listener that routes taps to this fragment, and loader 0 with the
 * fragment arguments. onLoadFinished copies that loader's cursor into GifItem objects for the
 * adapter. onItemClick accepts only downloaded items: it writes the pick to history and finishes
 * the activity with the path, type and name as extras.
 */
package com.cynefen.slideshow.widget;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cynefen.slideshow.database.HistoryCursorLoader;
import com.cynefen.slideshow.sticker.GifItem;

import java.util.ArrayList;
import java.util.List;

import org.videoplus.musicvideo.slideshowtemp.R;

/**
 * A grid of GIFs loaded from the GIF database; the loader gets the fragment's arguments. A tap on
 * a downloaded GIF records it in history and returns it as the activity's result.
 */
public abstract class BaseGifFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ItemActionListener {

    /**
     * Must return the same adapter on every call, because the grid, the load results and the tap
     * lookups all go through it.
     */
    protected abstract BaseRecyclerAdapter<GifItem, ?> getAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gif_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = view.findViewById(R.id.rv_gif);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        recyclerView.setAdapter(getAdapter());
        recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(getContext(), this));
        // The arguments are passed on to onCreateLoader. With id 0, initLoader reuses an existing
        // loader across configuration changes instead of building a new one.
        LoaderManager.getInstance(this).initLoader(0, getArguments(), this);
    }

    /**
     * A column missing from the projection gives null here and 0 in getInt, so loaders with
     * narrower projections still fill items.
     */
    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }

    private static int getInt(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0 : cursor.getInt(index);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        List<GifItem> items = new ArrayList<>();
        // A null or empty cursor gives an empty list, which clears the grid.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                GifItem item = new GifItem();
                item.setName(getString(cursor, "title"));
                item.setPath(getString(cursor, "_data"));
                item.setUrl(getString(cursor, "url"));
                item.setThumbnailUrl(getString(cursor, "icon_url"));
                item.setDownloadState(getInt(cursor, "download_state"));
                item.setType(getInt(cursor, "file_type"));
                items.add(item);
            } while (cursor.moveToNext());
        }
        // Values are copied out of the cursor, so the adapter keeps no reference to it after the
        // loader closes it.
        getAdapter().setData(items);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Empties the grid when the loader's cursor is going away.
        getAdapter().setData(new ArrayList<GifItem>());
    }

    protected void setResultAndFinish(Intent intent) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder holder, int position) {
        GifItem item = getAdapter().getItem(position);
        // download_state 0 means the file is on the device. Any other state does nothing, and so
        // does a tap with no valid position, since position -1 gives a null item.
        if (item != null && item.getDownloadState() == 0) {
            HistoryCursorLoader.updateHistory(getContext(), item.getPath());
            // The activity's launching intent is reused as the result, so its existing extras go
            // back to the caller along with the three added here.
            Intent intent = getActivity().getIntent();
            intent.putExtra("filePath", item.getPath());
            intent.putExtra("fileType", item.getFileType());
            intent.putExtra("fileName", item.getName());
            setResultAndFinish(intent);
        }
    }

    @Override
    public void onItemLongClick(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public void onItemDetached(RecyclerView.ViewHolder holder) {
    }
}
