/*
 * Pairs a TimeSeekBar with an on/off switch and reports both to a TimeEditChangedListener.
 * Dragging the bar reports the current switch state together with the new time. Turning the switch
 * on reports true with the bar's current time, while turning it off only clears the stored flag.
 */
package org.cynefen.slideshow.edit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;

import org.videoplus.musicvideo.slideshowtemp.R;

public class TimeEditView extends FrameLayout implements TimeSeekBar.TimeSeekBarListener {
    private TimeSeekBar timeSeekBar = null;

    /**
     * The last switch state, sent along with every time change from the bar.
     */
    private boolean checked = false;

    TimeEditChangedListener changedListener;

    public TimeEditView(Context context) {
        super(context);

        init(context);
    }

    public TimeEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TimeEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_time_edit, this, true);
        timeSeekBar = (TimeSeekBar) findViewById(R.id.timeSeekBar);
        timeSeekBar.setOnTimeSeekBarChangeListener(this);
        ((Switch)findViewById(R.id.switch_btn)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                // Only the switch turning on notifies the listener; turning it off goes unreported
                // until the next change on the bar.
                if (isChecked) {
                    checked = true;
                    if (timeSeekBar != null) {
                        float curTime = timeSeekBar.getCurSelectTime();
                        if (changedListener != null) {
                            changedListener.onTimeEditChanged(true, curTime);
                        }
                    }
                } else {
                    checked = false;
                }
            }
        });
    }

    @Override
    public void onTimeChanged(TimeSeekBar timeSeekBar, float curTime) {
        if (changedListener != null) {
            changedListener.onTimeEditChanged(checked, curTime);
        }
    }

    /**
     * The bar rounds ms down to half-second steps, so 2400 becomes 2.0, and any value below 300
     * selects the lowest step, which reads back as 0.3.
     */
    public void setCurTimeMs(int ms) {
        if (timeSeekBar != null) {
            timeSeekBar.setCurSelectTime(ms);
        }
    }

    public void setTimeEditViewChangedListener(TimeEditChangedListener listener) {
        changedListener = listener;
    }

    public interface TimeEditChangedListener {

        /**
         *
         * @param isOpen 是否选中
         * @param time 时间
         */
        public void onTimeEditChanged(boolean isOpen, float time);
    }
}
