package org.nordavia.lib.resource;

import android.graphics.Bitmap;

/** Receives a bitmap that was loaded in the background, on the main thread. */
public interface OnBitmapLoadedListener {
    void onBitmapLoaded(Bitmap bitmap);
}
