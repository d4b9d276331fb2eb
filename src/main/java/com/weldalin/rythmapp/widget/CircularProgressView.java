/*
 * Draws a ring progress indicator: a gray full circle, an arc over it sweeping clockwise from
 * twelve o'clock in proportion to progress, and a white whole-percentage label centred inside,
 * optionally with a title below it. The fraction is held as a negative angle in progressAngle,
 * which setProgress writes and both onDraw and getProgress read back. Every setter invalidates, so
 * the next draw picks up the change.
 */
package com.weldalin.rythmapp.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.Keep;

import com.weldalin.rythmapp.R;

public class CircularProgressView extends View {

    protected final Paint paint;
    protected int ringColor;
    protected int ringWidth;

    protected final RectF arcBounds;
    protected float progressAngle;
    protected String progressTitle;
    private Rect textBounds;
    private LinearGradient gradient;

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Indexes 0, 1 and 2 read the title, the ring color (0 when absent) and the ring width in
        // pixels (20 when absent).
        TypedArray styledAttrs = this.getContext().obtainStyledAttributes(attrs, R.styleable.CircularProgressView);

        ringColor = styledAttrs.getColor(1, 0);
        ringWidth = (int) styledAttrs.getDimension(2, 20);
        progressTitle = styledAttrs.getString(0);
        styledAttrs.recycle();

        progressAngle = 0;

        paint = new Paint();
        paint.setAntiAlias(true);

        arcBounds = new RectF();
        textBounds = new Rect();
    }

    private float dipToPx(int dip) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getContext().getResources().getDisplayMetrics());
    }

    private float spToPx(int sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getContext().getResources().getDisplayMetrics());
    }

    public float getProgress() {
        return this.progressAngle / -360;
    }

    public int getRingColor() {
        return this.ringColor;
    }

    public int getRingWidth() {
        return this.ringWidth;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Radius and centre use integer division before becoming floats. With a 200x200 canvas and
        // ring width 20, radius is 90, the square starts at 10 and arcBounds spans 20 to 180, so
        // the stroke's outer edge sits 10 px inside the view.
        float radius = Math.min(canvas.getHeight(), canvas.getWidth()) / 2 - ringWidth / 2;
        float cx = canvas.getWidth() / 2.0F;
        float cy = canvas.getHeight() / 2.0F;
        // From here cx and cy hold the top-left corner of the centred square, not its centre.
        cx = cx - radius;
        cy = cy - radius;
        float squareSize = 2 * radius;
        float padding = ringWidth / 2;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ringWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);

        arcBounds.set(cx + padding, cy + padding, cx + squareSize - padding, cy + squareSize - padding);
        paint.setColor(Color.GRAY);
        canvas.drawArc(arcBounds, 0, 360, false, paint);

        if (ringColor != 0) {
            paint.setColor(ringColor);
            // A start angle of -90 degrees is the top; negating the stored angle gives a positive,
            // clockwise sweep.
            canvas.drawArc(arcBounds, -90, -progressAngle, false, paint);
        } else {
            // A ring color of 0 selects a vertical light-to-dark green gradient; it is built on
            // the first such draw and reused, so its span follows the size at that time.
            if (gradient == null)
                gradient = new LinearGradient(0,
                        cy,
                        0,
                        cy + squareSize,
                        new int[]{
                                Color.parseColor("#B4ED50"),
                                Color.parseColor("#429321"),
                        },
                        null,
                        Shader.TileMode.CLAMP);
            paint.setShader(gradient);
            canvas.drawArc(arcBounds, -90, -progressAngle, false, paint);
        }

        // Progress 0.25 is stored as -90, and 90 / 3.6 gives 25, truncated to a whole percent.
        int curProgressPerc = (int) (-progressAngle / 3.6);
        String progressTest = curProgressPerc + "%";
        // The shader is cleared so the text is drawn in plain white, not in the gradient.
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextSize(spToPx(8));
        paint.getTextBounds(progressTest, 0, progressTest.length(), textBounds);
        int productNameWidth = textBounds.width();
        int productNameHeight = textBounds.height();

        // With a title, the percentage moves 20dp above centre and the title sits 20dp below;
        // otherwise the percentage is centred alone.
        if (progressTitle != null && !progressTitle.isEmpty()) {
            canvas.drawText(progressTest, (canvas.getWidth() - productNameWidth) / 2, (canvas.getHeight() + productNameHeight) / 2 - dipToPx(20), paint);

            paint.setTextSize(spToPx(8));
            paint.getTextBounds(progressTitle, 0, progressTitle.length(), textBounds);
            int actionLinkWidth = textBounds.width();
            int actionLinkHeight = textBounds.height();
            canvas.drawText(progressTitle, (canvas.getWidth() - actionLinkWidth) / 2, (canvas.getHeight() + actionLinkHeight) / 2 + dipToPx(20), paint);
        } else
            canvas.drawText(progressTest, (canvas.getWidth() - productNameWidth) / 2, (canvas.getHeight() + productNameHeight) / 2, paint);
    }

    @Keep
    public void setProgress(float pProgress) {
        progressAngle = -360 * pProgress;
        this.invalidate();
    }

    public void setProgressTitle(String title) {
        progressTitle = title;
        this.invalidate();
    }

    public void setRingColor(int color) {
        this.ringColor = color;
        this.invalidate();
    }

    public void setRingWidth(int width) {
        this.ringWidth = width;
        this.invalidate();
    }
}
