/*
 * Lists a fixed set of thirteen magic effects, each read from its config.json in the app assets,
 * and shows each with a rounded icon and a name. Exactly one item can be selected. The whole list
 * is built in the constructor. selectedPos and selectedHolder are shared by binding and clicks: a
 * bind re-applies the highlight to the row at selectedPos, and a tap tells the listener, then
 * moves the highlight from the old holder to the tapped one. Each holder also has a
 * DownloadListener that updates its download mark and progress ring.
 */
package com.weldalin.rythmapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.integration.webp.decoder.WebpDrawable;
import com.bumptech.glide.integration.webp.decoder.WebpDrawableTransformation;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.widget.CircularProgressView;

import java.util.ArrayList;
import java.util.List;

import core.lib.material.res.download.listener.DownloadListener;
import org.cynefen.lib.filter.gpu.magicfinger.model.MagicBean;

public class MagicAdapter extends RecyclerView.Adapter<MagicAdapter.MagicViewHolder> {

    /**
     * Package-private listener. When it is null, taps still move the selection, but nobody is
     * told.
     */
    OnMagicSelectedListener listener;
    private Context context;
    private List<MagicBean> magicBeans = new ArrayList<>();
    /**
     * -1 means nothing is selected. No bound position can equal it, so no row is highlighted.
     */
    private int selectedPos = -1;
    /**
     * The holder currently drawn as selected. A tap uses it to clear the old highlight directly,
     * without a rebind.
     */
    private MagicViewHolder selectedHolder;

    public MagicAdapter(Context context) {
        this.context = context;
        // Each folder is relative to the asset root and ends with a slash. Base URL, folder and
        // file name reach loadConfig as separate parts. The array order is the display order.
        String[] flodernames = new String[]{"magic/bubble/","magic/love/","magic/jellyfish/","magic/snow/","magic/stardust/","magic/note/",
                "magic/fire/","magic/balloon/","magic/star/","magic/rose/","magic/lips/","magic/heart/","magic/flyheart/"};
        // Each result is added as returned, null included. Binding and clicks both skip null
        // entries, so a null result leaves a blank tile in its slot instead of shifting later
        // items.
        MagicBean magicBean = MagicBean.loadConfig(context, "file:///android_asset/", flodernames[0], "config.json");
        magicBeans.add(magicBean);
        MagicBean magicBean1 = MagicBean.loadConfig(context, "file:///android_asset/", flodernames[1], "config.json");
        magicBeans.add(magicBean1);
        MagicBean magicBean2 = MagicBean.loadConfig(context, "file:///android_asset/", flodernames[2], "config.json");
        magicBeans.add(magicBean2);
        MagicBean magicBean3 = MagicBean.loadConfig(context, "file:///android_asset/", flodernames[3], "config.json");
        magicBeans.add(magicBean3);
        MagicBean magicBean4 = MagicBean.loadConfig(context, "file:///android_asset/", flodernames[4], "config.json");
        magicBeans.add(magicBean4);
        MagicBean magicBean5 = MagicBean.loadConfig(context, "file:///android_asset/", flodernames[5], "config.json");
        magicBeans.add(magicBean5);
        MagicBean magicBean6 = MagicBean.loadConfig(context, "file:///android_asset/", flodernames[6], "config.json");
        magicBeans.add(magicBean6);
        MagicBean magicBean7 = MagicBean.loadConfig(context, "file:///android_asset/", flodernames[7], "config.json");
        magicBeans.add(magicBean7);
        MagicBean magicBean8 = MagicBean.loadConfig(context, "file:///android_asset/", flodernames[8], "config.json");
        magicBeans.add(magicBean8);
        MagicBean magicBean9 = MagicBean.loadConfig(context, "file:///android_asset/", flodernames[9], "config.json");
        magicBeans.add(magicBean9);
        MagicBean magicBean10 = MagicBean.loadConfig(context, "file:///android_asset/", flodernames[10], "config.json");
        magicBeans.add(magicBean10);
        MagicBean magicBean11 = MagicBean.loadConfig(context, "file:///android_asset/", flodernames[11], "config.json");
        magicBeans.add(magicBean11);
        MagicBean magicBean12 = MagicBean.loadConfig(context, "file:///android_asset/", flodernames[12], "config.json");
        magicBeans.add(magicBean12);

    }

    @Override
    public MagicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MagicViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_media, parent, false));
    }

    @Override
    public void onBindViewHolder(MagicViewHolder holder, int position) {
        try {
            // The highlight is cleared first because a recycled holder may still show an earlier
            // selection. Then only the row that matches selectedPos is highlighted again and
            // recorded as selectedHolder.
            holder.itemView.setSelected(false);
            if (selectedPos == position) {
                holder.itemView.setSelected(true);
                selectedHolder = holder;
            }
            MagicBean magicBean = magicBeans.get(position);
            if (magicBean == null) {
                return;
            }
            // getDimension returns the dp16 size in pixels as a float. It is cut to an int for
            // RoundedCorners.
            float radius = context.getResources().getDimension(R.dimen.dp16);
            RoundedCorners transformation = new RoundedCorners((int) radius);
            // The same corner transform is registered twice: once for plain bitmaps, and once
            // wrapped in WebpDrawableTransformation so animated WebP icons get the same rounding.
            // Both are optional and are applied after centerCrop.
            RequestOptions option = new RequestOptions().centerCrop()
                    .optionalTransform(transformation)
                    .optionalTransform(WebpDrawable.class, new WebpDrawableTransformation(transformation))
                    .placeholder(R.mipmap.translate_25)
                    .priority(Priority.HIGH);
            Glide.with(context)
                    .load(magicBean.getIconPath())
                    .apply(option)
                    .into(holder.iconView);
            holder.nameView.setText(magicBean.getMagicName());
            // These effects come from bundled assets, so the download mark is hidden on every
            // bind.
            holder.downloadMark.setVisibility(View.GONE);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return magicBeans.size();
    }

    public void setOnMagicSelectedListener(OnMagicSelectedListener listener) {
        this.listener = listener;
    }

    class MagicViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView nameView;
        private View downloadMark;
        private CircularProgressView progressView;

        public MagicViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.icon);
            nameView = itemView.findViewById(R.id.name);
            downloadMark = itemView.findViewById(R.id.download_mark);
            progressView = itemView.findViewById(R.id.download_progress);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final MagicBean magicBean = magicBeans.get(getAdapterPosition());
                    if (magicBean == null) {
                        return;
                    }
                    // The listener gets the MagicBean itself, not a position, and is called before
                    // the highlight moves.
                    if (listener != null) {
                        listener.onMagicSelected(magicBean);
                    }
                    // The previous holder is cleared directly. If it has since been recycled, the
                    // reset at the start of onBindViewHolder covers its new row.
                    if (selectedHolder != null) {
                        selectedHolder.itemView.setSelected(false);
                    }
                    selectedHolder = MagicViewHolder.this;
                    selectedHolder.itemView.setSelected(true);
                    // Storing the position lets later binds restore the highlight after this
                    // holder is recycled.
                    selectedPos = getAdapterPosition();
                }
            });
        }

        /**
         * Download callbacks for this holder. Start and failure rebind the row through
         * notifyItemChanged, while progress and cancel change the mark and ring directly.
         */
        private DownloadListener downloadListener = new DownloadListener() {
            @Override
            public void onStart() {
                MagicAdapter.this.notifyItemChanged(getAdapterPosition());
            }

            @Override
            public void onFailed() {
                MagicAdapter.this.notifyItemChanged(getAdapterPosition());
            }

            @Override
            public void onProgress(int progress, int max) {
                if (downloadMark.getVisibility() == View.GONE) {
                    downloadMark.setVisibility(View.VISIBLE);
                }
                // The ratio is computed in floating point, so 30 of 120 gives 0.25 instead of an
                // integer 0.
                progressView.setProgress(progress * 1.0f / max);
            }

            @Override
            public void onCancel() {
                // A cancelled download leaves the download mark showing.
                if (downloadMark.getVisibility() == View.GONE) {
                    downloadMark.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    public interface OnMagicSelectedListener {
        void onMagicSelected(MagicBean magicBean);
    }
}
