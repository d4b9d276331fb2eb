/*
 * Binds an array of items into cells, reading each item's icon and name through getIcon and
 * getName, which subclasses override for other item types. The base versions cast the item to
 * SpecialEffectRes. setSelected stores one index and redraws, and getView compares each position
 * with it for the highlight.
 */
package org.cynefen.slideshow.filter.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.nordavia.lib.bitmap.BitmapLoader;
import org.videoplus.musicvideo.slideshowtemp.R;

/**
 * The cells of the effect pickers (and, through FilterAdapter, of the filter bar): icon and name
 * of each item, the selected one highlighted.
 */
public class SpecialEffectAdapter extends BaseAdapter {
    private final Context context;
    private final Object[] items;
    /**
     * -1 highlights nothing; any index outside the array has the same effect.
     */
    private int selected = -1;

    public SpecialEffectAdapter(Context context, Object[] items) {
        this.context = context;
        this.items = items;
    }

    public void setSelected(int position) {
        selected = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** The effect's icon from the assets. */
    protected Bitmap getIcon(int position) {
        // The icon is loaded again on every bind, including binds of recycled cells.
        return BitmapLoader.loadFromAssets(context.getResources(), ((SpecialEffectRes) items[position]).getIconFileName());
    }

    protected String getName(int position) {
        return ((SpecialEffectRes) items[position]).getName();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_special_effect, parent, false);
        ImageView icon = cell.findViewById(R.id.item_effect_img);
        icon.setImageBitmap(getIcon(position));
        // Both the icon state and the label colour are set on every bind, so a recycled cell loses
        // the highlight of its previous position.
        icon.setSelected(position == selected);
        TextView label = cell.findViewById(R.id.item_effect_label);
        label.setText(getName(position));
        label.setTextColor(position == selected ? 0xFFFF1199 : 0xFFFFFFFF);
        return cell;
    }
}
