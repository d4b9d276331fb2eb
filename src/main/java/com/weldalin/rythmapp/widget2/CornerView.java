/*
 * A view that paints fillColor only in the four corner areas outside a rounded rectangle of
 * cornerRadius, leaving the rounded interior transparent, so it can be laid over content to round
 * it. Both values are read from XML once in the constructor. onDraw rebuilds an offscreen mask
 * bitmap on each draw.
 */
package com.weldalin.rythmapp.widget2;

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
import android.view.View;

import com.weldalin.rythmapp.R;

public class CornerView extends View {
    /**
     * paint
     */
    private Paint paint = new Paint();;

    /**
     * round rect radius
     */
    private int cornerRadius;
    /**
     * fill color
     */
    private int fillColor;

    public CornerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.initAttributes(context, attrs);
    }

    private void initAttributes(final Context context, final AttributeSet attrs) {
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CornerView);
        // Attributes are read by index into the CornerView styleable array, so index 0 must be the
        // color and index 1 the radius. Missing values fall back to transparent and 0.
        fillColor = typedArray.getColor(0, Color.TRANSPARENT);
        cornerRadius = (int) typedArray.getDimension(1, 0);
        typedArray.recycle();

        paint.setColor(fillColor);
        paint.setDither(true);
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // A zero width or height makes createBitmap throw. The catch swallows this, so nothing is
        // drawn until the view has a size.
        try {
            final Bitmap bitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas2 = new Canvas(bitmap);
            canvas2.drawRect(new Rect(0, 0, getWidth(), getHeight()), paint);

            // Under DST_IN the result is the destination scaled by the source alpha. A transparent
            // source has alpha 0, so the rounded area is cleared and only the corners stay filled.
            // For example, in a 100 by 100 view with radius 20, the fill remains only outside the
            // four quarter circles.
            paint.setColor(Color.TRANSPARENT);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas2.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), cornerRadius, cornerRadius, paint);
            canvas2.setBitmap(null);

            // The paint is reused on the next draw, so the fill color and normal mode must be
            // restored here, or the next fill would leave the bitmap empty.
            paint.setColor(fillColor);
            paint.setXfermode(null);

            if (bitmap != null && !bitmap.isRecycled()) {
                canvas.drawBitmap(bitmap, 0, 0, null);
                bitmap.recycle();
            }
        } catch (final Exception e) {
            // nop
        }
    }
}
