/*
 * Binds a list of EffectItem entries to cells. Each cell is inflated once from
 * special_effect_adapter_item, its child views are cached in a ViewHolder stored as the view's
 * tag, and every bind recycles the previous thumbnail before loading the new one. The ad and
 * button views in the layout are always hidden here. The cell at selectedPosition gets the
 * highlight colours, and its label and container are kept in selectedLabel and selectedView. Every
 * view returned is also recorded by position in viewCache.
 */
package com.cynefen.videoeditor.theme.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.cynefen.slideshow.view.MyImageView;
import org.videoplus.musicvideo.slideshowtemp.R;

public class EffectAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<EffectItem> effects;
    private List<ViewHolder> holders = new ArrayList<ViewHolder>();
    private Context context;
    /**
     * Index of the highlighted cell; -1 matches no position, so every cell renders unselected
     * until it changes.
     */
    private int selectedPosition = -1;

    /**
     * Last view returned by getView for each position; a recycled view is stored again under its
     * new position.
     */
    HashMap<Integer, View> viewCache = new HashMap<Integer, View>();
    TextView selectedLabel;
    View selectedView;

    public EffectAdapter(Context context, List<EffectItem> effects) {
        this.context = context;
        this.effects = effects;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the host shows no cells instead of failing.
        return effects != null ? effects.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        if (this.effects != null) {
            return this.effects.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // With no recycled view, a new cell is inflated against parent without attaching it, so it
        // gets the parent's layout params, and its height is then forced to fill the parent.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.special_effect_adapter_item, parent, false);
            android.view.ViewGroup.LayoutParams lp = convertView.getLayoutParams();
            if (lp == null) {
                lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            }

            lp.height = ViewGroup.LayoutParams.FILL_PARENT;

            convertView.setLayoutParams(lp);

            MyImageView image = (MyImageView) convertView.findViewById(R.id.img_main);
            image.setName("SpecialEffectAdapter");
            TextView nameText = (TextView) convertView.findViewById(R.id.txt_name);

            FrameLayout container = (FrameLayout) convertView.findViewById(R.id.ly_img_main);
            FrameLayout adLayout = (FrameLayout) convertView.findViewById(R.id.adchoicesLayout);
            TextView button = (TextView) convertView.findViewById(R.id.btn_view);
            View adImg = convertView.findViewById(R.id.img_ad);
            View btnBg = convertView.findViewById(R.id.btn_view_bg);

            holder = new ViewHolder();
            holder.image = image;
            holder.container = container;
            holder.nameText = nameText;
            holder.button = button;
            holder.adLayout = adLayout;
            holder.adView = adImg;
            holder.buttonBackground = btnBg;

            convertView.setTag(holder);
            holders.add(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A recycled view that carries no ViewHolder tag yields null rather than an unbound cell.
        if (holder == null) {
            return null;
        }
        if (effects != null) {

            // Frees the bitmap this reused cell was showing before the new thumbnail is set, so
            // old bitmaps are released as cells are rebound.
            holder.clear();
            EffectItem effectItem = this.effects.get(position);

            holder.button.setVisibility(View.GONE);
            holder.adLayout.setVisibility(View.GONE);
            holder.adView.setVisibility(View.GONE);
            holder.nameText.setVisibility(View.VISIBLE);

            Bitmap bitmap = effectItem.loadThumbnail(context);
            // A null or already recycled thumbnail is skipped, which leaves the image empty after
            // clear().
            if (bitmap != null && !bitmap.isRecycled()) {
                holder.image.setImageBitmap(bitmap);
            }

            String name = effectItem.name;
            holder.nameText.setText(name);

            // The highlight is white text on theme_assistant_color. Every other cell is reset to
            // the normal colours, since a recycled view may still carry the highlight from an
            // earlier position.
            if (position == selectedPosition) {
                holder.nameText.setTextColor(context.getResources().getColor(R.color.white));
                holder.nameText.setBackgroundColor(context.getResources().getColor(R.color.theme_assistant_color));
                selectedLabel = holder.nameText;
                selectedView = holder.container;
            } else {
                holder.nameText.setTextColor(context.getResources().getColor(R.color.color_main_background));
                holder.nameText.setBackgroundColor(context.getResources().getColor(R.color.white));
            }
        }

        viewCache.put(position, convertView);
        return convertView;
    }

    /**
     * Child views of one cell, looked up once at inflation so that rebinding avoids repeated
     * findViewById calls.
     */
    private static class ViewHolder {
        public MyImageView image;
        public TextView nameText;
        public View container;
        public View buttonBackground;
        public ViewGroup adLayout;
        public View adView;

        public TextView button;

        /**
         * Detaches the drawable first so the view no longer draws the bitmap, clears its callback,
         * then recycles the bitmap if it is still live; the cast requires the image to hold a
         * BitmapDrawable.
         */
        private void recycleImage(MyImageView image) {
            if (image != null) {
                Drawable dr = image.getDrawable();
                image.setImageBitmap(null);
                if (dr != null) {
                    BitmapDrawable bitmapDrawable = ((BitmapDrawable) dr);
                    bitmapDrawable.setCallback(null);
                    Bitmap bitmap = bitmapDrawable.getBitmap();
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }
        }

        public void clear() {
            recycleImage(image);
        }
    }

}
