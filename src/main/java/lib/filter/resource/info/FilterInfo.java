package lib.filter.resource.info;

import android.graphics.Bitmap;

import org.photoart.lib.filter.gpu.GPUFilterType;

/** A filter of the filter bar: its name, its type and the image its icon shows it on. */
public class FilterInfo {
    private final String name;
    private final GPUFilterType filterType;
    private Bitmap placeholderBitmap;

    public FilterInfo(String name, GPUFilterType filterType) {
        this.name = name;
        this.filterType = filterType;
    }

    public String getName() {
        return name;
    }

    public GPUFilterType getFilterType() {
        return filterType;
    }

    public Bitmap getPlaceholderBitmap() {
        return placeholderBitmap;
    }

    public void setPlaceholderBitmap(Bitmap placeholderBitmap) {
        this.placeholderBitmap = placeholderBitmap;
    }
}
