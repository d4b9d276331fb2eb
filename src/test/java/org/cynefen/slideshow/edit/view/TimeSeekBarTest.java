package org.cynefen.slideshow.edit.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.videoplus.musicvideo.slideshowtemp.R;

@RunWith(RobolectricTestRunner.class)
public class TimeSeekBarTest {

    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void timeSnapsToHalfSecondsAndNeverReadsZero() {
        TimeSeekBar bar = new TimeSeekBar(activity, null);

        bar.setCurSelectTime(2900);
        assertEquals(2.5f, bar.getCurSelectTime(), 0f);
        bar.setCurSelectTime(100);
        assertEquals(0.3f, bar.getCurSelectTime(), 0f);
    }

    @Test
    public void containerReportsDragsAndTheOkButton() {
        TimeSeekBar3 bar = new TimeSeekBar3(activity, null);
        final float[] seen = new float[2];
        bar.setOnTimeSeekBarChangeListener(new TimeSeekBar3.TimeSeekBar3Listener() {
            @Override
            public void onTimeChanged(TimeSeekBar3 timeSeekBar, float time) {
                seen[0] = time;
            }

            @Override
            public void onOk(float time) {
                seen[1] = time;
            }
        });
        SeekBar seekBar = bar.findViewById(R.id.seekBar);

        bar.onStartTrackingTouch(seekBar);
        seekBar.setProgress(7);
        bar.onStopTrackingTouch(seekBar);
        bar.findViewById(R.id.effect_ok).performClick();

        assertEquals(3.5f, seen[0], 0f);
        assertEquals(3.5f, seen[1], 0f);
    }
}
