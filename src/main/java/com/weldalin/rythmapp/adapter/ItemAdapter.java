/*
 * Shows a list of ItemData entries as rows with a title and a Glide-loaded icon, and passes the
 * icon URL of a tapped row to a registered listener. The adapter keeps the caller's list itself,
 * so a null list shows no rows and null entries show blank rows that ignore taps.
 */
package com.weldalin.rythmapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.weldalin.rythmapp.R;

import java.util.List;

public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> {

    private OnItemClickListener listener;
    private Context context;
    private List<ItemData> items;

    /**
     * The list is stored without copying. A null list is allowed, and getItemCount turns it into
     * zero rows.
     */
    public ItemAdapter(Context context, List<ItemData> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_done, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        ItemData itemData = items.get(position);
        // A null entry clears the title and icon left from a previous item.
        if (itemData == null) {
            holder.titleView.setText(null);
            Glide.with(context).clear(holder.iconView);
            return;
        }
        // Glide's into() replaces any request still pending on this recycled ImageView. A late
        // load from an earlier item therefore cannot overwrite this icon.
        holder.titleView.setText(itemData.getTitle());
        Glide.with(context)
                .load(itemData.getIconUrl())
                .into(holder.iconView);
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows, so onBindViewHolder is never asked to index into it.
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    /**
     * The click handler reads this field on every tap. It can be replaced at any time, and while
     * it is null, taps are dropped.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private ImageView iconView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
            iconView = itemView.findViewById(2131296814);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns NO_POSITION while the row is being removed or
                    // laid out. Those taps are skipped, and so are taps on null entries.
                    int position = getAdapterPosition();
                    if (listener != null && position != RecyclerView.NO_POSITION
                            && items.get(position) != null) {
                        listener.onItemClicked(items.get(position).getIconUrl());
                    }
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClicked(String iconUrl);
    }

    /**
     * A holder for one row's data. The adapter reads only the title and the icon URL from it.
     */
    public static class ItemData {
        private String title;
        private String iconUrl;
        private int type;

        public String getTitle() {
            return title;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setIconUrl(String iconUrl) {
            this.iconUrl = iconUrl;
        }
    }
}
