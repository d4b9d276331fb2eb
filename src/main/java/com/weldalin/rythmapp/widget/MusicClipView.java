/*
 * Draws a decorative waveform strip with two draggable handles and a bordered band between them,
 * and lets the user pick a sub-range of it. Callers set the range as fractions through setRange or
 * setRangeLimited, and updateRunnable turns those into pixel positions once the view has a width,
 * optionally capping the span. Touch events then move leftPos and rightPos directly. Each change
 * is reported through RangeListener as fractions of the track, which is the width left after
 * removing both handle widths, with released true only when the finger lifts.
 */
package com.weldalin.rythmapp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.weldalin.rythmapp.R;

import org.nordavia.lib.util.DensityUtil;

public class MusicClipView extends View {
    /**
     * Fractions of the view height, cycled across the strip to give the bars a repeating pattern.
     */
    private float[] waveHeights = {0.3f, 0.45f, 0.15f, 0.3f, 0.60f, 0.15f, 0.3f, 0.45f, 0.60f};
    private int waveColorStart;
    private int waveColorEnd;
    private int clipColor;
    private int waveSpacing;
    private int strokeWidth;
    private int cornerRadius;
    private float handleWidth;
    private int touchSlop;
    private Paint wavePaint = new Paint();
    private Paint clipPaint = new Paint();
    private Paint handlePaint = new Paint();
    /**
     * Pixel x of the left edge of each handle; -1 means unset, and onDraw replaces it with the
     * outermost position on first draw.
     */
    private float leftPos = -1f;
    private float rightPos = -1f;
    private float[] leftRadii;
    private float[] rightRadii;
    private Path path = new Path();
    private RectF rect = new RectF();
    private boolean draggingLeft = false;
    private boolean draggingRight = false;
    private RangeListener listener;
    /**
     * Fractions of the track, stored by setRangeLimited and read by updateRunnable.
     */
    float startRatio, endRatio;
    /**
     * Largest span as a fraction of the track; the initial 2 is beyond any reachable span, so no
     * cap applies until a positive limit is set.
     */
    float maxRatio = 2;
    float minSpan = Float.MAX_VALUE;

    public MusicClipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public MusicClipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Reads colours and sizes from resources and configures the three paints. setClickable keeps
     * the view receiving the move and up events of a gesture, because the inherited onTouchEvent
     * consumes events only for clickable views.
     */
    private void initView(Context context) {
        setClickable(true);

        waveColorStart = context.getResources().getColor(R.color.music_sec_wave_start);
        waveColorEnd = context.getResources().getColor(R.color.music_sec_wave_end);
        clipColor = context.getResources().getColor(R.color.music_sec_clip);
        waveSpacing = (int) context.getResources().getDimension(R.dimen.music_sec_wave_spacing);
        handleWidth = context.getResources().getDimension(R.dimen.clip_handle_width);
        cornerRadius = (int) context.getResources().getDimension(R.dimen.corner_rectangle_corner);
        strokeWidth = (int) context.getResources().getDimension(R.dimen.music_sec_clip_width);
        touchSlop = DensityUtil.dip2px(getContext(), 10.0f);
        // Eight radii as x/y pairs for top-left, top-right, bottom-right and bottom-left: the left
        // handle rounds only its outer corners, and the right handle the opposite ones.
        leftRadii = new float[]{cornerRadius, cornerRadius, 0, 0, 0, 0, cornerRadius, cornerRadius};
        rightRadii = new float[]{0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0};

        wavePaint.setStrokeWidth(strokeWidth);
        clipPaint.setStrokeWidth(strokeWidth);

        wavePaint.setDither(true);
        clipPaint.setDither(true);
        handlePaint.setDither(true);

        wavePaint.setAntiAlias(true);
        clipPaint.setAntiAlias(true);
        handlePaint.setAntiAlias(true);

        wavePaint.setStyle(Paint.Style.STROKE);
        clipPaint.setStyle(Paint.Style.STROKE);
        handlePaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Sets the range while keeping the current span limit, since -2 falls in the non-positive
     * case.
     */
    public void setRange(float start, float end) {
        setRangeLimited(start, end, -2);
    }

    public void setRangeLimited(float start, float end, float maxRatio) {
        startRatio = start;
        endRatio = end;
        // a non-positive ratio keeps the previous limit
        if (maxRatio > 0) {
            // Limits above 1 are clamped to the whole track.
            this.maxRatio = maxRatio > 1 ? 1 : maxRatio;
        }
        // Posting defers the pixel conversion until the view is laid out, and runs it on the UI
        // thread.
        post(updateRunnable);
    }

    /**
     * Converts the stored ratios to pixels, retrying every 50 ms until the view has a width.
     * Example: width 1000 and handleWidth 20 give a 960 px track, so ratios 0.25 and 0.75 give
     * leftPos 240 and rightPos 740. With maxRatio 0.3 minSpan is 288; the gap 740 - 260 = 480
     * exceeds it, so rightPos becomes 548 and the listener gets 0.25 and 0.55.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            if (getWidth() > 0) {
                leftPos = (getWidth() - handleWidth * 2) * startRatio;
                // rightPos is offset by one handle width so that endRatio 1 places the right
                // handle flush with the view's right edge.
                rightPos = (getWidth() - handleWidth * 2) * endRatio + handleWidth;

                // minSpan is set only here and imposes no cap until this has run; the drag code caps
                // the gap between the handles with it.
                minSpan = (getWidth() - handleWidth * 2) * maxRatio;
                // keep the selected span within the allowed length
                if (rightPos - (leftPos + handleWidth) >= minSpan)
                    rightPos = leftPos + minSpan + handleWidth;

                invalidate();

                float w = getWidth() - handleWidth * 2;
                if (listener != null)
                    listener.onRangeChanged(leftPos / w, (rightPos - handleWidth) / w, false);

            } else {
                postDelayed(this, 50);
            }
        }
    };

    /**
     * Draws the bars, then the band's top and bottom edges between the handles' inner edges, then
     * both handles; any exception is printed instead of propagating.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        try {
            wavePaint.setShader(new LinearGradient(0, 0, 0, getHeight(), waveColorStart, waveColorEnd, Shader.TileMode.CLAMP));

            int startY = 0, stopY = getHeight(), indexV = 0;
            // Draws one vertical bar every waveSpacing pixels, each centred vertically: a 0.3
            // fraction in a 100 px view spans y 35 to 65.
            for (int i = 0; i <= getWidth(); i += waveSpacing) {
                stopY = (int) (getHeight() * waveHeights[indexV]);
                startY = (getHeight() - stopY) / 2;
                canvas.drawLine(i, startY, i, stopY + startY, wavePaint);
                indexV++;
                if (indexV >= waveHeights.length)
                    indexV = 0;
            }


            if (leftPos == -1) {
                leftPos = 0;
            }
            if (rightPos == -1) {
                rightPos = getWidth() - handleWidth;
            }

            // Edges are drawn half a stroke in from the top and bottom so the full stroke width
            // stays inside the view.
            clipPaint.setShader(new LinearGradient(leftPos + handleWidth, strokeWidth / 2f, rightPos, strokeWidth / 2f, clipColor, clipColor, Shader.TileMode.CLAMP));
            canvas.drawLine(leftPos + handleWidth, strokeWidth / 2f, rightPos, strokeWidth / 2f, clipPaint);

            clipPaint.setShader(new LinearGradient(leftPos + handleWidth, getHeight() - strokeWidth / 2f, rightPos, getHeight() - strokeWidth / 2f, clipColor, clipColor, Shader.TileMode.CLAMP));
            canvas.drawLine(leftPos + handleWidth, getHeight() - strokeWidth / 2f, rightPos, getHeight() - strokeWidth / 2f, clipPaint);

            handlePaint.setShader(new LinearGradient(0, 0, 0, getHeight(), clipColor, clipColor, Shader.TileMode.CLAMP));

            path.reset();
            rect.set(leftPos, 0, leftPos + handleWidth, getHeight());
            path.addRoundRect(rect, leftRadii, Path.Direction.CW);
            canvas.drawPath(path, handlePaint);

            path.reset();
            rect.set(rightPos, 0, rightPos + handleWidth, getHeight());
            path.addRoundRect(rect, rightRadii, Path.Direction.CW);
            canvas.drawPath(path, handlePaint);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A down event chooses which handle to drag. Moves reposition that handle and push the other
     * one when the span cap is exceeded, and up reports the final range. The event is still passed
     * to the inherited handler.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                float x = event.getX();
                // Hit areas extend touchSlop beyond each handle; the right test runs second, so it
                // wins where both areas overlap.
                if (x >= leftPos - touchSlop && x <= leftPos + handleWidth + touchSlop) {
                    draggingLeft = true;
                    draggingRight = false;
                }
                if (x >= rightPos - touchSlop && x <= rightPos + handleWidth + touchSlop) {
                    draggingRight = true;
                    draggingLeft = false;
                }
                // when the handles touch, pick the one that has room to move
                boolean jumpClip = (int) (rightPos - leftPos) <= handleWidth + touchSlop;
                // Example on a 1000 px view: handles at 600 and 620 with handleWidth 20 are within
                // reach of each other. Because leftPos is in the right half, a touch that chose
                // the right handle is switched to the left one, which has room to move left.
                if (leftPos >= getWidth() / 2 && jumpClip && draggingRight) {
                    draggingLeft = true;
                    draggingRight = false;
                }
                if (leftPos < getWidth() / 2 && jumpClip && draggingLeft) {
                    draggingRight = true;
                    draggingLeft = false;
                }
            }
            break;
            case MotionEvent.ACTION_MOVE: {

                float x = event.getX();
                // The left handle stays between 0 and one handle width left of the right handle;
                // if the span then exceeds minSpan, the right handle is pulled in behind it.
                if (draggingLeft) {
                    if (x <= 0)
                        x = 0;
                    if (x + handleWidth >= rightPos)
                        x = rightPos - handleWidth;
                    leftPos = x;
                    if (rightPos - (leftPos + handleWidth) >= minSpan)
                        rightPos = leftPos + minSpan + handleWidth;
                    invalidate();
                }
                // Mirror of the left case: the handle is clamped to the view's right edge and to
                // one handle width right of the left handle. The left handle moves along when the
                // span exceeds minSpan.
                if (draggingRight) {
                    if (x >= getWidth() - handleWidth)
                        x = getWidth() - handleWidth;
                    if (x - handleWidth <= leftPos)
                        x = leftPos + handleWidth;
                    rightPos = x;
                    if (rightPos - (leftPos + handleWidth) >= minSpan)
                        leftPos = rightPos - minSpan - handleWidth;
                    invalidate();
                }
                if (draggingLeft || draggingRight) {
                    float w = getWidth() - handleWidth * 2;
                    if (listener != null)
                        listener.onRangeChanged(leftPos / w, (rightPos - handleWidth) / w, false);

                }
            }
            break;
            // Only a release that ends a handle drag reports released true; ACTION_CANCEL just
            // clears the flags without reporting.
            case MotionEvent.ACTION_UP: {
                if (draggingLeft || draggingRight) {
                    float w = getWidth() - handleWidth * 2;
                    if (listener != null)
                        listener.onRangeChanged(leftPos / w, (rightPos - handleWidth) / w, true);
                }
                draggingLeft = false;
                draggingRight = false;
            }
            break;
            case MotionEvent.ACTION_CANCEL: {
                draggingLeft = false;
                draggingRight = false;
            }
            break;
        }
        return super.onTouchEvent(event);
    }

    public void setListener(RangeListener listener) {
        this.listener = listener;
    }

    /**
     * Receives start and end as fractions of the track; released is true only for the report made
     * on ACTION_UP.
     */
    public interface RangeListener {
        void onRangeChanged(float start, float end, boolean released);
    }
}
