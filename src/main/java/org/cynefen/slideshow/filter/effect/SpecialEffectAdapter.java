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

/** The cells of the effect pickers: icon and name of each effect, the selected one highlighted. */
public class SpecialEffectAdapter extends BaseAdapter {
    private final Context context;
    private final SpecialEffectRes[] effects;
    private int selected = -1;

    public SpecialEffectAdapter(Context context, SpecialEffectRes[] effects) {
        this.context = context;
        this.effects = effects;
    }

    public void setSelected(int position) {
        selected = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return effects.length;
    }

    @Override
    public Object getItem(int position) {
        return effects[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_special_effect, parent, false);
        SpecialEffectRes res = effects[position];
        ImageView icon = cell.findViewById(R.id.item_effect_img);
        Bitmap bitmap = BitmapLoader.loadFromAssets(context.getResources(), res.getIconFileName());
        icon.setImageBitmap(bitmap);
        icon.setSelected(position == selected);
        TextView label = cell.findViewById(R.id.item_effect_label);
        label.setText(res.getName());
        label.setTextColor(position == selected ? 0xFFFF1199 : 0xFFFFFFFF);
        return cell;
    }
}
