/*
 * Reuses the parent's cells and highlight for FilterInfo items and replaces only where the icon
 * and name come from, so the parent's SpecialEffectRes casts are never reached.
 */
package org.cynefen.slideshow.resource.filter;

import android.content.Context;
import android.graphics.Bitmap;

import org.cynefen.slideshow.filter.effect.SpecialEffectAdapter;

import lib.filter.resource.info.FilterInfo;

/** The cells of the filter bar: the placeholder image and the filter's name. */
public class FilterAdapter extends SpecialEffectAdapter {
    /**
     * The same array that is passed to the parent, kept with its own type to avoid casts.
     */
    private final FilterInfo[] filters;

    public FilterAdapter(Context context, FilterInfo[] filters) {
        super(context, filters);
        this.filters = filters;
    }

    public void setSelectedPosition(int position) {
        setSelected(position);
    }

    @Override
    protected Bitmap getIcon(int position) {
        return filters[position].getPlaceholderBitmap();
    }

    @Override
    protected String getName(int position) {
        return filters[position].getName();
    }
}
