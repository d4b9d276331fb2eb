/*
 * Robolectric tests with native graphics for two preview strips. For PreViewSeekBar,
 * ShadowMediaMetadataRetriever supplies the frames; the bar is drawn into a bitmap until its last
 * slot shows the expected colour, then each slot is sampled and touches check the seek callbacks.
 * A second test loads two videos one after the other and expects only the later one's frames.
 * MagicPreviewView is dragged past its right edge to check that the reported position is clamped.
 * Frames appear only after polling, so the tests loop with 10 ms sleeps and looper idles, up to
 * 300 rounds.
 */
package com.weldalin.rythmapp.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewStripsTest {

    private final Activity activity = Robolectric.setupActivity(Activity.class);
    /**
     * One log shared by both listener kinds: the seek bar adds strings and the handle adds Float
     * positions.
     */
    private final List<Object> events = new ArrayList<>();

    private static void touch(View view, int action, float x) {
        // Down time is 0, y is fixed at 30 and meta state is 0, so only the action and x change
        // between calls.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 30, 0));
    }

    @Test
    public void filmStripShowsOneFramePerSlotAndReportsTheSeek() throws Exception {
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.GRAY, Color.WHITE};
        DataSource source = DataSource.toDataSource("/sdcard/clip.mp4");
        for (int i = 0; i < colors.length; i++) {
            Bitmap frame = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
            frame.eraseColor(colors[i]);
            // Frame i is keyed at i seconds in microseconds (i * 1000 * 1000), the unit
            // MediaMetadataRetriever uses for frame times.
            ShadowMediaMetadataRetriever.addFrame(source, i * 1000 * 1000L, frame);
        }
        PreViewSeekBar bar = new PreViewSeekBar(activity, null);
        // Height 60 gives 40 px slots: 8 across 300 px, one frame every 1000 ms of 8000.
        activity.setContentView(bar, new ViewGroup.LayoutParams(300, 60));
        bar.setVisibleListener(() -> events.add("visible"));
        bar.setActionListener(new PreViewSeekBar.ActionListener() {
            @Override
            public void onSeekBegin() {
                events.add("begin");
            }

            @Override
            public void onSeek(float progress, boolean finalValue) {
                events.add(progress + " " + finalValue);
            }
        });
        bar.loadVideo("/sdcard/clip.mp4", 8000);
        Bitmap shown = Bitmap.createBitmap(300, 60, Bitmap.Config.ARGB_8888);
        // Samples x = 7 * 40 + 10 = 290, inside the eighth 40 px slot. The loop stops when that
        // pixel turns white (the last frame) or after 300 rounds.
        for (int i = 0; i < 300 && shown.getPixel(7 * 40 + 10, 30) != Color.WHITE; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            bar.draw(new Canvas(shown));
        }
        for (int i = 0; i < colors.length; i++) {
            // Slot i is sampled 10 px in, at i * 40 + 10, and must show colour i, that is, the
            // frame keyed at i seconds.
            assertEquals(colors[i], shown.getPixel(i * 40 + 10, 30));
        }

        // On the 300 px bar, x 75 maps to 0.25, reported as not final. Lifting at 150 maps to 0.5,
        // reported as final. The visible and begin callbacks come before both.
        touch(bar, MotionEvent.ACTION_DOWN, 75);
        touch(bar, MotionEvent.ACTION_UP, 150);
        assertEquals(Arrays.asList("visible", "begin", "0.25 false", "0.5 true"), events);
    }

    @Test
    public void filmStripLoadedWithAnotherVideoShowsItsFrames() throws Exception {
        // Each video gets eight identical frames that are wholly red or wholly blue, so any slot
        // shows which video it came from.
        for (String name : new String[]{"red", "blue"}) {
            Bitmap frame = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
            frame.eraseColor(name.equals("red") ? Color.RED : Color.BLUE);
            for (int i = 0; i < 8; i++) {
                ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource("/sdcard/" + name + ".mp4"), i * 1000 * 1000L, frame);
            }
        }
        PreViewSeekBar bar = new PreViewSeekBar(activity, null);
        activity.setContentView(bar, new ViewGroup.LayoutParams(300, 60));
        Bitmap shown = Bitmap.createBitmap(300, 60, Bitmap.Config.ARGB_8888);
        for (String name : new String[]{"red", "blue"}) {
            int color = name.equals("red") ? Color.RED : Color.BLUE;
            // The blue load starts as soon as the last slot shows red. A late red frame drawn over
            // the blue strip would therefore fail the checks below.
            bar.loadVideo("/sdcard/" + name + ".mp4", 8000);
            for (int i = 0; i < 300 && shown.getPixel(7 * 40 + 10, 30) != color; i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
                bar.draw(new Canvas(shown));
            }
        }
        for (int i = 0; i < 8; i++) {
            assertEquals(Color.BLUE, shown.getPixel(i * 40 + 10, 30));
        }
    }

    @Test
    public void magicPreviewHandleReportsWhereItWasDragged() {
        MagicPreviewView view = new MagicPreviewView(activity, null);
        activity.setContentView(view, new ViewGroup.LayoutParams(1000, 60));
        ShadowLooper.idleMainLooper();
        // Each reported Float position is added straight to the log.
        view.setPointSlideListener(events::add);

        // The drag from x 5 to 504 covers 499 px, reported as 499/998.
        touch(view, MotionEvent.ACTION_DOWN, 5);
        touch(view, MotionEvent.ACTION_MOVE, 504);
        // Past the right edge the handle stops where its line meets the edge.
        touch(view, MotionEvent.ACTION_MOVE, 3000);
        touch(view, MotionEvent.ACTION_UP, 3000);

        // The 25 dp handle overhangs the right edge by its 23 dp padding: 998 px of travel.
        assertEquals(2, events.size());
        assertEquals(499f / 998f, (Float) events.get(0), 1e-4f);
        assertEquals(1f, (Float) events.get(1), 1e-4f);
    }
}
