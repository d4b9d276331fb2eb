/*
 * Shows the rhythm2_filters names as a horizontal list with one selected position. Tapping an item
 * stores that position, rebinds the list, rewrites the title and then tells the listener the new
 * index. The title shows the filter label, a colon and the selected name, coloured by the topTime
 * flag. setTopTime only stores the flag, so the colour changes at the next refresh.
 */
package com.weldalin.rythmapp.rhythm.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.widget.opbar.NormalOpBar;

/**
 * Bottom panel of the colour filters (the renderer's filter types, in the order of the
 * rhythm2_filters names). The title tells the chosen filter, highlighted once the music is past
 * its first third.
 */
public class RhythmFilterView extends NormalOpBar {

    public interface FilterListener {
        void onFilterSelected(int filter);
    }

    private FilterListener listener;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private String[] names;
    /**
     * This is an index into names and starts at 0. Callers of setSelectType must pass an index
     * inside names, because refresh reads names[selectType].
     */
    private int selectType;
    private boolean topTime;

    public RhythmFilterView(Context context) {
        super(context);
    }

    @Override
    protected void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_rhythm_particle, this, true);
        names = context.getResources().getStringArray(R.array.rhythm2_filters);
        RecyclerView list = findViewById(R.id.rv_music);
        list.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_music_item, parent, false)) { };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView.findViewById(R.id.tv_label)).setText(names[position]);
                // Only the item at selectType is marked selected; the others are bound as
                // unselected.
                holder.itemView.setSelected(position == selectType);
                holder.itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the holder's position at click time instead of capturing the bound
                        // position in the listener.
                        setSelectType(holder.getAdapterPosition());
                        if (listener != null) {
                            // The listener runs after the title has been updated and gets the
                            // stored index.
                            listener.onFilterSelected(selectType);
                        }
                    }
                });
            }

            @Override
            public int getItemCount() {
                return names.length;
            }
        };
        list.setAdapter(adapter);
        initListeners();
        refresh(context);
    }

    @Override
    protected String getTile() {
        return getContext().getString(R.string.rhythm2_filter);
    }

    @Override
    protected void onLeftClick() {
        // Both buttons only close the panel: a tap has already been reported, so there is nothing
        // to apply or undo.
        dismiss();
    }

    @Override
    protected void onRightClick() {
        dismiss();
    }

    public void setIRhythmFiler(FilterListener listener) {
        this.listener = listener;
    }

    public void setSelectType(int type) {
        selectType = type;
        // Rebinds every item, since both the old and the new selection change state.
        adapter.notifyDataSetChanged();
        refresh(getContext());
    }

    public void setTopTime(boolean topTime) {
        this.topTime = topTime;
    }

    /** Shows the chosen filter in the title. */
    public void refresh(Context context) {
        TextView title = findViewById(R.id.title);
        // For example, with selectType 2 the title reads the filter label, ": " and the third
        // name.
        title.setText(context.getString(R.string.rhythm2_filter) + ": " + names[selectType]);
        // topTime picks a highlight colour; otherwise the title is white.
        title.setTextColor(topTime ? 0xFFFFC400 : 0xFFFFFFFF);
    }
}
