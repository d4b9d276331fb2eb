package com.weldalin.rythmapp.widget2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.nordavia.lib.util.DensityUtil;

/**
 * Two thumbs on a track choosing a range; start and end are fractions 0..1 of the track, the
 * track being the width less one thumb (each thumb is drawn right of its position).
 */
public class RangeSeekBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbWidth;
    private float start = 0f;
    private float end = 1f;
    /** 0: no thumb held, 1: start thumb, 2: end thumb. */
    private int dragging;
    private OnRangeStateChangeListener listener;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbWidth = DensityUtil.dip2px(context, 12);
    }

    public void setRange(float start, float end) {
        this.start = Math.max(0f, Math.min(start, 1f));
        this.end = Math.max(this.start, Math.min(end, 1f));
        invalidate();
    }

    public void setRangeStateChangeListener(OnRangeStateChangeListener listener) {
        this.listener = listener;
    }

    private float trackWidth() {
        return Math.max(1f, getWidth() - thumbWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float track = trackWidth();
        paint.setColor(0x55FFFFFF);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(0x883F51B5);
        canvas.drawRect(start * track, 0, end * track + thumbWidth, getHeight(), paint);
        paint.setColor(Color.WHITE);
        canvas.drawRect(start * track, 0, start * track + thumbWidth, getHeight(), paint);
        canvas.drawRect(end * track, 0, end * track + thumbWidth, getHeight(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float fraction = Math.max(0f, Math.min((event.getX() - thumbWidth / 2) / trackWidth(), 1f));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Left of the range the start thumb is taken, right of it the end thumb, inside
                // it the nearer one.
                dragging = fraction < start || (fraction <= end && fraction - start < end - fraction) ? 1 : 2;
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onStartTracking(start, end);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging == 1) {
                    start = Math.min(fraction, end);
                } else if (dragging == 2) {
                    end = Math.max(fraction, start);
                }
                invalidate();
                if (listener != null) {
                    listener.onRangeChanged(start, end);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = 0;
                if (listener != null) {
                    listener.onStopTracking(start, end);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    public interface OnRangeStateChangeListener {
        void onRangeChanged(float start, float end);

        void onStartTracking(float start, float end);

        void onStopTracking(float start, float end);
    }
}
