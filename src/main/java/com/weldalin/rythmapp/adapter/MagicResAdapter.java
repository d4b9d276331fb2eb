/*
 * Lists magic effect resources from MagicResManager, some bundled in assets and some downloaded on
 * demand, with a rounded icon, a name and a download state for each. One item can be selected. The
 * list starts with the manager's current magic list, and the loadMagics callback appends more
 * items and then refreshes every row. A tap on a downloadable item either starts its download or,
 * once it is available, completes its prefix and postfix config and hands it to the listener while
 * moving the selection highlight. MagicPathResolver is given each bound holder's DownloadListener,
 * keyed by zip path.
 */
package com.weldalin.rythmapp.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.editor.base.lib.resource.magic.MagicPathResolver;
import core.lib.material.res.download.listener.DownloadListener;
import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.widget.CircularProgressView;
import com.weldalin.rythmapp.widget.RoundCornerTransform;

import java.util.ArrayList;
import java.util.List;

import org.cynefen.lib.filter.gpu.magicfinger.magic.MagicRes;
import org.cynefen.lib.filter.gpu.magicfinger.magic.MagicResManager;
import org.cynefen.lib.filter.gpu.magicfinger.model.MagicBean;

public class MagicResAdapter extends RecyclerView.Adapter<MagicResAdapter.MagicResViewHolder> {

    OnMagicResSelectedListener listener;
    /**
     * Answers whether a resource is available or downloading, starts downloads, and gives the
     * local folder of a downloaded resource.
     */
    private MagicPathResolver downloader;
    private Context context;
    private List<MagicRes> resList = new ArrayList<>();
    private int selectedPos = -1;
    private MagicResViewHolder selectedHolder;

    public MagicResAdapter(Context context) {
        this.context = context;
        // Items known at construction come first. The callback below appends its items after them.
        resList.addAll(MagicResManager.getInstance(context).getMagicList());
        downloader = new MagicPathResolver(context);
        MagicResManager.getInstance(context).loadMagics(new MagicResManager.LoadCallback() {
            @Override
            public void onMagicsLoaded(List<MagicRes> magicResList) {
                resList.addAll(magicResList);
                // The number of appended items varies, so the whole data set is invalidated and
                // every visible row rebinds.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public MagicResViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MagicResViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_media, parent, false));
    }

    @Override
    public void onBindViewHolder(MagicResViewHolder holder, int position) {
        try {
            // A recycled holder may still carry an earlier highlight. It is reset, and only the
            // row at selectedPos is highlighted again.
            holder.itemView.setSelected(false);
            if (selectedPos == position) {
                holder.itemView.setSelected(true);
                selectedHolder = holder;
            }
            MagicRes magicRes = resList.get(position);
            if (magicRes == null) {
                return;
            }
            // The dp16 dimension in pixels.
            float radius = context.getResources().getDimension(R.dimen.dp16);
            // The radius goes to RoundCornerTransform as a float, so nothing is truncated
            // here.
            RequestOptions option = new RequestOptions().centerCrop()
                    .placeholder(R.mipmap.translate_25)
                    .priority(Priority.HIGH)
                    .transform(new RoundCornerTransform(radius));
            RequestBuilder<Drawable> request;
            // resType 0: icon bundled in the assets
            if (magicRes.resType == 0) {
                request = Glide.with(context)
                        .load("file:///android_asset/" + magicRes.getIconPath())
                        .apply(option);
            } else {
                request = Glide.with(context)
                        .load(magicRes.getIconPath())
                        .apply(option);
            }
            request.into(holder.iconView);
            holder.nameView.setText(magicRes.getMagicName());
            // The listener is registered on every bind, keyed by zipPath, because a recycled
            // holder may now show a different resource.
            downloader.registerListener(holder.downloadListener, magicRes.zipPath);
            // Hidden by default, and shown again only while this resource's download is in
            // progress.
            holder.downloadMark.setVisibility(View.GONE);
            if (downloader.isDownloading(magicRes)) {
                holder.downloadMark.setVisibility(View.VISIBLE);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return resList.size();
    }

    public void setOnMagicResSelectedListener(OnMagicResSelectedListener listener) {
        this.listener = listener;
    }

    class MagicResViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView nameView;
        private View downloadMark;
        private CircularProgressView progressView;

        public MagicResViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.icon);
            nameView = itemView.findViewById(R.id.name);
            downloadMark = itemView.findViewById(R.id.download_mark);
            progressView = itemView.findViewById(R.id.download_progress);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                    // Taps that arrive while the row is being removed or laid out are ignored.
                    if (pos == RecyclerView.NO_POSITION) {
                        return;
                    }
                    final MagicRes magicBean = resList.get(pos);
                    if (magicBean == null) {
                        return;
                    }
                    // resType 1: resource has to be downloaded first
                    if (magicBean.resType == 1) {
                        // A tap on an item that is not yet downloaded only starts the download,
                        // and never twice. It does not select anything; the item is selected on a
                        // later tap, once isAvailable reports true.
                        if (!downloader.isAvailable(magicBean)) {
                            if (!downloader.isDownloading(magicBean)) {
                                downloader.download(magicBean, downloadListener, context);
                            }
                            return;
                        }
                        // A downloaded resource missing its prefix or postfix gets them from its
                        // config.json before it reaches the listener. The path is joined directly,
                        // so getMagicDir has to end with a separator.
                        if (TextUtils.isEmpty(magicBean.prefix)
                                || TextUtils.isEmpty(magicBean.postfix)) {
                            String maigcPath = downloader.getMagicDir(magicBean);
                            String content = MagicResManager.readFile(context, maigcPath + "config.json");
                            MagicResManager.getInstance(context).parseConfig(maigcPath, content, magicBean);
                        }
                    }
                    // resType 0 items skip every download check above and come straight here.
                    if (listener != null) {
                        listener.onMagicResSelected(magicBean);
                    }
                    // The old highlight is cleared on its holder directly. A recycled holder is
                    // reset by the next bind instead.
                    if (selectedHolder != null) {
                        selectedHolder.itemView.setSelected(false);
                    }
                    selectedHolder = MagicResViewHolder.this;
                    selectedHolder.itemView.setSelected(true);
                    // Recorded so that later binds re-highlight this row.
                    selectedPos = getAdapterPosition();
                }
            });
        }

        /**
         * Per-holder download callbacks. Start and failure trigger a rebind through
         * notifyItemChanged, while progress updates the ring in place.
         */
        private DownloadListener downloadListener = new DownloadListener() {
            @Override
            public void onStart() {
                MagicResAdapter.this.notifyItemChanged(getAdapterPosition());
            }

            @Override
            public void onFailed() {
                MagicResAdapter.this.notifyItemChanged(getAdapterPosition());
            }

            @Override
            public void onProgress(int progress, int max) {
                if (downloadMark.getVisibility() == View.GONE) {
                    downloadMark.setVisibility(View.VISIBLE);
                }
                // The ratio is computed in floating point, for example 50 of 200 gives 0.25.
                progressView.setProgress(progress * 1.0f / max);
            }

            @Override
            public void onCancel() {
                if (downloadMark.getVisibility() == View.GONE) {
                    downloadMark.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    public interface OnMagicResSelectedListener {
        /**
         * The parameter type is MagicBean, so the click handler passes its MagicRes through as
         * that type.
         */
        void onMagicResSelected(MagicBean magicBean);
    }


}
