/*
 * Binds the photo and video items of one group to grid cells. Each cell loads its thumbnail with
 * Glide from the item path and shows a duration label only for VideoItem entries. Taps are
 * reported to a PhotoClickListener. GroupPagerAdapter builds one instance per page through the
 * package-private constructor.
 */
package com.weldalin.rythmapp.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.activity.SinglePhotoActivity;
import com.weldalin.rythmapp.util.FrameExtractor;

import java.util.List;

import org.nordavia.lib.util.DensityUtil;

public class PhotoGridAdapter extends RecyclerView.Adapter<PhotoGridAdapter.PhotoViewHolder> {
    /**
     * items may be null, which shows an empty grid.
     */
    PhotoGridAdapter(List<SinglePhotoActivity.MediaItem> items, PhotoClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public PhotoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo,
                parent, false);
        return new PhotoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PhotoViewHolder holder, int position) {
        SinglePhotoActivity.MediaItem item = items.get(position);
        // Three columns, so each thumbnail is a third of the screen width
        RequestOptions requestOptions = new RequestOptions().override(DensityUtil.getScreenWidth(holder.itemView.getContext()) / 3);
        // Glide's single-value override sets width and height alike, so a 1080 px wide screen
        // decodes 360 x 360 thumbnails.
        Glide.with(holder.itemView.getContext())
                .load(item.getPath())
                .apply(requestOptions)
                .into(holder.thumbnail);

        // Photos hide the label explicitly because a recycled holder may still show a video's
        // duration.
        if (item instanceof SinglePhotoActivity.VideoItem) {
            holder.label.setVisibility(View.VISIBLE);
            // getDuration() is narrowed to int before FrameExtractor.formatTime turns it into the
            // label text.
            String time = FrameExtractor.formatTime((int) ((SinglePhotoActivity.VideoItem)item).getDuration());
            holder.label.setText(time);
        } else {
            holder.label.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    class PhotoViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;
        TextView label;

        PhotoViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.thumbnail);
            label = view.findViewById(R.id.tvDuration);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    // The bounds check rejects NO_POSITION (-1), reported by a holder that no
                    // longer maps to a row, and a position past the list end.
                    if (items != null && listener != null && position >= 0 && position < items.size()) {
                        listener.onPhotoSelected(items.get(position));
                    }
                }
            });
        }
    }

    private List<SinglePhotoActivity.MediaItem> items;
    private PhotoClickListener listener;

    /**
     * Receives the tapped item itself, either a photo item or a VideoItem.
     */
    public interface PhotoClickListener {
        void onPhotoSelected(SinglePhotoActivity.MediaItem item);
    }
}
