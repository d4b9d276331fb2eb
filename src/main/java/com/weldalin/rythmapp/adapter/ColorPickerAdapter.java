/*
 * Shows a strip of color swatches with a "no color" entry at row 0, followed by the palette colors
 * at rows 1 to ColorPalette.count. Only one row is marked at a time. A click unmarks the
 * previously marked holder, marks the clicked one and records its row in selectedIndex. It then
 * reports either the palette color or the none choice to the registered listener, and later binds
 * use selectedIndex to restore the mark.
 */
package com.weldalin.rythmapp.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.widget.ColorPlaceholderDrawable;
import com.weldalin.rythmapp.widget.RoundImageView;

import org.nordavia.lib.color.ColorPalette;

public class ColorPickerAdapter extends RecyclerView.Adapter<ColorPickerAdapter.ColorViewHolder> {
    /**
     * Callback for taps: onColorSelected receives the palette color value of a swatch row,
     * onNoneSelected fires for row 0.
     */
    public interface ColorSelectListener {
        void onColorSelected(int color);
        void onNoneSelected();
    }


    @NonNull
    @Override
    public ColorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color, parent, false);
        return new ColorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ColorViewHolder holder, int position) {
        RoundImageView swatch = holder.swatch;
        // Position 0 is the "no color" entry; the palette starts at position 1
        if (position == 0) {
            swatch.setImageResource(R.drawable.none_icon);
        } else {
            // Rows are offset by one from the palette, so row 3 shows ColorPalette.getColor(2).
            swatch.setImageDrawable(new ColorPlaceholderDrawable(holder.itemView.getContext(), ColorPalette.getColor(position - 1)));
        }
        // Every bind clears the mark because holders are recycled. Only the row equal to
        // selectedIndex is marked again, and its holder is remembered for the next tap to unmark.
        holder.swatch.setSelected(false);
        if (position == selectedIndex) {
            holder.swatch.setSelected(true);
            selectedHolder = holder;
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the "no color" entry placed ahead of the palette.
        return ColorPalette.count + 1;
    }

    class ColorViewHolder extends RecyclerView.ViewHolder {
        RoundImageView swatch;

        public ColorViewHolder(View v) {
            super(v);
            swatch = (RoundImageView) v.findViewById(R.id.colorSwatch);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    // The old mark is cleared directly on the remembered holder, without asking
                    // the adapter to rebind that row.
                    if (selectedHolder != null) {
                        selectedHolder.swatch.setSelected(false);
                    }
                    selectedHolder = ColorViewHolder.this;
                    selectedHolder.swatch.setSelected(true);
                    selectedIndex = position;
                    if (position == 0) {
                        // The mark and selectedIndex are updated even when no listener is set, so
                        // the choice still shows on screen.
                        if (listener != null) {
                            listener.onNoneSelected();
                        }
                    } else {
                        if (listener != null){
                            listener.onColorSelected(ColorPalette.getColor(position - 1));
                        }
                    }
                }
            });
        }
    }

    public void setColorListener(ColorSelectListener listener) {
        this.listener = listener;
    }

    private ColorSelectListener listener;
    /**
     * -1 means no row is marked yet; it differs from 0, which is the "no color" row.
     */
    private int selectedIndex = -1;
    /**
     * Holder last marked, kept so the next click can clear its mark immediately.
     */
    private ColorViewHolder selectedHolder;
}
