/*
 * Lists stickers, each row playing its GIF above a RangeSeekBar whose start and end ratios are
 * written straight back into that row's StickerData. Because holders are recycled between rows,
 * onBindViewHolder first detaches the range listener and recycles the GIF left by the previous
 * row. Only GifSticker resources then get a new range, listener and GIF; any other resource leaves
 * the row with an empty image and no range listener.
 */
package com.weldalin.rythmapp.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cynefen.slideshow.sticker.GifSticker;
import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.widget2.RangeSeekBar;

import java.io.IOException;
import java.util.List;

import org.nordavia.lib.sticker.core.StickerBaseRes;
import org.cynefen.slideshow.sticker.StickerData;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class StickerRangeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Range edits change these StickerData objects in place, so whoever holds the list sees the
     * new ratios without any callback.
     */
    private List<StickerData> items;
    private Context context;

    public StickerRangeAdapter(Context context, List<StickerData> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof StickerViewHolder) {
            StickerViewHolder stickerHolder = (StickerViewHolder) holder;
            StickerData data = items.get(position);
            final StickerBaseRes media = data.res;
            // Cleared before setRange so that the previous row's listener, which captured that
            // row's StickerData, cannot receive this row's range.
            stickerHolder.rangeBar.setRangeStateChangeListener(null);
            // Frees the GIF left by the holder's previous row before a new one is decoded.
            releaseGif(stickerHolder.gifView);
            if (media instanceof GifSticker) {
                GifSticker sticker = (GifSticker) media;

                // The bar starts at the stored ratios, so a rebound row shows its earlier choice.
                stickerHolder.rangeBar.setRange(data.startRatio, data.endRatio);
                stickerHolder.rangeBar.setRangeStateChangeListener(new RangeSeekBar.OnRangeStateChangeListener() {
                    @Override
                    public void onRangeChanged(float start, float end) {
                        // Every move stores the ratios immediately, not only when the drag ends.
                        data.startRatio = start;
                        data.endRatio = end;
                    }

                    // Nothing is stored when a drag begins.
                    @Override
                    public void onStartTracking(float start, float end) {

                    }

                    @Override
                    public void onStopTracking(float start, float end) {
                        // The final ratios are stored again when the drag ends.
                        data.startRatio = start;
                        data.endRatio = end;
                    }
                });

                GifDrawable gifDrawable = null;
                // Source type 0 means the GIF is bundled in the assets
                if (sticker.getSourceType() == 0) {
                    try {
                        gifDrawable = new GifDrawable(context.getAssets(), sticker.getGifPath());
                        gifDrawable.setLoopCount(65535);
                        stickerHolder.gifView.setImageDrawable(gifDrawable);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        if (gifDrawable != null) {
                            gifDrawable.recycle();
                        }
                    }
                } else {
                    // Any source type other than 0 treats getGifPath() as a file path on disk.
                    try {
                        gifDrawable = new GifDrawable(sticker.getGifPath());
                        gifDrawable.setLoopCount(65535);
                        stickerHolder.gifView.setImageDrawable(gifDrawable);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        if (gifDrawable != null) {
                            gifDrawable.recycle();
                        }
                    }
                }
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new StickerViewHolder(LayoutInflater.from(context).inflate(R.layout.sticker_range_item, parent, false));
    }

    /**
     * Clears the view before recycling so it never holds a recycled GifDrawable; drawables of
     * other kinds are just detached.
     */
    private static void releaseGif(GifImageView view) {
        Drawable old = view.getDrawable();
        view.setImageDrawable(null);
        if (old instanceof GifDrawable) {
            ((GifDrawable) old).recycle();
        }
    }

    /**
     * Holds the GIF view and range bar found in sticker_range_item; static because it uses nothing
     * from the adapter.
     */
    static class StickerViewHolder extends RecyclerView.ViewHolder {
        GifImageView gifView;
        RangeSeekBar rangeBar;
        public StickerViewHolder(View v) {
            super(v);
            gifView = v.findViewById(R.id.giftSticker);
            rangeBar = v.findViewById(R.id.rangebar);
        }
    }
}
