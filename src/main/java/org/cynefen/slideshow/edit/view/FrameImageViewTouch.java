package org.cynefen.slideshow.edit.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/**
 * The zoomable preview of the pan-and-zoom editor: reports each finished touch, and each step of
 * the fling that may follow it, to its OnChangedListener, and tells the image's translation from
 * its fitted place (the support matrix). A matrix handed to setImageMatrix from outside is taken
 * as such a translation, which the next zoomTo keeps while it zooms.
 */
public class FrameImageViewTouch extends ImageViewTouch {
    public interface OnChangedListener {
        void onChanged();
    }

    private OnChangedListener changedListener;
    private boolean translationHanded;
    private float handedX;
    private float handedY;
    private ValueAnimator handedZoom;
    private boolean flinging;

    public FrameImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnChangedListener(OnChangedListener listener) {
        changedListener = listener;
    }

    public float getTransX() {
        return getValue(mSuppMatrix, Matrix.MTRANS_X);
    }

    public float getTransY() {
        return getValue(mSuppMatrix, Matrix.MTRANS_Y);
    }

    @Override
    public void setImageMatrix(Matrix matrix) {
        // The library hands its own display matrix; any other is a translation from outside
        if (matrix == null || matrix == mDisplayMatrix) {
            super.setImageMatrix(matrix);
            return;
        }
        handedX = getValue(matrix, Matrix.MTRANS_X);
        handedY = getValue(matrix, Matrix.MTRANS_Y);
        translationHanded = true;
        applyHanded(getScale());
    }

    @Override
    public void zoomTo(float scale, long durationMs) {
        if (!translationHanded) {
            super.zoomTo(scale, durationMs);
            return;
        }
        translationHanded = false;
        stopAllAnimations();
        handedZoom = ValueAnimator.ofFloat(getScale(), scale);
        handedZoom.setDuration(durationMs);
        handedZoom.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                applyHanded((Float) animation.getAnimatedValue());
            }
        });
        handedZoom.start();
    }

    private void applyHanded(float scale) {
        mSuppMatrix.setScale(scale, scale);
        mSuppMatrix.postTranslate(handedX, handedY);
        super.setImageMatrix(getImageViewMatrix());
    }

    @Override
    protected void stopAllAnimations() {
        // A fling cut short is not reported: its end may center an image that is being replaced
        flinging = false;
        super.stopAllAnimations();
        if (handedZoom != null) {
            handedZoom.cancel();
            handedZoom = null;
        }
    }

    @Override
    protected void scrollBy(float x, float y, long durationMs) {
        super.scrollBy(x, y, durationMs);
        flinging = true;
    }

    @Override
    protected void panBy(double dx, double dy) {
        super.panBy(dx, dy);
        // The fling scrolls on after the lift; reporting each step keeps where it stops
        if (flinging) {
            notifyChanged();
        }
    }

    @Override
    public boolean onUp(MotionEvent e) {
        boolean result = super.onUp(e);
        notifyChanged();
        return result;
    }

    private void notifyChanged() {
        if (changedListener != null) {
            changedListener.onChanged();
        }
    }
}
