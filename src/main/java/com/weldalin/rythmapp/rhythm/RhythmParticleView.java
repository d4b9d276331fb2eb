/*
 * Shows the Components list as a bottom op bar of horizontal thumbnails labelled E1, E2 and so on.
 * A tap sends the item to the ParticleSelectListener, moves the highlight and scrolls the item to
 * the screen centre. Both header buttons only dismiss the panel. The data list is supplied later
 * through setParticles, and the adapter reads it live.
 */
package com.weldalin.rythmapp.rhythm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.adapter.SpaceItemDecoration;
import com.weldalin.rythmapp.rhythm.particle.bean.Components;
import com.weldalin.rythmapp.widget.opbar.NormalOpBar;

import java.util.List;

import org.nordavia.lib.util.DensityUtil;

/**
 * Bottom panel showing the particle effect list.
 */
public class RhythmParticleView extends NormalOpBar {

    private RecyclerView recyclerView;
    private List<Components> components;
    private ParticleAdapter adapter;
    /**
     * -1 means nothing is highlighted when the panel opens.
     */
    private int selectedIndex = -1;
    private int screenWidth;

    public interface ParticleSelectListener {
        void onParticleSelected(Components components);
    }

    private ParticleSelectListener listener;

    public RhythmParticleView(Context context) {
        super(context);
    }

    public RhythmParticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RhythmParticleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_rhythm_particle, this, true);
        recyclerView = (RecyclerView) findViewById(R.id.rv_music);
        // Cached for centring tapped items in the click handler.
        screenWidth = DensityUtil.getScreenWidth(context);

        int space = DensityUtil.dip2px(context, 2);
        recyclerView.addItemDecoration(new SpaceItemDecoration(space, space, space));
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        adapter = new ParticleAdapter();
        recyclerView.setAdapter(adapter);

        initListeners();
    }

    @Override
    protected String getTile() {
        return "Effect";
    }

    @Override
    protected void onLeftClick() {
        dismiss();
    }

    @Override
    protected void onRightClick() {
        dismiss();
    }

    public void setIrpView(ParticleSelectListener listener) {
        this.listener = listener;
    }

    /**
     * The list is stored by reference, and the adapter is notified only if initView has already
     * built it.
     */
    public void setParticles(List<Components> particles) {
        this.components = particles;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    class ParticleAdapter extends RecyclerView.Adapter<ParticleAdapter.ParticleViewHolder> {

        @Override
        public ParticleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_music_item, parent, false);
            return new ParticleViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ParticleViewHolder holder, int position) {
            Components cp = components.get(position);

            // Load the icon from assets
            Glide.with(holder.itemView.getContext())
                    .load("file:///android_asset/" + cp.getIcon())
                    .into(holder.thumbnail);

            // Highlight based on selectedIndex
            if (selectedIndex == position) {
                holder.itemView.setSelected(true);
            } else {
                holder.itemView.setSelected(false);
            }
            // Labels are 1-based: position 0 shows "E1".
            holder.label.setText("E" + (position + 1));
        }

        @Override
        public int getItemCount() {
            return components != null ? components.size() : 0;
        }

        class ParticleViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbnail;
            TextView label;

            ParticleViewHolder(View itemView) {
                super(itemView);
                thumbnail = (ImageView) itemView.findViewById(R.id.iv_thumbnail);
                label = (TextView) itemView.findViewById(R.id.tv_label);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is only called for a position inside the list, which skips
                        // RecyclerView.NO_POSITION (-1) during layout changes.
                        int pos = ParticleViewHolder.this.getAdapterPosition();
                        if (components != null && pos >= 0 && pos < components.size() && listener != null) {
                            listener.onParticleSelected(components.get(pos));
                        }
                        // The old and new rows are both rebound so the highlight moves from one to
                        // the other.
                        int old = selectedIndex;
                        selectedIndex = pos;
                        ParticleAdapter.this.notifyItemChanged(old);
                        ParticleAdapter.this.notifyItemChanged(selectedIndex);
                        // Scroll so the tapped item is centered
                        if (recyclerView != null) {
                            // Scrolls by the item's centre minus half the screen. With left 600,
                            // width 200 and screen 1080: 600 - 540 + 100 = 160 px to the right.
                            recyclerView.smoothScrollBy((int)(itemView.getLeft() - screenWidth/2.0f + itemView.getWidth()/2.0f), 0);
                        }
                    }
                });
            }
        }
    }
}
