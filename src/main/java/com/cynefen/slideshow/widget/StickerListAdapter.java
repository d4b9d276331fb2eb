/*
 * Loads each item's local file into its cell with Glide and shows or hides the delete mark based
 * on a single editMode flag, which toggleEditMode flips.
 */
package com.cynefen.slideshow.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.cynefen.slideshow.sticker.GifItem;

import java.io.File;

import org.videoplus.musicvideo.slideshowtemp.R;

/**
 * Grid of the GIFs on this device; in edit mode each shows a delete mark.
 */
public class StickerListAdapter extends BaseRecyclerAdapter<GifItem, StickerListAdapter.StickerViewHolder> {
    private boolean editMode;

    static class StickerViewHolder extends BaseRecyclerAdapter.BaseViewHolder {
        final ImageView icon;
        final View deleteMark;

        StickerViewHolder(View view) {
            super(view, true);
            icon = view.findViewById(R.id.gif_icon);
            deleteMark = view.findViewById(R.id.gif_delete);
        }
    }

    /** Switches edit mode and returns the new state. */
    public boolean toggleEditMode() {
        editMode = !editMode;
        // Rebinds every cell so that each delete mark follows the new mode.
        notifyDataSetChanged();
        return editMode;
    }

    @Override
    public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new StickerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gif_sticker, parent, false));
    }

    @Override
    public void onBindViewHolder(StickerViewHolder holder, int position) {
        GifItem item = getItem(position);
        // Set on every bind, so a recycled cell never keeps the mark from the other mode.
        holder.deleteMark.setVisibility(editMode ? View.VISIBLE : View.GONE);
        // Only items with a local path get an image loaded; a URL alone is not shown here.
        if (item != null && item.getPath() != null) {
            Glide.with(holder.icon).load(new File(item.getPath())).into(holder.icon);
        }
    }
}
