/*
 * Draws the image normally, then paints the configured color only into the corner areas outside a
 * rounded rectangle, so the corners look rounded against a matching background. Attribute index 0
 * gives the corner radius and index 1 the color, which is transparent by default.
 */
package com.weldalin.rythmapp.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.weldalin.rythmapp.R;

public class CornerImageView extends AppCompatImageView {

    private Paint paint;
    private int radius;
    private int color;

    public CornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CornerImageView);
        color = attributes.getColor(1, Color.TRANSPARENT);
        radius = (int) attributes.getDimension(0, 0);
        attributes.recycle();
        paint.setColor(color);
        paint.setDither(true);
        paint.setAntiAlias(true);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            // A fresh offscreen bitmap is made on each draw; with zero width or height
            // createBitmap throws and the empty catch skips the overlay.
            Bitmap output = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas outCanvas = new Canvas(output);
            outCanvas.drawRect(new Rect(0, 0, getWidth(), getHeight()), paint); // base area
            paint.setColor(Color.TRANSPARENT);
            // DST_IN keeps the color only where the source is opaque, so the transparent rounded
            // rectangle erases it inside and leaves only the corners.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            RectF rectF = new RectF(0, 0, getWidth(), getHeight());
            outCanvas.drawRoundRect(rectF, radius, radius, paint);
            outCanvas.setBitmap(null);

            // The shared paint is restored for the next draw.
            paint.setColor(color);
            paint.setXfermode(null);
            if (output != null && !output.isRecycled()) {
                canvas.drawBitmap(output, 0, 0, null);
                output.recycle();
            }
        } catch (Exception e) {
        }
    }

}
