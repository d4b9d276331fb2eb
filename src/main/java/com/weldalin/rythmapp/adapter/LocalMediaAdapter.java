/*
 * Lists LocalMediaItem entries in a RecyclerView. Each cell shows a thumbnail loaded by Glide and
 * the item's duration as text, and tapping the thumbnail hands the item to the listener. A
 * thumbnail found through FrameExtractor is stored back on the item, so later binds of that item
 * skip the lookup.
 */
package com.weldalin.rythmapp.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.model.LocalMediaItem;
import com.weldalin.rythmapp.util.DurationFormatter;
import com.weldalin.rythmapp.util.FrameExtractor;

import java.io.File;
import java.util.List;

public class LocalMediaAdapter extends RecyclerView.Adapter<LocalMediaAdapter.LocalMediaHolder> {

    private Context context;
    /**
     * Held by reference, not copied. getItemCount reads its size directly, so it must be non-null.
     */
    private List<LocalMediaItem> items;
    private LocalMediaListener listener;
    public LocalMediaAdapter(Context context, List<LocalMediaItem> items){
        this.context = context;
        this.items = items;
    }

    @Override
    public void onBindViewHolder(LocalMediaHolder holder, int position) {
        final LocalMediaItem item = items.get(position);
        // Fallback order: the item's stored thumbnail URI, then the FrameExtractor URI if its file
        // exists on disk, then the item's own URI.
        Uri thumb = item.getThumbnailUri();
        if(thumb == null) {
            thumb = FrameExtractor.getThumbnailUri(context, item.getPath());
            // Only an extracted thumbnail whose file exists is cached on the item. The fallback to
            // the item URI is not stored, so the lookup runs again on the next bind.
            if(thumb == null || !new File(thumb.getPath()).exists()){
                thumb = item.getUri(); // default thumb
            }else {
                item.setThumbnailUri(thumb);
            }
        }
        com.bumptech.glide.Glide.with(context)
                .load(thumb)
                .into(holder.thumbnail);
        // The text view named nameText shows the formatted duration, not a name.
        holder.nameText.setText(DurationFormatter.formatDuration(item.getDuration()));
        // A new click listener is set on each bind and captures the final item, so a recycled
        // holder reports the item it currently shows.
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener field is read at click time, so calling setListener after binding
                // still takes effect.
                if(listener != null) listener.onItemClick(item);
            }
        });
    }

    @Override
    public LocalMediaHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(2131493169, parent, false);
        return new LocalMediaHolder(view);
    }

    public void setListener(LocalMediaListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class LocalMediaHolder extends RecyclerView.ViewHolder{
        ImageView thumbnail;
        TextView nameText;

        LocalMediaHolder(View view){
            super(view);
            thumbnail = (ImageView)view.findViewById(R.id.item_local_media_thumb);
            nameText = (TextView)view.findViewById(R.id.item_local_media_name);
        }
    }

    public interface LocalMediaListener{
        void onItemClick(LocalMediaItem item);
    }

}
