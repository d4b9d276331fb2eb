/*
 * A seek bar drawn and touched vertically by swapping width and height throughout the inherited
 * layout code. onMeasure and onSizeChanged hand the superclass swapped sizes, so the track is laid
 * out along the view's height. onDraw then rotates the canvas to match. Touches set the progress
 * directly from their y position and report it to an optional ProgressListener.
 */
package com.weldalin.rythmapp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

public class SimpleVerticalSeekBar extends AppCompatSeekBar {

    private ProgressListener listener;

    public SimpleVerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleVerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas c) {
        // Rotating by -90 degrees and then shifting by the height draws the horizontal bar from
        // bottom to top within the view's bounds, so progress 0 sits at the bottom.
        c.rotate(-90);
        c.translate(-getHeight(), 0);

        super.onDraw(c);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures with the specs swapped, then swaps the result back, so the superclass's width
        // becomes this view's height.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The superclass always sees height as width, which keeps its track geometry in line with
        // the rotated drawing.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar returns false and so does not take the touch stream.
        if(!isEnabled()) {
            return false;
        }
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Maps the top to getMax() and the bottom to 0. With max 100, height 200 and y 50,
                // progress is 75. The listener gets the value as clamped by the bar, also for
                // touches outside the view.
                int progress = getMax() - (int)(getMax() * event.getY() / getHeight() );
                setProgress(progress);
                // Feeding the current size back through the swapped onSizeChanged makes the
                // superclass lay out the thumb again at the new progress.
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                if (listener != null) listener.onProgressUpdated(getProgress(), getMax());
                break;
        }
        // All actions are consumed while the bar is enabled, including those it does not act on.
        return true;
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    public interface ProgressListener {
        void onProgressUpdated(int progress, int max);
    }
}
