package org.cynefen.slideshow.edit.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/**
 * The zoomable preview of the pan-and-zoom editor: reports each finished scroll or zoom to its
 * OnChangedListener, and tells the image's current translation.
 */
public class FrameImageViewTouch extends ImageViewTouch {
    public interface OnChangedListener {
        void onChanged();
    }

    private OnChangedListener changedListener;

    public FrameImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnChangedListener(OnChangedListener listener) {
        changedListener = listener;
    }

    public float getTransX() {
        return getTranslation(Matrix.MTRANS_X);
    }

    public float getTransY() {
        return getTranslation(Matrix.MTRANS_Y);
    }

    private float getTranslation(int index) {
        float[] values = new float[9];
        getImageViewMatrix().getValues(values);
        return values[index];
    }

    @Override
    public boolean onUp(MotionEvent e) {
        boolean result = super.onUp(e);
        notifyChanged();
        return result;
    }

    @Override
    protected void onZoomAnimationCompleted(float scale) {
        super.onZoomAnimationCompleted(scale);
        notifyChanged();
    }

    private void notifyChanged() {
        if (changedListener != null) {
            changedListener.onChanged();
        }
    }
}
