/*
 * Provides a seek bar for 0 to 10 in half steps that draws its own ruler in place of a progress
 * track. onMeasure records the size and converts the dp bar and tick heights to pixels. onDraw
 * uses those values to paint a grey centred bar with 21 ticks, putting whole-number labels above
 * the even ticks and half-step labels below the odd ones, and then lets the seek bar draw its
 * thumb on top. Every progress change, whether from the user or from setProgress, goes to the
 * listener as progress / 2 + minValue, with no 0.3 floor.
 */
package org.cynefen.slideshow.edit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import org.nordavia.lib.util.DensityUtil;

public class TimeSeekBar2 extends AppCompatSeekBar implements SeekBar.OnSeekBarChangeListener {
    private Context context = null;

    /**
     * -1 until the first measure; onDraw reads these fields, not getWidth or getHeight.
     */
    private int measuredWidth = -1;
    private int measuredHeight = -1;

    private Paint paint = null;

    private int maxValue = 10;
    private int minValue = 0;

    int paddingLeft = 0;

    /**
     * Pixel defaults, replaced by 2 dp and 12 dp on the first measure that has a positive size.
     */
    int barHeight = 3;
    int tickHeight  =  12;


    private SeekBarProgressListener listener = null;

    public TimeSeekBar2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.RED);
        paint.setStrokeWidth(20);
        this.context = context;
        setProgressDrawable(new ColorDrawable(0));
        setMax((maxValue - minValue) * 2);
        setProgress(4);
        setOnSeekBarChangeListener(this);

    }

    /**
     * Uses the spec size only for EXACTLY; AT_MOST and UNSPECIFIED both give 100 px.
     */
    private int measureHeight(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        int result = 100;

        if (specMode == MeasureSpec.AT_MOST) {
        } else if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        }
        return result;
    }

    /**
     * Takes the spec size whatever the mode.
     */
    private int measureWidth(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        int result = specSize;

        if (specMode == MeasureSpec.AT_MOST) {
        } else if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        }
        return result;
    }

    public float getCurSelectTime() {

        // Progress 0 reads as 0.0 here, unlike the other time bars.
        float progressValue = (float) getProgress() / 2 + (float) minValue;
        return progressValue;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint layerPaint = new Paint();
        layerPaint.setColor(0xff7f7f7f);
        layerPaint.setAntiAlias(true);

        int barH = barHeight;
        // Centres the bar vertically: a height of 100 with a bar of 6 gives a top of 47.
        int barY = (measuredHeight - barH) / 2;
        int pl = getPaddingLeft();
        RectF barRectF = new RectF(pl, barY, measuredWidth - pl, barY + barH);

        canvas.drawRoundRect(barRectF, barH / 2, barH / 2, layerPaint);

        // With the range 0 to 10 there are 20 half steps, so the loop draws 21 ticks, counting
        // both ends.
        int ticks = (maxValue - minValue) * 2;

        // Example: a width of 1000 with 50 px of left padding gives (1000 - 100) / 20 = 45 px per
        // step, placing tick 3 at x = 185. The left padding is used for the right edge as well.
        float step = (measuredWidth - pl * 2) / (float) ticks;

        int tickH = tickHeight;
        for (int i = 0; i < ticks + 1; i++) {
            int localTickHeight = tickH;
            // Odd ticks mark half values and are drawn half as tall.
            if (i % 2 == 1) {
                localTickHeight = tickH / 2;
            }
            int tickTop  =  (measuredHeight - localTickHeight)  /  2;
            float tickX  =  pl  +  step  *  i;
            RectF rectF = new RectF(tickX - barH / 2, tickTop, tickX + barH / 2, tickTop + localTickHeight);
            layerPaint.setColor(0xff7f7f7f);
            canvas.drawRoundRect(rectF, barH / 2, barH / 2, layerPaint);

            int textSize = 12;
            int textSplit = 18;
            // Without a context the text falls back to the pixel sizes 12 and 18.
            if (context != null) {
                textSize = DensityUtil.dip2px(context, 4.0f);
                textSplit = DensityUtil.dip2px(context, 6.0f);
            }

            layerPaint.setColor(0xffffffff);
            // The text size is twice the 4 dp base.
            layerPaint.setTextSize(textSize * 2);

            // For i = 3 the half label is 15 / 10.0, giving "1.5". The whole label uses integer
            // division, so i = 4 gives "2".
            String halfLabel = String.format("%.1f", (minValue * 10 + i * 5) / 10.0f);
            String wholeLabel = String.format("%d", (minValue * 10 + i * 5) / 10);

            int halfLabelWidth = (int) layerPaint.measureText(halfLabel);
            // Whole labels sit above the even ticks and half labels below the odd ones, each
            // centred on its tick.
            if (i % 2 == 0) {
                int wholeLabelWidth = (int) layerPaint.measureText(wholeLabel);
                canvas.drawText(wholeLabel, tickX - wholeLabelWidth / 2, tickTop - 2 * textSplit, layerPaint);
            } else {
                canvas.drawText(halfLabel, tickX - halfLabelWidth / 2, (measuredHeight + tickHeight) / 2 + 2 * textSplit + textSize * 2, layerPaint);
            }


        }
        // Called last so the thumb is drawn above the ruler.
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int wMsgSize = measureWidth(widthMeasureSpec);
        int hMsgSize = measureHeight(heightMeasureSpec);

        // Only a changed, positive size updates the cached size and the dp values, but the spec
        // sizes become the measured dimensions either way.
        if ((measuredWidth != wMsgSize || measuredHeight != hMsgSize) && wMsgSize > 0 && hMsgSize > 0) {

            paddingLeft = getPaddingLeft();
            measuredWidth = wMsgSize;
            measuredHeight = hMsgSize;

            barHeight  = DensityUtil.dip2px(context, 2.0f);
            tickHeight  =  DensityUtil.dip2px(context, 12.0f);
        }
        setMeasuredDimension(wMsgSize, hMsgSize);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Has no tracking gate, so the setProgress call inside setCurSelTime also reaches the
        // listener.
        if (listener != null) {

            float value = (float) i / 2 + (float) minValue;
            listener.onTimeChanged(this, value);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    // 设定当前的时间
    public void setCurSelTime(float timeMs) {
        // Example: 2.5 gives (int)(25.1) = 25, and 25 / 5 = progress 5.
        int value = (int) (timeMs * 10 - ((float) (minValue * 10)) + 0.1);
        int curProgress = value / 5;
        setProgress(curProgress);
    }

    public void setOnTimeSeekBarChangeListener(SeekBarProgressListener listener) {
        this.listener = listener;
    }

    public interface SeekBarProgressListener {
        void onTimeChanged(TimeSeekBar2 timeSeekBar2, float time);
    }
}
