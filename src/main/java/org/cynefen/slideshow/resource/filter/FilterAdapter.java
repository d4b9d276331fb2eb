package org.cynefen.slideshow.resource.filter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.videoplus.musicvideo.slideshowtemp.R;

import lib.filter.resource.info.FilterInfo;

/** The cells of the filter bar: the placeholder image and the filter's name; the selected one highlighted. */
public class FilterAdapter extends BaseAdapter {
    private final Context context;
    private final FilterInfo[] filters;
    private int selectedPosition = -1;

    public FilterAdapter(Context context, FilterInfo[] filters) {
        this.context = context;
        this.filters = filters;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return filters.length;
    }

    @Override
    public Object getItem(int position) {
        return filters[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_special_effect, parent, false);
        ImageView icon = cell.findViewById(R.id.item_effect_img);
        icon.setImageBitmap(filters[position].getPlaceholderBitmap());
        icon.setSelected(position == selectedPosition);
        TextView label = cell.findViewById(R.id.item_effect_label);
        label.setText(filters[position].getName());
        label.setTextColor(position == selectedPosition ? 0xFFFF1199 : 0xFFFFFFFF);
        return cell;
    }
}
