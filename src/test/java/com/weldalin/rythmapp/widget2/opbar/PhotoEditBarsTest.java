/*
 * Exercises the photo editor's time, clip, canvas, effect and music bars, and the PreViewSeekBar2
 * strip. setUp gives a VideoImageShowView an InputOperator holding two image inputs of 3000 ms
 * base duration each. Each bar test attaches a bar with setVideoInfo, drives its controls, and
 * reads the results back from the operator's InputRes list or from the view, with private view
 * fields read through ReflectionHelpers. The strip tests host PreViewSeekBar2 in a real Activity
 * and step the main looper by hand.
 */
package com.weldalin.rythmapp.widget2.opbar;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cynefen.videoeditor.material.store.music.MusicEntity;
import com.cynefen.videoeditor.resouce.InputRes;
import com.cynefen.videoeditor.widget.VideoImageShowView;
import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.widget2.PreViewSeekBar2;
import com.weldalin.rythmapp.widget2.ResourceListBuilder;

import org.cynefen.slideshow.filter.effect.SpecialEffectRes;
import org.cynefen.slideshow.filter.effect.SpecialEffectShowManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import video.editor.core.operator.InputOperator;

/** The photo editor's tool bars acting on the preview of two 3 s images. */
@RunWith(RobolectricTestRunner.class)
public class PhotoEditBarsTest {
    /**
     * The Robolectric application; the bars and the view are built on it, not on an Activity.
     */
    private Context context;
    private VideoImageShowView view;
    private InputOperator operator;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        List<InputRes> inputs = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            InputRes res = new InputRes();
            res.type = 1;
            res.baseDuration = 3000;
            inputs.add(res);
        }
        // The view and every bar attached to it in a test work on this one operator, so edits made
        // through a bar are checked here.
        operator = new InputOperator(inputs);
        view = new VideoImageShowView(context);
        view.setInputOperator(operator);
    }

    @Test
    public void timeBarSetsEveryImageDurationAndRebuildsTheTimeline() {
        TimeOpBar bar = new TimeOpBar(context);
        bar.setVideoInfo(view);
        SeekBar seekBar = bar.findViewById(R.id.sb_timer);
        seekBar.setProgress(50);
        // No real touch ends, so the test calls the listener's onStopTrackingTouch itself; with
        // progress 50 the expected length of each image is 5000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        for (InputRes res : operator.getInputResList()) {
            assertEquals(5000, res.durationMs);
        }
        // 2 images × 5000 ms = 10000 ms.
        assertEquals(10000, view.getTotalTimeMs());

        // A clip edit afterwards trims the lengths the time bar set.
        ClipEditOpBar clip = new ClipEditOpBar(context);
        clip.setVideoInfo(view);
        // The range 0.25 to 0.75 keeps half: the total goes from 10000 to 5000 ms, and both inputs
        // remain (the count stays 2).
        clip.onClipChanged(0.25f, 0.75f);
        clip.findViewById(R.id.apply).performClick();
        assertEquals(2, operator.getCount());
        assertEquals(5000, view.getTotalTimeMs());
    }

    @Test
    public void timeBarTotalCountsAVideoBesideTheImages() {
        InputRes video = new InputRes();
        video.durationMs = 4000;
        video.endMs = 4000;
        operator.getInputResList().add(video);
        // The appended 4000 ms video must be in the rebuilt timeline before the bar reads the
        // view.
        operator.updateTimeline();
        TimeOpBar bar = new TimeOpBar(context);
        bar.setVideoInfo(view);
        ((SeekBar) bar.findViewById(R.id.sb_timer)).setProgress(50);
        // The label is read right after setProgress, with no stop-tracking call: 2 × 5000 ms of
        // images + 4000 ms of video = 14000 ms, shown as "00:14".
        assertEquals("00:14", ((TextView) bar.findViewById(R.id.tv_total_time)).getText().toString());
    }

    @Test
    public void clipSeekBarReportsTheFullRangeOnceLaidOut() {
        // −1 marks "not reported yet"; the listener must overwrite both values.
        final float[] range = {-1, -1};
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PreViewSeekBar2 seekBar = new PreViewSeekBar2(activity, null);
        seekBar.setClipListener((start, end) -> {
            range[0] = start;
            range[1] = end;
        });
        activity.setContentView(seekBar);
        // Idling runs the layout pass that makes the strip report its full range.
        ShadowLooper.idleMainLooper();
        assertEquals(0f, range[0], 1e-3f);
        assertEquals(1f, range[1], 1e-3f);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void stripSetAgainWhileLoadingShowsOnlyTheNewClip() throws Exception {
        // The NATIVE graphics mode on this test makes bitmaps hold real pixels, so getPixel can
        // read the colours the strip draws.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PreViewSeekBar2 seekBar = new PreViewSeekBar2(activity, null);
        // Height 60 gives 40 px tiles, 5 across 200 px: one frame every 1000 ms of 5000.
        activity.setContentView(seekBar, new ViewGroup.LayoutParams(200, 60));
        ShadowLooper.idleMainLooper();
        List<InputOperator> clips = new ArrayList<>();
        // The colour int is part of each path, so the two clips have separate data sources. Each
        // gets a solid 40×40 frame at 0, 1, 2, 3 and 4 s, with times given in microseconds (i ×
        // 1000 × 1000).
        for (int color : new int[]{Color.RED, Color.BLUE}) {
            InputRes clip = new InputRes();
            clip.path = "/sdcard/" + color + ".mp4";
            clip.durationMs = 5000;
            Bitmap frame = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
            frame.eraseColor(color);
            for (int i = 0; i < 5; i++) {
                ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(clip.path), i * 1000 * 1000L, frame);
            }
            clips.add(new InputOperator(new ArrayList<>(Collections.singletonList(clip))));
        }
        seekBar.setSegments(ResourceListBuilder.create().buildItems(clips.get(0)), 5000);
        // Only the posted start runs, so the red frames it loads still wait in the queue when the
        // strip is set to the blue clip.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Gives the work started by that one task time to produce red frames before the strip is
        // reset to the blue clip.
        Thread.sleep(300);
        seekBar.setSegments(ResourceListBuilder.create().buildItems(clips.get(1)), 5000);
        Bitmap shown = Bitmap.createBitmap(200, 60, Bitmap.Config.ARGB_8888);
        // Polls up to 300 times, 10 ms apart, idling the looper and redrawing each time, until the
        // fifth tile's centre (x = 4 × 40 + 10 = 170, y = 30) is blue; if it never turns blue, the
        // asserts below fail.
        for (int i = 0; i < 300 && shown.getPixel(4 * 40 + 10, 30) != Color.BLUE; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            seekBar.draw(new Canvas(shown));
        }
        // Tile centres at x = 10, 50, 90, 130 and 170 must all be blue, so no stale red frame from
        // the first clip was drawn.
        for (int i = 0; i < 5; i++) {
            assertEquals(Color.BLUE, shown.getPixel(i * 40 + 10, 30));
        }
    }

    @Test
    public void canvasBarRotatesEveryImageAndColoursTheBackground() {
        CanvasOpBar bar = new CanvasOpBar(context);
        bar.setVideoInfo(view);
        // A single click leaves every input at 90°.
        bar.findViewById(R.id.btn_rotate).performClick();
        for (InputRes res : operator.getInputResList()) {
            assertEquals(90, res.rotation);
        }
        // The colour goes straight through the bar's callback into the view's private bgColor
        // field.
        bar.onColorSelected(Color.RED);
        assertEquals(Color.RED, (int) ReflectionHelpers.getField(view, "bgColor"));
    }

    @Test
    public void holdingAnEffectAddsItOverThePlayedRange() {
        EffectOpBar2 bar = new EffectOpBar2(context);
        bar.setVideoInfo(view);
        // The effect is selected, 3000 ms of looper time pass while it is held, and clearing ends
        // it. 3000 of the 6000 ms timeline is half, which fits the assertions: 0.4 lies inside the
        // effect and 0.6 outside.
        bar.onEffectSelected(new SpecialEffectRes("shake", "icon"));
        ShadowLooper.idleMainLooper(3000, MILLISECONDS);
        bar.onSelectionCleared();
        SpecialEffectShowManager manager = view.getSpecialEffectShowManager();
        assertEquals(1, manager.getCount());
        assertTrue(manager.getEffectAt(0.4f) != null);
        assertEquals(null, manager.getEffectAt(0.6f));
    }

    @Test
    public void pickingMusicPlaysItUnderThePhotosAndNoneDropsIt() {
        String url = "/music/song.mp3";
        // MediaInfo(30000, 0) gives the shadow player a 30000 ms duration and no preparation
        // delay, so the song can be prepared at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(30000, 0));
        MusicEntity song = new MusicEntity();
        song.setType(35);
        song.setUrl(url);
        song.setTime(30);
        MusicOpBar2 bar = new MusicOpBar2(context);
        bar.setVideoInfo(view);
        // Choosing the song stores its path, sets the audio end to its 30000 ms, and brings the
        // photos' own volume down to 0.
        bar.onMusicSelected(0, song);
        assertEquals(url, ReflectionHelpers.getField(view, "musicPath"));
        assertEquals(30000, view.getmAudioEndTime());
        assertEquals(0f, view.getVideoVolume(), 1e-4f);

        // "None" clears the music path and puts the video volume back to 1.
        bar.findViewById(R.id.none).performClick();
        assertEquals(null, ReflectionHelpers.getField(view, "musicPath"));
        assertEquals(1f, view.getVideoVolume(), 1e-4f);
    }
}
