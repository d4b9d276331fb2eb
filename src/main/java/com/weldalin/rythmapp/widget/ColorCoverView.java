/*
 * Paints a stack of translucent colored bands in the order they were added, each spanning the full
 * view height between a start and end fraction of the width. Covers live in a list that supports
 * add, undo and clear. onDraw reads a cached width and height, which are set after the first
 * layout pass and again on each size change.
 */
package com.weldalin.rythmapp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ColorCoverView extends View {
    private Paint paint;
    private int viewWidth;
    private int viewHeight;

    private Rect rect;

    /**
     * Live list returned by getCovers; later entries are painted over earlier ones.
     */
    private List<CoverRegion> covers = new ArrayList<>();
    private List<CoverRegion> undoneCovers = new ArrayList<>();

    public ColorCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ColorCoverView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        post(new Runnable() {
            @Override
            public void run() {
                viewWidth = getMeasuredWidth();
                viewHeight = getMeasuredHeight();
            }
        });
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setDither(true);
        paint.setAntiAlias(true);
        rect = new Rect();
    }

    /**
     * Does not invalidate, so the new band appears only on the next redraw; it also clears the
     * undone list.
     */
    public void addCover(CoverRegion region) {
        undoneCovers.clear();
        covers.add(region);
    }

    public void clearCovers() {
        if (covers != null) {
            covers.clear();
        }
        undoneCovers.clear();
        invalidate();
    }

    /**
     * Moves the newest cover onto the undone list; with an empty list it only redraws.
     */
    public void undoLastCover() {
        if (covers != null) {
            int size = covers.size();
            if (size > 0) {
                CoverRegion region = covers.remove(size - 1);
                undoneCovers.add(region);
            }
        }
        invalidate();
    }

    public List<CoverRegion> getCovers() {
        return covers;
    }

    public CoverRegion getLastCover() {
        if (covers == null || covers.size() == 0)
            return null;
        return covers.get(covers.size() - 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (CoverRegion region : covers) {
            if (region != null) {
                paint.setColor(region.color);
                // Alpha 170 of 255 replaces whatever alpha the region's color carried.
                paint.setAlpha(170);
                // Out-of-range fractions are clamped in the region object itself, and an inverted
                // band (start past end) is skipped.
                if (region.startFraction < 0)
                    region.startFraction = 0;
                if (region.endFraction > 1)
                    region.endFraction = 1;
                if (region.startFraction > region.endFraction)
                    continue;
                // For width 1000, fractions 0.25 to 0.5 give left 250 and right 500; an end of
                // exactly 1 maps straight to viewWidth.
                rect.left = (int) (region.startFraction * viewWidth);
                if (region.endFraction == 1) {
                    rect.right = viewWidth;
                } else {
                    rect.right = (int) (region.endFraction * viewWidth);
                }
                rect.top = 0;
                rect.bottom = viewHeight;
                canvas.drawRect(rect, paint);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        invalidate();
    }

    public static class CoverRegion {
        int color;
        public float startFraction;
        public float endFraction;

        public CoverRegion(int color) {
            this.color = color;
        }
    }
}
