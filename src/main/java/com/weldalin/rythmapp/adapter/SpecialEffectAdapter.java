/*
 * Lists SpecialEffectList entries with a single-selection highlight. Clicking a cell reports its
 * effect to the listener, marks its icon selected and recolors its label, and removes the
 * highlight from the previously selected holder. The selection is tracked twice. selectedPosition
 * restores the highlight whenever that position is bound, and selectedHolder lets a click or
 * clearSelection remove the old highlight without rebinding.
 */
package com.weldalin.rythmapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.widget.RoundCornerTransform;

import org.nordavia.lib.resource.IconRes;
import org.cynefen.slideshow.filter.effect.SpecialEffectList;
import org.cynefen.slideshow.filter.effect.SpecialEffectRes;

public class SpecialEffectAdapter extends RecyclerView.Adapter<SpecialEffectAdapter.SpecialEffectHolder> {

    /**
     * Points at the holder last highlighted by a click or a bind. It may since have been recycled
     * to another position, in which case resetting its colors is still harmless.
     */
    private SpecialEffectHolder selectedHolder;
    private SpecialEffectListener listener;
    private Context context;
    private SpecialEffectList effectList;
    /**
     * -1 means nothing is selected.
     */
    private int selectedPosition = -1;

    public SpecialEffectAdapter(Context context) {
        this.context = context;
        effectList = new SpecialEffectList();
    }

    /**
     * Removes the visible highlight and forgets the position without calling the listener or
     * notifying a change.
     */
    public void clearSelection() {
        if (selectedHolder != null) {
            selectedHolder.icon.setSelected(false);
            selectedHolder.label.setTextColor(0xFF333333);
        }
        selectedPosition = -1;
    }

    @Override
    public void onBindViewHolder(SpecialEffectHolder holder, int position) {
        // Any exception while binding is printed, and the rest of the bind is skipped.
        try {
            // Every bind resets the highlight first, because a recycled holder may still show the
            // selected look from another position.
            holder.icon.setSelected(false);
            holder.label.setTextColor(0xFF333333);
            if(selectedPosition == position){
                holder.icon.setSelected(true);
                holder.label.setTextColor(0xFFFF1199);
                // When the selected position is rebound, selectedHolder moves to the holder that
                // now shows it.
                selectedHolder = holder;
            }
            IconRes res = effectList.getRes(position);
            if (res == null) return;
            holder.label.setText(res.getName());
            float cornerRadius = context.getResources().getDimension(2131165309);
            RequestOptions option = new RequestOptions()
                    .centerCrop()
                    .transform(new RoundCornerTransform(cornerRadius));
            com.bumptech.glide.Glide.with(context)
                    .load("file:///android_asset/" + res.getIconFileName())
                    .apply(option)
                    .into(holder.icon);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public SpecialEffectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(2131493155, parent, false);
        return new SpecialEffectHolder(view);
    }

    public void setOnEffectClickListener(SpecialEffectListener listener) {
        this.listener = listener;
    }


    @Override
    public int getItemCount() {
        if (effectList != null) {
            return effectList.getCount();
        }
        return 0;
    }

    class SpecialEffectHolder extends RecyclerView.ViewHolder {

        private ImageView icon;
        private TextView label;

        public SpecialEffectHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.item_effect_img);
            label = (TextView) itemView.findViewById(R.id.item_effect_label);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // The listener is called before the highlight moves, using the position at
                        // click time.
                        listener.onEffectSelected(effectList.getRes(getAdapterPosition()));
                    }
                    if (selectedHolder != null) {
                        selectedHolder.icon.setSelected(false);
                        selectedHolder.label.setTextColor(0xFF333333);
                    }
                    selectedHolder = SpecialEffectHolder.this;
                    selectedHolder.icon.setSelected(true);
                    selectedHolder.label.setTextColor(0xFFFF1199);
                    // The position is stored so later binds of this position restore the
                    // highlight.
                    selectedPosition = getAdapterPosition();
                }
            });
        }
    }

    /**
     * Receives the effect of the clicked cell on every click, including a repeat click on the
     * current selection.
     */
    public interface SpecialEffectListener{
        void onEffectSelected(SpecialEffectRes effect);
    }
}
