/*
 * Derives the whole strip from two fields, openGroup and selectedItem: getItemCount, itemAt and
 * groupAt map each position either to a group cell or to a look of the open group, so each change
 * to those fields is followed by notifyDataSetChanged. Clicks on a Holder go to selectItem,
 * selectGroup or a close, and each is reported to the RhythmListener.
 */
package com.weldalin.rythmapp.rhythm;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.rhythm.particle.bean.Particle;
import com.weldalin.rythmapp.rhythm.particle.bean.ParticleGroup;
import com.weldalin.rythmapp.rhythm.view.RhythmListener;
import com.weldalin.rythmapp.rhythm.view.pand.PandRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The particle strip: one cell per group; a tapped group opens and its looks follow it in the
 * strip (a second tap closes it). A tapped look is told as onParticleChanged.
 */
public class ParticleGroupAdapter extends RecyclerView.Adapter<ParticleGroupAdapter.Holder> {

    /**
     * Looks per group, indexed like groups; a null entry counts as a group with no looks.
     */
    private final List<List<Particle>> datas;
    private final ArrayList<ParticleGroup> groups;
    private final PandRecyclerView recyclerView;
    private RhythmListener listener;
    /**
     * Index into groups of the open group, or -1 when none is open.
     */
    private int openGroup = -1;
    /**
     * Index of the chosen look within the open group, or -1; reset whenever a group is opened.
     */
    private int selectedItem = -1;

    public ParticleGroupAdapter(List<List<Particle>> datas, ArrayList<ParticleGroup> groups, PandRecyclerView rv) {
        this.datas = datas;
        this.groups = groups;
        this.recyclerView = rv;
    }

    public void setListener(RhythmListener listener) {
        this.listener = listener;
    }

    private int openCount() {
        return openGroup < 0 || datas.get(openGroup) == null ? 0 : datas.get(openGroup).size();
    }

    /** Opens a group and scrolls the strip to the group's cell scrollTo. */
    public void selectGroup(int group, int scrollTo) {
        if (group < 0 || group >= groups.size()) {
            return;
        }
        openGroup = group;
        selectedItem = -1;
        notifyDataSetChanged();
        if (listener != null) {
            listener.showOptions();
        }
        // Clamped, since the new count already includes the opened group's looks.
        recyclerView.scrollToPosition(Math.max(0, Math.min(scrollTo, getItemCount() - 1)));
    }

    /** Picks a look of the open group. */
    public void selectItem(int item) {
        // Also rejects every item when no group is open, since openCount is then 0.
        if (item < 0 || item >= openCount()) {
            return;
        }
        selectedItem = item;
        notifyDataSetChanged();
        if (listener != null) {
            listener.onParticleChanged(datas.get(openGroup).get(item));
        }
    }

    @Override
    public int getItemCount() {
        return groups.size() + openCount();
    }

    /** The look's index in the open group at this position, or -1 for a group cell. */
    private int itemAt(int position) {
        // Looks occupy positions openGroup+1 to openGroup+openCount. For example, with groups A,
        // B, C and B open with two looks, the positions are A, B, look 0, look 1, C. Position 3
        // gives 3-1-1 = 1, and position 4 gives 2, which is out of range, hence -1.
        int item = position - openGroup - 1;
        return openGroup >= 0 && item >= 0 && item < openCount() ? item : -1;
    }

    private int groupAt(int position) {
        // Valid only for group cells, since those after the open group are shifted by its looks;
        // in the same example position 4 maps back to group 4-2 = 2.
        return openGroup >= 0 && position > openGroup ? position - openCount() : position;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_music_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        int item = itemAt(position);
        String icon;
        if (item >= 0) {
            Particle particle = datas.get(openGroup).get(item);
            holder.label.setText(particle.getName());
            holder.itemView.setSelected(item == selectedItem);
            icon = particle.getIcon();
        } else {
            ParticleGroup group = groups.get(groupAt(position));
            holder.label.setText(group.getName());
            holder.itemView.setSelected(groupAt(position) == openGroup);
            icon = group.getIcon();
        }
        Glide.with(holder.itemView.getContext()).load("file:///android_asset/" + icon).into(holder.thumbnail);
    }

    class Holder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView label;

        Holder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.iv_thumbnail);
            label = itemView.findViewById(R.id.tv_label);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // Negative (NO_POSITION) while the holder is not bound to a position, so the
                    // tap is ignored.
                    if (position < 0) {
                        return;
                    }
                    int item = itemAt(position);
                    if (item >= 0) {
                        selectItem(item);
                    } else if (groupAt(position) == openGroup) {
                        openGroup = -1;
                        notifyDataSetChanged();
                        if (listener != null) {
                            listener.hideOptions();
                        }
                    } else {
                        int group = groupAt(position);
                        // Once this group is open its looks follow it, so its cell sits at the
                        // position equal to its index and the strip scrolls there.
                        selectGroup(group, group);
                    }
                }
            });
        }
    }
}
