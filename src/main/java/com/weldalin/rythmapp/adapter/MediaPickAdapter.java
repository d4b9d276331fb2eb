/*
 * Shows image media items as thumbnails that Glide loads from each item's URI, and a tap on a
 * row's select overlay reports that item and its current row to the OnMediaClickListener.
 */
package com.weldalin.rythmapp.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.weldalin.rythmapp.R;

import java.util.List;

import org.nordavia.lib.service.DMImageMediaItem;

public class MediaPickAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public MediaPickAdapter(Context context, List<DMImageMediaItem> items) {
        this.items = items;
        this.context = context;
    }

    public interface OnMediaClickListener {
        void onMediaClick(DMImageMediaItem item, int position);
    }

    public void setListener(OnMediaClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MediaViewHolder) {
            MediaViewHolder mediaHolder = (MediaViewHolder) holder;
            DMImageMediaItem item = items.get(position);
            Uri uri = item.getImageUri();

            Glide.with(context).load(uri).into(mediaHolder.thumbnail);

            // A new click listener replaces the previous row's one on every bind, so the captured
            // item always matches what the holder shows.
            mediaHolder.selectOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // The position is read when the tap happens rather than at bind time, so
                        // it reflects rows that moved since.
                        listener.onMediaClick(item, mediaHolder.getAdapterPosition());
                    }
                }
            });
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row uses item_media_pick; viewType is ignored because only one row type exists.
        View view = LayoutInflater.from(context).inflate(R.layout.item_media_pick, parent, false);
        return new MediaViewHolder(view);
    }

    static class MediaViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        View selectOverlay;
        public MediaViewHolder(View v) {
            super(v);
            thumbnail = v.findViewById(R.id.thumbnail);
            selectOverlay = v.findViewById(R.id.selectOverlay);
        }
    }

    private List<DMImageMediaItem> items;
    /**
     * May stay null, in which case taps are ignored.
     */
    private OnMediaClickListener listener;
    private Context context;
}
