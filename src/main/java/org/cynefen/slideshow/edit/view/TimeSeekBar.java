/*
 * Builds a 0 to 10 time picker from a SeekBar laid over a TimeSeekBarBg, stepping in halves.
 * Progress p stands for p / 2 + minValue, so the maximum progress of 20 is 10 and the starting
 * progress of 4 is 2.0. The SeekBar's own progress track is made transparent. Changes reach the
 * listener only while the user is dragging, so setProgress calls made in code are not reported.
 * Both getCurSelectTime and the callback read progress 0 as 0.3.
 */
package org.cynefen.slideshow.edit.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import org.videoplus.musicvideo.slideshowtemp.R;

public class TimeSeekBar extends FrameLayout implements SeekBar.OnSeekBarChangeListener {

    private SeekBar seekBar = null;
    private Context context = null;

    /**
     * The selectable range; the SeekBar gets (max - min) * 2 half steps, which is 20 here.
     */
    private int maxValue = 10;
    private int minValue = 0;
    TimeSeekBarBg timeSeekBarBg;

    int tickStart = 0;
    int tickStep = 3;
    int tickCount = 12;
    boolean tracking = false;

    private TimeSeekBarListener listener = null;

    public TimeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TimeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_time_seek_bar, this, true);

        this.context = context;

        seekBar = (SeekBar) findViewById(R.id.seekBar);
        timeSeekBarBg = (TimeSeekBarBg)findViewById(R.id.timeSeekBarBg);
        timeSeekBarBg.setRange(maxValue, minValue);
        timeSeekBarBg.setPadding(seekBar.getPaddingLeft());
        // A transparent drawable hides the built-in progress track.
        seekBar.setProgressDrawable(new ColorDrawable(0));
        seekBar.setMax((maxValue - minValue) * 2);
        seekBar.setProgress(4);
        seekBar.setOnSeekBarChangeListener(this);
    }

    public float getCurSelectTime() {

        float progressValue = (float) seekBar.getProgress() / 2 + (float) minValue;
        // Keeps the lowest step off zero: progress 0 gives 0.3 instead of 0.0.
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

        // tracking is true only between onStartTrackingTouch and onStopTrackingTouch.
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
        // Takes a value in the units that getCurSelectTime returns. For example, 1.5 gives
        // (int)(15 + 0.1) = 15, and 15 / 5 = progress 3. The added 0.1 keeps a float such as
        // 14.999 from losing a step when truncated.
        int value = (int) (timeMs * 10 - ((float) (minValue * 10)) + 0.1);
        int curProgress = value / 5;
        seekBar.setProgress(curProgress);
    }

    public void setCurSelectTime(int timeMs) {

        // Values under 300 map to progress 0, read back as 0.3. Otherwise integer division rounds
        // down to a half second: 2500 becomes 25 and progress 5 (2.5), while 2400 becomes 24 and
        // progress 4 (2.0).
        if (timeMs < 300) {
            seekBar.setProgress(0);
        } else {
            int value = (int) (timeMs / 100 - minValue * 10 + 0.1);
            int curProgress = value / 5;
            seekBar.setProgress(curProgress);
        }
    }

    public void setOnTimeSeekBarChangeListener(TimeSeekBarListener listener) {
        this.listener = listener;
    }

    public interface TimeSeekBarListener {
        void onTimeChanged(TimeSeekBar timeSeekBar, float time);
    }
}
