package org.photoart.lib.filter.gpu.display;

/**
 * How an image is fitted into the output.
 */
public class ImageDisplay {

    public enum ScaleType {
        /** Fills the output; the overflow is cut off. */
        CENTER_CROP,
        /** Fits inside the output; the rest stays background. */
        CENTER_INSIDE
    }
}
