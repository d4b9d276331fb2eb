/*
 * Shows the entries of a SpecialEffectList as a RecyclerView grid. Each cell has a name and an
 * icon loaded from the app assets with rounded corners. Pressing a cell's icon posts a 150 ms
 * timer. If the finger has not been cancelled when the timer runs, the label is drawn pressed and
 * the listener receives that effect. A later cancel reports onSelectionCleared. The touch listener
 * and its runnable share the isCancelled and isLongPressed flags, which tie the finger-down, timer
 * and cancel events together.
 */
package com.weldalin.rythmapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.widget.EffectItemImageView;
import com.weldalin.rythmapp.widget.RoundCornerTransform;

import org.nordavia.lib.resource.IconRes;
import org.cynefen.slideshow.filter.effect.SpecialEffectList;
import org.cynefen.slideshow.filter.effect.SpecialEffectRes;

public class EffectGridAdapter extends RecyclerView.Adapter<EffectGridAdapter.EffectGridHolder>{
    /**
     * Package-private so the nested runnable can reach it through the adapter reference. While it
     * is null, a press neither highlights a label nor reports anything.
     */
    EffectGridListener listener;
    private Context context;
    /**
     * Built once in the constructor. Its count sizes the grid, and its positions are used both for
     * binding and for the press lookup.
     */
    SpecialEffectList effectList;

    public EffectGridAdapter(Context context) {
        this.context = context;
        effectList = new SpecialEffectList();
    }

    @Override
    public void onBindViewHolder(EffectGridHolder holder, int position) {
        // When no resource exists for the position, the bind stops and the holder's views keep
        // whatever they showed before.
        IconRes res = effectList.getRes(position);
        if(res == null) return;
        holder.label.setText(res.getName());
        // The radius is read from a dimension resource on every bind and passed to
        // RoundCornerTransform together with centerCrop.
        float cornerRadius = context.getResources().getDimension(2131165309);
        RequestOptions option = new RequestOptions()
                .centerCrop()
                .transform(new RoundCornerTransform(cornerRadius));
        com.bumptech.glide.Glide.with(context)
                .load("file:///android_asset/"+res.getIconFileName())
                .apply(option)
                .into(holder.icon);
    }

    @Override
    public EffectGridHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the returned cell itself.
        View view = LayoutInflater.from(context).inflate(2131493165, parent, false);
        return new EffectGridHolder(view);
    }

    public void setListener(EffectGridListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        if (effectList != null) return effectList.getCount();
        return 0;
    }

    class EffectGridHolder extends RecyclerView.ViewHolder{
        EffectItemImageView icon;
        TextView label;

        public EffectGridHolder(View view) {
            super(view);

            icon = (EffectItemImageView) view.findViewById(R.id.item_effect_grid_img);
            label = (TextView) view.findViewById(R.id.item_effect_grid_text);

            // Each holder gets one touch listener when it is created. Holders are recycled, so the
            // position is looked up when the timer fires rather than stored here.
            icon.setFingerAction(new EffectGridTouchListener(this, EffectGridAdapter.this, view));

        }
        class EffectGridTouchListener implements EffectItemImageView.FingerActionListener {
            public EffectGridTouchListener(EffectGridHolder holder, EffectGridAdapter adapter, View view) {
                this.holder = holder;
                this.view = view;
                this.adapter = adapter;
                this.isCancelled = false;
                this.isLongPressed = false;
            }

            final EffectGridHolder holder;
            final EffectGridAdapter adapter;
            boolean isCancelled;
            boolean isLongPressed;
            final View view;

            @Override
            public void onFingerDown() {
                this.isCancelled = false;
                // Every finger-down posts a new runnable, and a cancel does not remove it. For
                // example, with a down at 0 ms and a cancel at 100 ms, isCancelled is true when
                // the runnable runs at 150 ms, so nothing is selected.
                view.postDelayed(new EffectGridPressRunnable(this), 150);
            }

            @Override
            public void onFingerCancel() {
                holder.label.setPressed(false);
                isCancelled = true;
                // A cancel reports onSelectionCleared only when the timer already marked a long
                // press, so a short tap cancels without notifying.
                if(adapter.listener != null && isLongPressed){
                    adapter.listener.onSelectionCleared();
                }
                isLongPressed = false;
            }

            class EffectGridPressRunnable implements Runnable {
                final EffectGridTouchListener touchListener;

                EffectGridPressRunnable(EffectGridTouchListener touchListener) {
                    this.touchListener = touchListener;
                }

                @Override
                public void run() {
                    if (!this.touchListener.isCancelled && touchListener.adapter.listener != null && touchListener.adapter.effectList != null) {
                        // The flag is set before the bounds check below, so a later cancel still
                        // reports onSelectionCleared even when that check returned early.
                        touchListener.isLongPressed = true;
                        int index = touchListener.holder.getAdapterPosition();

                        // A position at or past the list count stops before the label is
                        // highlighted or the listener is called.
                        if (index >= touchListener.adapter.effectList.getCount()) {
                            return;
                        }

                        touchListener.holder.label.setPressed(true);
                        touchListener.adapter.listener.onEffectSelected(touchListener.adapter.effectList.getRes(index));
                    }
                }
            }
        }

    }
    /**
     * Callback for the grid. onEffectSelected fires after a 150 ms hold, and onSelectionCleared
     * fires when that hold ends.
     */
    public interface EffectGridListener{
        public void onEffectSelected(SpecialEffectRes effectRes);
        public void onSelectionCleared();
    }
}
