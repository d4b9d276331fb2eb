/*
 * Provides the same half-step 0 to 10 picker as TimeSeekBar, inflated from a container layout that
 * adds an OK button. Progress p reads as p / 2 + minValue, with progress 0 read as 0.3. Drag
 * changes reach onTimeChanged only while the user is touching the bar. The OK button sends the
 * current value to onOk, so the listener gets the final pick separately from the live updates
 * during a drag.
 */
package org.cynefen.slideshow.edit.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import org.videoplus.musicvideo.slideshowtemp.R;

public class TimeSeekBar3 extends FrameLayout implements SeekBar.OnSeekBarChangeListener {

    private SeekBar seekBar = null;
    private Context context = null;

    private int maxValue = 10;
    private int minValue = 0;
    TimeSeekBarBg timeSeekBarBg;

    int tickStart = 0;
    int tickStep = 3;
    int tickCount = 12;
    boolean tracking = false;

    private TimeSeekBar3Listener listener = null;

    public TimeSeekBar3(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TimeSeekBar3(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_time_seek_bar_container, this, true);

        this.context = context;

        seekBar = (SeekBar) findViewById(R.id.seekBar);
        timeSeekBarBg = (TimeSeekBarBg)findViewById(R.id.timeSeekBarBg);
        timeSeekBarBg.setRange(maxValue, minValue);
        timeSeekBarBg.setPadding(seekBar.getPaddingLeft());
        // A transparent drawable hides the built-in progress track.
        seekBar.setProgressDrawable(new ColorDrawable(0));
        seekBar.setMax((maxValue - minValue) * 2);
        // Starts at progress 4, which reads as 2.0.
        seekBar.setProgress(4);
        seekBar.setOnSeekBarChangeListener(this);

        findViewById(R.id.effect_ok).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onOk(getCurSelectTime());
                }
            }
        });
        // The empty listener still makes the root clickable, so taps on it are consumed here and
        // do not reach views behind it.
        findViewById(R.id.time_root).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    public float getCurSelectTime() {

        float progressValue = (float) seekBar.getProgress() / 2 + (float) minValue;
        // Progress 0 is read as 0.3 so the value is never zero.
        if (progressValue == 0.0f) {
            progressValue = 0.3f;
        }

        return progressValue;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

        // setProgress calls made in code arrive with tracking false and are dropped.
        if (!tracking) {
            return;
        }

        if (listener != null) {

            float value = (float) i / 2 + (float) minValue;
            if (value == 0.0f) {
                value = 0.3f;
            }
            listener.onTimeChanged(this, value);
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        tracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        tracking = false;
    }

    // 设定当前的时间
    public void setCurSelTime(float timeMs) {
        // Example: 0.5 gives (int)(5.1) = 5, and 5 / 5 = progress 1.
        int value = (int) (timeMs * 10 - ((float) (minValue * 10)) + 0.1);
        int curProgress = value / 5;
        seekBar.setProgress(curProgress);
    }

    public void setCurSelectTime(int timeMs) {

        // Values below 300 go to progress 0. Otherwise the value rounds down to a half second:
        // 3700 becomes 37 and progress 7 (3.5).
        if (timeMs < 300) {
            seekBar.setProgress(0);
        } else {
            int value = (int) (timeMs / 100 - minValue * 10 + 0.1);
            int curProgress = value / 5;
            seekBar.setProgress(curProgress);
        }
    }

    public void setOnTimeSeekBarChangeListener(TimeSeekBar3Listener listener) {
        this.listener = listener;
    }

    /**
     * onTimeChanged fires only during drags, and onOk fires only from the OK button.
     */
    public interface TimeSeekBar3Listener {
        void onTimeChanged(TimeSeekBar3 timeSeekBar, float time);

        void onOk(float time);
    }
}
