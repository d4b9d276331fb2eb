package org.nordavia.lib.stickerbase.core;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/** A sticker on the canvas: its bitmap, where it is drawn and whether it is shown. */
public class StickerItem {
    public int id;
    private final Bitmap bitmap;
    public final Matrix matrix = new Matrix();
    public boolean visible = true;

    public StickerItem(int id, Bitmap bitmap) {
        this.id = id;
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
