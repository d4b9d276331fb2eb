/*
 * Binds one bucket's photos into a grid: each cell loads a thumbnail with Glide, shows a
 * selection-count badge taken from PhotoItem.count, and reports taps to the OnPhotoClickListener.
 * While binding, it records on each photo a tag made of the hosting page's title and the cell
 * position. SlidePhotosFragment reads those tags to refresh just that cell when the photo's count
 * changes.
 */
package com.weldalin.rythmapp.slidephoto;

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

import java.util.List;

import org.nordavia.lib.util.DensityUtil;

public class PhotoGridAdapter extends RecyclerView.Adapter<PhotoGridAdapter.GridViewHolder> {

    public interface OnPhotoClickListener {
        void onItemClick(SlidePhotoActivity.PhotoItem item);
    }

    private List<SlidePhotoActivity.PhotoItem> items;
    private OnPhotoClickListener listener;
    /**
     * The page this adapter is attached to; its tag holds the bucket title used when building
     * photo tags.
     */
    private LifecycleRecylerView recyclerView;

    PhotoGridAdapter(List<SlidePhotoActivity.PhotoItem> items, OnPhotoClickListener listener, LifecycleRecylerView recyclerView) {
        this.items = items;
        this.listener = listener;
        this.recyclerView = recyclerView;
    }

    @Override
    public GridViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_photo_grid, parent, false);
        return new GridViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull GridViewHolder holder, int position) {
        SlidePhotoActivity.PhotoItem photoItem = items.get(position);
        // Decodes at a third of the screen width to match the three grid columns; a
        // 1080-pixel-wide screen gives 360, used for both width and height.
        RequestOptions options = new RequestOptions()
                .override(DensityUtil.getScreenWidth(holder.itemView.getContext()) / 3);
        Glide.with(holder.itemView.getContext())
                .load(photoItem.getPath())
                .apply(options)
                .into(holder.thumbView);
        try {
            // The cast holds because LifecycleRecylerView.getTag always returns a String; for page
            // "Camera" at position 4 the tag is "Camera__4", and addTag ignores repeats, so
            // rebinding the same cell adds nothing.
            if (recyclerView != null) {
                // remember the page and position showing this photo so it can be refreshed later
                photoItem.addTag((String) recyclerView.getTag() + "__" + position);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // A positive count shows the badge with its number, and zero hides it, so a recycled cell
        // never keeps an earlier photo's count.
        if (photoItem.count > 0) {
            holder.countView.setVisibility(View.VISIBLE);
            holder.countView.setText(photoItem.count + "");
        } else
            holder.countView.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        // A null list gives an empty grid instead of failing.
        return items != null ? items.size() : 0;
    }


    class GridViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbView;
        TextView countView;

        GridViewHolder(@NonNull View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.id_grid_photo_img);
            countView = itemView.findViewById(R.id.id_count_view);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                    // The position may be -1 or stale, so it is checked against the list
                    // before the click is passed on.
                    if (items != null && listener != null && pos >= 0 && pos < items.size()) {
                        listener.onItemClick(items.get(pos));
                    }
                }
            });
        }
    }
}
