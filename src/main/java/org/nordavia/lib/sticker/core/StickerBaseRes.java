package org.nordavia.lib.sticker.core;

import android.graphics.Matrix;

/** A sticker image placed on the preview; matrix maps its own pixels to the view's. */
public class StickerBaseRes {
    public int id;
    public Matrix matrix = new Matrix();
    protected int width;
    protected int height;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
