/*
 * Builds one FilterInfo for each GPUFilterType value, in enum order, turning each constant's name
 * into a readable label.
 */
package org.cynefen.slideshow.resource.filter;

import android.content.Context;

import org.photoart.lib.filter.gpu.GPUFilterType;

import java.util.ArrayList;
import java.util.List;

import lib.filter.resource.info.FilterInfo;

/** The catalogue of the filter bar: one FilterInfo per preset filter, "Original" first. */
public class FilterItemList {
    private final List<FilterInfo> items = new ArrayList<>();

    public FilterItemList(Context context) {
        for (GPUFilterType type : GPUFilterType.values()) {
            // NOFILTER becomes "Original". Other names keep their first letter, lower-case the
            // rest and turn underscores into spaces, so a constant FOO_BAR reads "Foo bar".
            String name = type == GPUFilterType.NOFILTER ? "Original" : type.name().charAt(0)
                    + type.name().substring(1).toLowerCase().replace('_', ' ');
            items.add(new FilterInfo(name, type));
        }
    }

    public int getCount() {
        return items.size();
    }

    /**
     * Unlike a bounds-checked lookup, this throws for an index outside 0 to getCount() minus 1.
     */
    public Object getItem(int position) {
        return items.get(position);
    }
}
