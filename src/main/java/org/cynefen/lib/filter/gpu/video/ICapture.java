package org.cynefen.lib.filter.gpu.video;

import android.graphics.Bitmap;

/** Receives the preview frame that {@code VideoImageShowView.capture()} grabs before an export. */
public interface ICapture {
    void onCaptured(Bitmap bitmap);

    void onCaptureFailed();
}
