/*
 * Shows a music strip. Position 0 opens the music store, and the other rows are tracks that must
 * be downloaded before they can be selected. The entity list belongs to the caller, and addMusic
 * edits it in place. Selection lives in selectedPos and selectedHolder: binding restores the mark
 * and text color on the matching row, icon taps move it, and clearSelection removes it.
 * MusicPathResolver reports download state and is given each bound holder's DownloadListener,
 * keyed by the track URL.
 */
package com.weldalin.rythmapp.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import core.lib.material.res.download.listener.DownloadListener;
import com.cynefen.videoeditor.material.store.music.MusicEntity;
import com.cynefen.videoeditor.material.store.music.MusicPathResolver;
import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.widget.CircularProgressView;
import com.weldalin.rythmapp.widget.RoundCornerTransform;

import java.util.List;

import com.weldalin.rythmapp.util.EventTracker;

public class MusicAdapter extends RecyclerView.Adapter<MusicAdapter.MusicViewHolder> {

    /**
     * The holder last drawn as selected. It lets a tap or clearSelection reset its look directly,
     * without a rebind.
     */
    private MusicViewHolder selectedHolder = null;
    private MusicPathResolver musicHelper;
    private Context context;
    private OnMusicActionListener listener;
    private List<MusicEntity> entities;
    private int selectedPos = -1;
    /**
     * The background drawn on every row at bind time. setDefaultBg changes it only for rows bound
     * afterwards.
     */
    private int defaultBg = R.mipmap.round_square_translate_75;

    public MusicAdapter(Context context, List<MusicEntity> musicList, RecyclerView recyclerView) {
        this.context = context;
        entities = musicList;
        musicHelper = new MusicPathResolver(context);
    }

    /**
     * Resets only the cached holder's look and does not notify the adapter. selectedPos becomes
     * -1, so later binds show no selection.
     */
    public void clearSelection() {
        if (selectedHolder != null) {
            selectedHolder.selectedMark.setVisibility(View.GONE);
            selectedHolder.nameView.setTextColor(Color.WHITE);
        }
        selectedPos = -1;
    }

    /**
     * A type 35 entry acts as a single replaceable slot. If one exists, it is overwritten and
     * selected. Otherwise the entity is inserted at pos and selected. Example: [store, a, b] with
     * pos 1 becomes [store, new, a, b] with selectedPos 1. A pos equal to size appends, and a pos
     * outside 0..size does nothing.
     */
    public void addMusic(int pos, MusicEntity entity) {
        if (entities == null || entity == null) {
            return;
        }
        int index = -1;
        for (int i = 0; i < entities.size(); i++) {
            if (entities.get(i).getType() == 35) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            entities.set(index, entity);
            // clearSelection runs before selectedPos is assigned, because it sets selectedPos back
            // to -1.
            clearSelection();
            selectedPos = index;
            // Only the replaced row is rebound. The old highlight was already cleared on its
            // holder.
            notifyItemChanged(selectedPos);
        } else {
            if (entity == null) {
                return;
            }
            if (pos < 0 || pos > entities.size()) {
                return;
            }
            entities.add(pos, entity);
            clearSelection();
            selectedPos = pos;
            notifyItemInserted(pos);
        }
    }

    @Override
    public MusicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MusicViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.item_music, parent, false));
    }

    @Override
    public void onBindViewHolder(MusicViewHolder holder, int position) {
        float radius = context.getResources().getDimension(R.dimen.dp16);
        RequestOptions option = new RequestOptions()
                .centerCrop()
                .placeholder(2131623967)
                .transform(new RoundCornerTransform(radius));
        final MusicEntity entity = entities.get(position);
        holder.nameView.setText(entity.getName());
        RequestBuilder<Drawable> builder;
        // Album art for position 0 and for type 34 entries is in the assets, so those paths get
        // the asset prefix. Other paths go to Glide as given.
        if (position == 0 || entity.getType() == 34) {
            builder = Glide.with(context)
                    .load("file:///android_asset/" + entity.getAlbum());
        } else {
            builder = Glide.with(context)
                    .load(entity.getAlbum());
        }
        builder
                .apply(option)
                .into(holder.iconView);
        // The background is reset on every bind because defaultBg may have changed since this
        // holder was last used.
        holder.bgView.setBackgroundResource(defaultBg);
        // The listener is registered on every bind, keyed by URL, so a recycled holder receives
        // callbacks for the track it now shows.
        musicHelper.registerListener(holder.downloadListener, entity.getUrl());
        // The marks and text color are reset first, then download and selection state are applied
        // again. Otherwise a recycled holder would keep its old state.
        holder.downloadMark.setVisibility(View.GONE);
        holder.selectedMark.setVisibility(View.GONE);
        holder.nameView.setTextColor(Color.WHITE);
        if (musicHelper.isDownloading(entity)) {
            holder.downloadMark.setVisibility(View.VISIBLE);
        }
        // This is the same selected text color that the tap handler applies.
        if (selectedPos == position) {
            holder.selectedMark.setVisibility(View.VISIBLE);
            holder.nameView.setTextColor(0xFF3B63FD);
            selectedHolder = holder;
        }
    }

    @Override
    public int getItemCount() {
        if (entities != null) {
            return entities.size();
        }
        return 0;
    }

    /**
     * Only stores the value. Rows already on screen change only after the caller notifies the
     * adapter.
     */
    public void setSelectedPos(int position) {
        selectedPos = position;
    }

    public void setDefaultBg(int drawableRes) {
        this.defaultBg = drawableRes;
    }

    public void setOnMusicActionListener(OnMusicActionListener listener) {
        this.listener = listener;
    }

    class MusicViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView nameView;
        private View downloadMark;
        private CircularProgressView progressView;
        private View selectedMark;
        private View bgView;

        public MusicViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(2131297084);
            nameView = itemView.findViewById(2131297105);
            downloadMark = itemView.findViewById(R.id.download_mark);
            progressView = itemView.findViewById(R.id.download_progress);
            selectedMark = itemView.findViewById(2131296390);
            bgView = itemView.findViewById(R.id.bg);
            // Only the icon reacts to taps, not the whole row.
            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                    MusicEntity musicEntity = entities.get(pos);
                    if (musicEntity == null) {
                        return;
                    }
                    // the first item opens the music store
                    if (pos == 0) {
                        try {
                            // A logging failure is caught so the store still opens.
                            EventTracker.logEvent(iconView.getContext(), "newfun", "store_music", "store_music");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        MusicAdapter.this.clearSelection();
                        if (listener != null) {
                            listener.onStoreOpened();
                        }
                    } else {
                        // Taps on a track that is still downloading are ignored.
                        if (!musicHelper.isDownloading(musicEntity)) {
                            // Type 35 entries count as ready without a download check.
                            if (musicHelper.isDownloaded(musicEntity)
                                    || musicEntity.getType() == 35) {
                                // A second tap on the selected row calls onSelectedTapped instead
                                // of selecting it again.
                                if (selectedPos == pos) {
                                    if (listener != null) {
                                        listener.onSelectedTapped();
                                    }
                                    return;
                                }
                                // The highlight moves on the holders directly, without notifying
                                // the adapter.
                                if (selectedHolder != null) {
                                    selectedHolder.selectedMark.setVisibility(View.GONE);
                                    selectedHolder.nameView.setTextColor(Color.WHITE);
                                }
                                selectedPos = pos;
                                selectedHolder = MusicViewHolder.this;
                                selectedMark.setVisibility(View.VISIBLE);
                                nameView.setTextColor(0xFF3B63FD);
                                if (listener != null) {
                                    listener.onMusicSelected(pos, entities.get(pos));
                                }
                            } else {
                                // A track that is not downloaded only starts its download on this
                                // tap. It is selected on a later tap, once isDownloaded is true.
                                musicHelper.download(musicEntity, downloadListener, context);
                            }
                        }
                    }
                }
            });
        }

        /**
         * Per-holder download callbacks. Start and failure rebind the row, and progress updates
         * the ring in place.
         */
        private DownloadListener downloadListener = new DownloadListener() {

            @Override
            public void onStart() {
                MusicAdapter.this.notifyItemChanged(getAdapterPosition());
            }

            @Override
            public void onFailed() {
                MusicAdapter.this.notifyItemChanged(getAdapterPosition());
            }

            @Override
            public void onProgress(int progress, int max) {
                if (downloadMark.getVisibility() == View.GONE) {
                    downloadMark.setVisibility(View.VISIBLE);
                }
                // The ratio is computed in floating point, for example 30 of 120 gives 0.25.
                progressView.setProgress(progress * 1.0f / max);
                // At completion the row rebinds, so the download mark is decided again from
                // isDownloading.
                if (progress == max) {
                    MusicAdapter.this.notifyItemChanged(getAdapterPosition());
                }
            }

            @Override
            public void onCancel() {
                if (downloadMark.getVisibility() == View.GONE) {
                    downloadMark.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    public interface OnMusicActionListener {

        void onMusicUpdated(int duration, MusicEntity musicEntity, int startTime, int endTime);

        void onSelectedTapped();

        void onStoreOpened();

        void onMusicSelected(int pos, MusicEntity musicEntity);

    }


}
