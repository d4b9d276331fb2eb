/*
 * Robolectric tests of two time pickers. TimeSeekBar takes a time in milliseconds and reads back
 * seconds, snapped down to a half-second step but never zero. TimeSeekBar3 holds a SeekBar and an
 * OK button: it reports a drag's time through onTimeChanged and passes the selected time to onOk
 * when the button is clicked.
 */
package org.cynefen.slideshow.edit.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.videoplus.musicvideo.slideshowtemp.R;

@RunWith(RobolectricTestRunner.class)
public class TimeSeekBarTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh activity to host and
     * inflate its views.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void timeSnapsToHalfSecondsAndNeverReadsZero() {
        TimeSeekBar bar = new TimeSeekBar(activity, null);

        // 2900 ms is 2.9 s, which falls to the 2.5 s step below it; 100 ms would fall to 0, so 0.3
        // s is read instead.
        bar.setCurSelectTime(2900);
        assertEquals(2.5f, bar.getCurSelectTime(), 0f);
        bar.setCurSelectTime(100);
        assertEquals(0.3f, bar.getCurSelectTime(), 0f);
    }

    @Test
    public void containerReportsDragsAndTheOkButton() {
        TimeSeekBar3 bar = new TimeSeekBar3(activity, null);
        // A 1080-pixel width gives the seek bar a track to map touches onto; idling the main
        // looper lets the layout pass set the width and padding used below.
        activity.setContentView(bar, new ViewGroup.LayoutParams(1080, ViewGroup.LayoutParams.WRAP_CONTENT));
        ShadowLooper.idleMainLooper();
        // Slot 0 keeps the last drag time and slot 1 the OK time; an array is used because the
        // listener class can only capture final locals.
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

        // A drag from 1.0 s to the 3.5 s mark; the bar has two steps a second up to 10 s.
        float track = seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
        long now = SystemClock.uptimeMillis();
        float y = seekBar.getHeight() / 2f;
        // The finger goes down 2/20 of the way along the track, which is 2 of the 20 half-second
        // steps, or 1.0 s; y is the bar's vertical middle.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                seekBar.getPaddingLeft() + track * 2 / 20, y, 0));
        // 7/20 of the track is 7 of the 20 half-second steps, so the finger lifts at 3.5 s.
        float x = seekBar.getPaddingLeft() + track * 7 / 20;
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, x, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x, y, 0));
        // The click comes after ACTION_UP, so onOk receives the time the drag left behind.
        bar.findViewById(R.id.effect_ok).performClick();

        assertEquals(3.5f, seen[0], 0f);
        assertEquals(3.5f, seen[1], 0f);
    }
}
