package org.photoart.lib.filter.gpu;

import android.content.Context;
import android.graphics.PointF;

import org.nordavia.lib.bitmap.BitmapLoader;
import org.photoart.lib.filter.gpu.base.TwoInputFilter;
import org.photoart.lib.filter.gpu.core.MatrixUtils;
import org.photoart.lib.filter.gpu.vignette.VignetteMapFilter;

/**
 * Creates filters by class, with their asset textures.
 */
public class GPUFilterFactory {

    /** A new instance through the no-argument constructor. */
    public static MatrixUtils createFilter(Context context, Class<? extends MatrixUtils> filterClass) {
        try {
            return filterClass.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(filterClass.getName(), e);
        }
    }

    /** A two-input filter whose second input is the asset image at assetPath. */
    public static MatrixUtils createTextureFilter(Context context, String assetPath, Class<? extends TwoInputFilter> filterClass) {
        TwoInputFilter filter = (TwoInputFilter) createFilter(context, filterClass);
        filter.setBitmap(BitmapLoader.loadFromAssets(context.getResources(), assetPath));
        return filter;
    }

    /** A texture filter applied by a vignette around center, from start to end (texture units). */
    public static MatrixUtils createVignetteTextureFilter(Context context, String assetPath, PointF center, float start, float end,
                                                          Class<? extends VignetteMapFilter> filterClass) {
        VignetteMapFilter filter = (VignetteMapFilter) createTextureFilter(context, assetPath, filterClass);
        filter.setVignette(center, start, end);
        return filter;
    }
}
