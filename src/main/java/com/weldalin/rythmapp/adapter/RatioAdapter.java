/*
 * Binds one row per position. Position 0 is the canvas entry, and any position p of 1 or more
 * shows ratios[p - 1]. A click on the canvas entry only calls onCanvasRequested and leaves the
 * mark alone. A click on a ratio moves selectedPos, redraws both rows and reports the ratio.
 * Clicks do nothing until a listener is set.
 */
package com.weldalin.rythmapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldalin.rythmapp.R;

/**
 * The aspect-ratio list of the edit bars: a canvas entry first, then one entry per RatioType in
 * declaration order. The picked ratio is marked.
 */
public class RatioAdapter extends RecyclerView.Adapter<RatioAdapter.RatioHolder> {
    private final Context context;
    private final RatioType[] ratios = RatioType.values();
    private RatioListener ratioListener;
    /**
     * Adapter position of the marked row, or -1 while none is picked; it never becomes 0, since
     * the canvas click returns before this is set.
     */
    private int selectedPos = -1;

    public RatioAdapter(Context context) {
        this.context = context;
    }

    public void setRatioListener(RatioListener ratioListener) {
        this.ratioListener = ratioListener;
    }

    @Override
    public RatioHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RatioHolder(LayoutInflater.from(context).inflate(R.layout.item_tool, parent, false));
    }

    @Override
    public void onBindViewHolder(RatioHolder holder, int position) {
        // Placeholder icons: one plain colour for the canvas entry, another for the ratios.
        holder.iconView.setBackgroundColor(position == 0 ? 0xFFA5D6A7 : 0xFF90CAF9);
        if (position == 0) {
            holder.nameView.setText("Canvas");
        } else if (ratios[position - 1] == RatioType.ORIGINAL) {
            holder.nameView.setText("Original");
        } else {
            // Drops the six-letter "SCALE_" prefix and turns each '_' into ':', e.g. SCALE_16_9
            // gives "16:9".
            holder.nameView.setText(ratios[position - 1].name().substring(6).replace('_', ':'));
        }
        holder.selectedMark.setVisibility(position == selectedPos ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        // One more than the enum size, for the canvas entry at position 0.
        return ratios.length + 1;
    }

    class RatioHolder extends RecyclerView.ViewHolder {
        View iconView;
        TextView nameView;
        View selectedMark;

        RatioHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.icon);
            nameView = itemView.findViewById(R.id.name);
            selectedMark = itemView.findViewById(R.id.selected_mark);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Negative (NO_POSITION) when the row is no longer bound to a position; such
                    // clicks are ignored.
                    int pos = getAdapterPosition();
                    if (pos < 0 || ratioListener == null) {
                        return;
                    }
                    if (pos == 0) {
                        ratioListener.onCanvasRequested();
                        return;
                    }
                    int old = selectedPos;
                    selectedPos = pos;
                    // Both rows are redrawn so the mark leaves the old row and shows on the new
                    // one.
                    notifyItemChanged(old);
                    notifyItemChanged(pos);
                    ratioListener.onRatioSelected(ratios[pos - 1]);
                }
            });
        }
    }

    public interface RatioListener {
        void onRatioSelected(RatioType ratioType);

        void onCanvasRequested();
    }

    /**
     * Declaration order is the list order after the canvas entry. Every name but ORIGINAL keeps
     * the SCALE_w_h form, because onBindViewHolder builds the label from it.
     */
    public enum RatioType {
        ORIGINAL, SCALE_9_16, SCALE_1_1, SCALE_3_4, SCALE_4_3, SCALE_16_9, SCALE_2_1, SCALE_1_2,
        SCALE_5_4, SCALE_4_5, SCALE_3_5, SCALE_5_3
    }
}
