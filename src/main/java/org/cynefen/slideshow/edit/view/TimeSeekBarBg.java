package org.cynefen.slideshow.edit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import org.nordavia.lib.util.DensityUtil;

/**
 * Scale drawn behind a TimeSeekBar: one tick per unit from minValue to maxValue, labelled, and
 * inset by the seek bar's padding so that each tick sits under the thumb position of its value.
 */
public class TimeSeekBarBg extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int maxValue = 10;
    private int minValue = 0;
    private int padding = 0;

    public TimeSeekBarBg(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xff7f7f7f);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(DensityUtil.dip2px(context, 10.0f));
        paint.setStrokeWidth(DensityUtil.dip2px(context, 1.0f));
    }

    public void setRange(int maxValue, int minValue) {
        this.maxValue = maxValue;
        this.minValue = minValue;
        invalidate();
    }

    public void setPadding(int padding) {
        this.padding = padding;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = maxValue - minValue;
        if (count <= 0) {
            return;
        }
        float step = (getWidth() - padding * 2f) / count;
        float tickTop = getHeight() / 2f;
        for (int i = 0; i <= count; i++) {
            float x = padding + step * i;
            canvas.drawLine(x, tickTop, x, getHeight(), paint);
            canvas.drawText(String.valueOf(minValue + i), x, tickTop - paint.descent(), paint);
        }
    }
}
