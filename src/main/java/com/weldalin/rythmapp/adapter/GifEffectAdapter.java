/*
 * Lists GIF effect groups as an expandable list in which each group is a header row showing its
 * first resource. At most one group, expandedIndex, is open, with its other resources shown as
 * child rows directly below its header. Header clicks open, close or switch the open group. For a
 * type 1 group that is not yet downloaded, a click starts the download and leaves the group
 * closed. GifResDownloadManager reports back to each header holder, which shows a badge during the
 * download and refreshes its row when it ends. Child rows play their GIF and report long presses,
 * and their release, to the EffectListener.
 */
package com.weldalin.rythmapp.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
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
import com.weldalin.rythmapp.widget.CircularProgressView;
import com.weldalin.rythmapp.widget.EffectItemGIFView;
import com.weldalin.rythmapp.widget.RoundCornerTransform;

import common.res.gif.online.listener.download.DownloadListener;
import common.res.gif.online.manager.download.GifResDownloadManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.cynefen.lib.filter.gpu.gifsticker.GifStickerManager;
import org.cynefen.lib.filter.gpu.gifsticker.PlusGifRes;

import pl.droidsonroids.gif.GifDrawable;

public class GifEffectAdapter extends RecyclerView.Adapter {

    /**
     * effects holds one list per group; element 0 of each list feeds the header and elements 1
     * onward become child rows.
     */
    public GifEffectAdapter(Context context, List<ArrayList<PlusGifRes>> items) {
        this.effects = items;
        this.context = context;
        // One download manager per adapter, shared by every header holder for status checks,
        // listener binding and starting downloads.
        downloader = new GifResDownloadManager(context);
    }

    // Group rows are headers; the children of the expanded group sit right after it
    private boolean isHeaderPosition(int pos) {
        if (expandedIndex == -1) {
            return true;
        }
        // With a group open, its children occupy rows expandedIndex + 1 to expandedIndex + size -
        // 1; with group 1 holding 3 resources, rows 2 and 3 are children and rows 0, 1, 4 and 5
        // are headers.
        if (pos <= expandedIndex) {
            return true;
        } else if (pos <= expandedIndex) {
            return true;
        } else if (pos > expandedIndex + effects.get(expandedIndex).size() - 1) {
            return true;
        }

        return false;
    }

    @Override
    public int getItemViewType(int position) {
        // The header and child type ids only need to differ; onCreateViewHolder picks the layout
        // from them.
        if (isHeaderPosition(position)) {
            return headerViewType;
        }
        return childViewType;
    }

    public void setEffectListener(EffectListener listener) {
        this.listener = listener;
    }

    /**
     * onEffectSelected receives the group index that was just expanded; onEffectLongPress and
     * onLongPressRelease bracket a held press on a child row.
     */
    public interface EffectListener {
        void onEffectSelected(int position);
        void onEffectLongPress(PlusGifRes res);
        void onLongPressRelease();
    }

    @Override
    public int getItemCount() {
        if (expandedIndex == -1) {
            return effects != null ? effects.size() : 0;
        } else {
            // An open group adds size - 1 rows because its first resource is already the header: 4
            // groups with group 1 holding 3 resources give 4 + 2 = 6 rows.
            return effects != null ? effects.size() + effects.get(expandedIndex).size() - 1 : 0;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // These options (centerCrop, placeholder color, rounded corners from effect_item_radius)
        // are used only for header icons; child rows decode their GIFs directly.
        float radius = context.getResources().getDimension(R.dimen.effect_item_radius);
        RequestOptions options = new RequestOptions().centerCrop().placeholder(R.color.colorImageLoadPlaceholder).transform(new RoundCornerTransform(radius));
        if (isHeaderPosition(position)) {
            PlusGifRes res;
            // Headers below the open group are shifted down by its size - 1 children, so with
            // group 1 of 3 open, row 4 maps back to group 4 - 2 = 2.
            if (expandedIndex != -1 && position > expandedIndex) {
                res = effects.get(position - (effects.get(expandedIndex).size() - 1)).get(0);
            } else {
                res = effects.get(position).get(0);
            }

            if (res != null && holder instanceof HeaderViewHolder) {
                HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
                headerHolder.nameView.setText(res.getName());
                // Type 0 icons are loaded from the app assets through Glide's android_asset file
                // URI and the download callback is keyed by the icon path; type 1 icons load from
                // their path and the callback is keyed by the zip URL.
                if (res.getResType() == 0) {
                    Glide.with(context).load("file:///android_asset/" + res.getIconPath()).apply(options).into(headerHolder.iconView);
                    downloader.bindListener(headerHolder.downloadCallback, res.getIconPath());
                } else if (res.getResType() == 1) {
                    Glide.with(context).load(res.getIconPath()).apply(options).into(headerHolder.iconView);
                    downloader.bindListener(headerHolder.downloadCallback, res.getZipUrl());
                }
                // The badge is hidden on every bind and shown again only while this resource is
                // downloading, so a recycled holder does not keep a stale badge.
                headerHolder.badge.setVisibility(View.GONE);
                if (downloader.isDownloading(res)) {
                    headerHolder.badge.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // A child row shows resource position - expandedIndex of the open group, so row 3 with
            // group 1 open shows resource 2.
            PlusGifRes res = effects.get(expandedIndex).get(position - expandedIndex);
            if (res != null && holder instanceof ChildItemViewHolder) {
                ChildItemViewHolder itemHolder = (ChildItemViewHolder) holder;
                itemHolder.nameView.setText(res.getName());

                // The GIF left by the holder's previous row is recycled before a new one is
                // decoded for this row.
                Drawable drawable = itemHolder.gifView.getDrawable();
                if (drawable != null) {
                    if (drawable instanceof GifDrawable) {
                        ((GifDrawable)drawable).recycle();
                    }
                }
                GifDrawable gifDrawable = null;
                // Type 0 decodes the GIF from the bundled assets, type 1 from a path on disk.
                if (res.getResType() == 0) {
                    try {
                        gifDrawable = new GifDrawable(context.getAssets(), res.getIconPath());
                        gifDrawable.setLoopCount(65535);
                        itemHolder.gifView.setImageDrawable(gifDrawable);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                } else if (res.getResType() == 1) {
                    try {
                        gifDrawable = new GifDrawable(res.getIconPath());
                        gifDrawable.setLoopCount(65535);
                        itemHolder.gifView.setImageDrawable(gifDrawable);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == headerViewType) {
            return new HeaderViewHolder(LayoutInflater.from(
                    context).inflate(R.layout.item_expandable_parent, parent, false));
        } else if (viewType == childViewType){
            return new ChildItemViewHolder(LayoutInflater.from(
                    context).inflate(R.layout.item_expandable_child, parent, false));
        }

        return null;
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        ImageView iconView;
        private CircularProgressView progressView;
        /**
         * Shown while this header's resource is downloading.
         */
        private View badge;

        public HeaderViewHolder(View v) {
            super(v);
            nameView = v.findViewById(R.id.nameTv);
            iconView = v.findViewById(R.id.gifView);
            // The icon is made non-clickable so taps land on the row's own click listener.
            iconView.setClickable(false);
            badge = v.findViewById(R.id.v_badge);
            progressView = (CircularProgressView) v.findViewById(R.id.cpv_loading);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    // With no group open, every row is a header and the row position equals the
                    // group index.
                    if (expandedIndex == -1) {
                        // A type 1 group that is not downloaded starts a download unless one is
                        // already running, then returns without expanding; a later tap expands it
                        // once the download is done.
                        if (effects.get(position).get(0).getResType() == 1) {
                            if (!downloader.isDownloaded(effects.get(position).get(0))) {
                                if (!downloader.isDownloading(effects.get(position).get(0))) {
                                    downloader.download(effects.get(position).get(0),
                                            downloadCallback, context);
                                }
                                return;
                            } else {
                                ArrayList<PlusGifRes> items = effects.get(position);
                                if (items.size() == 1) {
                                    GifStickerManager.getInstance().loadGifGroup(items, context);
                                }
                            }
                        }
                        expandedIndex = position;
                        // Inserts the size - 1 child rows right after the header, matching the new
                        // getItemCount.
                        GifEffectAdapter.this.notifyItemRangeInserted(position + 1, effects.get(position).size() - 1);
                        if (listener == null) {
                            return;
                        }
                    } else {
                        // Tapping the open header collapses it and returns without notifying the
                        // listener.
                        if (position == expandedIndex) {
                            expandedIndex = -1;
                            GifEffectAdapter.this.notifyItemRangeRemoved(position + 1, effects.get(position).size() - 1);
                            return;
                        } else {
                            int index;
                            // Headers above the open group keep their index, while those below are
                            // shifted by its child count; with group 0 of 4 open, row 5 maps to
                            // group 5 - 3 = 2.
                            if (position < expandedIndex) {
                                index = position;
                            } else {
                                index = position - (effects.get(expandedIndex).size() - 1);
                            }
                            if (effects.get(index).get(0).getResType() == 1) {
                                if (!downloader.isDownloaded(effects.get(index).get(0))) {
                                    if (!downloader.isDownloading(effects.get(index).get(0))) {
                                        downloader.download(effects.get(index).get(0),
                                                downloadCallback,
                                                context);
                                    }
                                    return;
                                } else {
                                    ArrayList<PlusGifRes> items = effects.get(index);
                                    if (items.size() == 1) {
                                        GifStickerManager.getInstance().loadGifGroup(items, context);
                                    }
                                }
                            }

                            // Collapse the open group first, then expand the clicked one
                            int oldExpand = expandedIndex;
                            // Child count of the group being closed, saved before expandedIndex is
                            // reset because the removal notice and the shift both need it.
                            int itemCount = effects.get(oldExpand).size() - 1;
                            expandedIndex = -1;
                            GifEffectAdapter.this.notifyItemRangeRemoved(oldExpand + 1, itemCount);
                            // After the removal, a header that sat below the old group has moved
                            // up by itemCount rows, so position becomes its group index:
                            // continuing the example, row 5 becomes 2 and its children are
                            // inserted from row 3.
                            if (position > oldExpand) {
                                position = position - itemCount;
                            }
                            expandedIndex = position;
                            GifEffectAdapter.this.notifyItemRangeInserted(position + 1,  effects.get(position).size() - 1);
                            if (listener == null) {
                                return;
                            }
                        }
                    }
                    // Reached only after an expansion with a listener set; the listener receives
                    // the group index that is now open.
                    listener.onEffectSelected(expandedIndex);
                    return;
                }
            });
        }

        /**
         * Success and failure are handled alike: both pass this holder's current row to
         * notifyItemChanged(). Start and progress only make the badge visible.
         */
        private DownloadListener downloadCallback = new DownloadListener() {
            @Override
            public void onDownloadSuccess() {
                GifEffectAdapter.this.notifyItemChanged(HeaderViewHolder.this.getAdapterPosition());
            }

            @Override
            public void onDownloadFailure() {
                GifEffectAdapter.this.notifyItemChanged(HeaderViewHolder.this.getAdapterPosition());
            }

            @Override
            public void onProgress(int current, int total) {
                if (badge.getVisibility() == View.GONE) {
                    badge.setVisibility(View.VISIBLE);
                }
                // The cast makes this a fraction rather than an integer division, so 30 of 120
                // gives 0.25 instead of 0.
                progressView.setProgress((float) current / total);
            }

            @Override
            public void onDownloadStart() {
                // A started download shows the badge before any progress arrives.
                if (badge.getVisibility() == View.GONE) {
                    badge.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    class ChildItemViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        EffectItemGIFView gifView;

        public ChildItemViewHolder(View v) {
            super(v);
            nameView = v.findViewById(R.id.nameTv);
            gifView = v.findViewById(R.id.gifView);
            gifView.setClickable(true);

            // Each child holder gets its own finger listener, which keeps the press state for that
            // holder only.
            gifView.setFingerAction(new GifFingerListener(this, GifEffectAdapter.this, v));
        }

        class LongPressRunnable implements Runnable {

            final GifFingerListener fingerListener;

            LongPressRunnable(GifFingerListener fingerListener) {
                this.fingerListener = fingerListener;
            }

            @Override
            public void run() {
                // Marks this press as a long press so that the later onFingerCancel sends
                // onLongPressRelease.
                fingerListener.longPressTriggered = true;
                if (!fingerListener.released) {
                    if (fingerListener.adapter.listener != null) {
                        int position = fingerListener.holder.getAdapterPosition();
                        // A holder no longer bound to a row reports NO_POSITION; the long press is
                        // then dropped rather than indexing the list with it.
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        // The resource is found as in onBindViewHolder: index position -
                        // expandedIndex inside the open group.
                        fingerListener.adapter.listener.onEffectLongPress(fingerListener.adapter
                                        .effects
                                        .get(fingerListener.adapter.expandedIndex)
                                        .get(position - fingerListener.adapter.expandedIndex));
                    }
                }
            }
        }

        // A press held for 150 ms counts as a long press; releasing it notifies the listener
        class GifFingerListener implements EffectItemGIFView.FingerActionListener {

            final ChildItemViewHolder holder;
            final GifEffectAdapter adapter;
            final View view;

            boolean released;
            boolean longPressTriggered;
            LongPressRunnable longPressRunnable;

            GifFingerListener(ChildItemViewHolder holder, GifEffectAdapter adapter, View view) {
                this.holder = holder;
                this.adapter = adapter;
                this.view = view;
                this.released = false;
                this.longPressTriggered = false;
            }

            @Override
            public void onFingerDown() {
                // Each press clears released and starts a fresh runnable whose reference is kept
                // so that onFingerCancel can remove it.
                released = false;
                longPressRunnable = new LongPressRunnable(this);
                view.postDelayed(longPressRunnable, 150);
            }

            @Override
            public void onFingerCancel() {
                released = true;
                // Removing the pending runnable makes a release before 150 ms a short press, with
                // no long-press callback.
                view.removeCallbacks(longPressRunnable);
                // The release is reported only if the long press fired, and the flag is then reset
                // for the next press.
                if (adapter.listener != null && longPressTriggered) {
                    adapter.listener.onLongPressRelease();
                }
                longPressTriggered = false;
            }
        }
    }

    /**
     * Arbitrary but distinct view type ids for header and child rows.
     */
    private int headerViewType = 0x100;
    private int childViewType = 0x200;

    private Context context;
    List<ArrayList<PlusGifRes>> effects;
    /**
     * -1 means every group is collapsed; otherwise it is the open group's index, which is also its
     * header row since no rows precede it that could shift it.
     */
    int expandedIndex = -1;
    EffectListener listener;
    private GifResDownloadManager downloader;
}
