/*
 * Exercises the preview view's playback clock, seeking, music sync, undo, output parameters and
 * frame capture under Robolectric. setUp registers a 60000 ms music file with ShadowMediaPlayer,
 * so setMusic can prepare it without a real file. It also builds an operator from two images of
 * 6000 and 4000 ms with a 720 by 720 output. Every test therefore works on a 10000 ms timeline.
 * The view's private music player is read by reflection to check its state.
 */
package com.cynefen.videoeditor.widget;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.View;

import com.cynefen.videoeditor.resouce.InputRes;

import org.aurona.slideshow.save.VideoConvertParam;
import org.cynefen.lib.filter.gpu.funcfilter.FunctionFilter;
import org.cynefen.lib.filter.gpu.video.ICapture;
import org.cynefen.slideshow.filter.effect.SpecialEffectRes;
import org.cynefen.slideshow.filter.effect.SpecialEffectShowManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import video.editor.core.operator.InputOperator;

@RunWith(RobolectricTestRunner.class)
public class VideoImageShowViewTest {
    /**
     * The path only has to match the media info registered in setUp; no file exists behind it.
     */
    private static final String MUSIC = "/music/song.mp3";

    private VideoImageShowView view;
    private InputOperator operator;

    @Before
    public void setUp() {
        // MediaInfo takes a duration of 60000 ms and a preparation delay of 0, so the shadow
        // player prepares at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MUSIC), new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<InputRes> inputs = new ArrayList<>();
        // 6000 + 4000 gives the 10000 ms total that the clamping, end-of-play and output
        // assertions rely on.
        inputs.add(image(6000));
        inputs.add(image(4000));
        operator = new InputOperator(inputs);
        operator.setOutputSize(720, 720);
        view = new VideoImageShowView(RuntimeEnvironment.getApplication());
        view.setInputOperator(operator);
    }

    /**
     * Builds a bare input with only type and duration set; every other field keeps its default.
     */
    private static InputRes image(int ms) {
        InputRes res = new InputRes();
        res.type = 1;
        res.durationMs = ms;
        return res;
    }

    /**
     * The view exposes no getter, so the field is read directly; it is null once music has been
     * cleared.
     */
    private MediaPlayer musicPlayer() {
        return ReflectionHelpers.getField(view, "musicPlayer");
    }

    @Test
    public void playAdvancesThePositionAndStopsAtTheEnd() {
        final List<Integer> times = new ArrayList<>();
        // Each reported play time is collected so the last one can be checked after playback ends.
        view.setPlayTimeListener(times::add);
        view.play();
        // Advancing the clock runs the view's posted frame steps; the 40 ms tolerance allows for
        // the step size.
        ShadowLooper.idleMainLooper(4000, MILLISECONDS);
        assertTrue(view.isPlaying());
        assertEquals(4000, view.getCurPlayMs(), 40);
        assertEquals(view.getCurPlayMs(), operator.getCurrentPosition());

        // 4000 + 7000 = 11000 passes the 10000 ms end, so playback must have stopped and the
        // position stays at 10000, not 11000.
        ShadowLooper.idleMainLooper(7000, MILLISECONDS);
        assertFalse(view.isPlaying());
        assertEquals(10000, view.getCurPlayMs());
        assertEquals(10000, (int) times.get(times.size() - 1));

        // Calling play again after the end restarts from 0 rather than resuming at 10000.
        view.play();
        assertEquals(0, view.getCurPlayMs());
    }

    @Test
    public void seekClampsToTheTimeline() {
        // 25000 is clamped down to the 10000 ms total, and -5 up to 0.
        view.seekTo(25000, true);
        assertEquals(10000, view.getCurPlayMs());
        view.seekTo(-5, true);
        assertEquals(0, view.getCurPlayMs());
    }

    @Test
    public void musicFollowsTheClockWithinItsRange() {
        // Uses only the slice from 2000 to 5000 ms of the song, a 3000 ms window.
        view.setMusic(MUSIC, 2000, 5000);
        // The first argument is the video volume and the second the music volume, both in percent:
        // 30 gives 0.3 and 60 gives 0.6 on the player.
        view.setVolume(30, 60);
        assertEquals(0.6f, shadowOf(musicPlayer()).getLeftVolume(), 1e-4f);
        assertEquals(0.3f, view.getVideoVolume(), 1e-4f);

        view.play();
        ShadowLooper.idleMainLooper();
        assertTrue(musicPlayer().isPlaying());
        // Music starts at the cut start, not at 0.
        assertEquals(2000, musicPlayer().getCurrentPosition(), 40);
        // After 3500 ms the 3000 ms window is used up, so the music stops while the 10000 ms video
        // keeps playing.
        ShadowLooper.idleMainLooper(3500, MILLISECONDS);
        assertTrue(view.isPlaying());
        assertFalse(musicPlayer().isPlaying());

        view.setCycleAudio(true);
        view.replay();
        // With cycling on, 3500 ms wraps the window once: 3500 - 3000 = 500 into it, so 2000 + 500
        // = 2500.
        ShadowLooper.idleMainLooper(3500, MILLISECONDS);
        ShadowLooper.idleMainLooper();
        assertTrue(musicPlayer().isPlaying());
        assertEquals(2500, musicPlayer().getCurrentPosition(), 80);

        // A null path drops the player entirely and clears the music from the output parameters.
        view.setMusic(null, 0, -1);
        assertNull(musicPlayer());
        assertNull(view.getOutputParam().musicPath);
    }

    @Test
    public void undoRemovesTheLastFilterAndTheLastEffect() {
        // -1 marks a filter that never received a time.
        final int[] times = {-1, -1};
        view.addFunctionFilter(new FunctionFilter(null) {
            @Override
            public void setCurrentTime(int currentTime) {
                times[0] = currentTime;
            }
        });
        view.addFunctionFilter(new FunctionFilter(null) {
            @Override
            public void setCurrentTime(int currentTime) {
                times[1] = currentTime;
            }
        });
        view.removeLastFilter();
        view.seekTo(500, true);
        assertEquals(500, times[0]);
        // The removed filter ends at 0, not -1 and not 500, so it got a time of 0 before removal
        // but nothing from the seek.
        assertEquals(0, times[1]);

        final SpecialEffectShowManager effects = new SpecialEffectShowManager();
        effects.addEffect(new SpecialEffectRes("a", "b"));
        effects.addEffect(new SpecialEffectRes("a", "b"));
        view.setSpecialEffectShowManager(effects);
        // The view removes nothing itself; the undo click reaches this callback, which drops the
        // last of the two effects.
        view.setBarCommonCallback(() -> effects.removeEffect(effects.getCount() - 1));
        View undo = view.findViewById(com.weldalin.rythmapp.R.id.preview_undo);
        // The undo control only shows once made visible; the click below needs it visible.
        view.setEffectBackVisibility(View.VISIBLE);
        assertEquals(View.VISIBLE, undo.getVisibility());
        undo.performClick();
        assertEquals(1, view.getOutputParam().effectList.size());
    }

    @Test
    public void outputParamCarriesThePreviewState() {
        view.setMusic(MUSIC, 1000, 8000);
        view.setCycleAudio(true);
        view.setVolume(40, 80);
        // A 9:16 ratio on the 720 width gives 720 × 16 / 9 = 1280 for the height asserted below.
        view.applyRatio(3, 1080, 9, 16);
        view.setBgColor(Color.RED);

        VideoConvertParam param = view.getOutputParam();
        assertEquals(720, param.width);
        assertEquals(1280, param.height);
        assertEquals(10000, param.totalDuration);
        assertEquals(MUSIC, param.musicPath);
        assertEquals(1000, param.musicCutStartMs);
        assertEquals(8000, param.musicCutEndMs);
        assertEquals(60000, param.musicDurationMs);
        // Cycling the audio is what sets the repeat count to 1.
        assertEquals(1, param.musicRepeat);
        assertEquals(0.8f, param.musicVolume, 1e-4f);
        assertEquals(0.4f, param.videoVolume, 1e-4f);
        assertEquals(2, param.inputResList.size());
        InputRes second = param.inputResList.get(1);
        // The fit type comes from applyRatio's first argument and the colour from setBgColor; blur
        // stays off until a blur size is set.
        assertEquals(3, second.fitType);
        assertEquals(Color.RED, second.backgroundColor);
        assertFalse(second.blurBackground);

        view.setBlurSize(16);
        // second is the same object the view holds, so setBlurSize changes it in place and the
        // reference fetched earlier sees the new values.
        assertTrue(second.blurBackground);
        assertEquals(16, second.blurRadius);
        view.setFitState(6);
        // The height is recomputed from the new fit state, here 404 with the width still 720.
        assertEquals(404, view.getOutputParam().height);
    }

    @Test
    public void captureHandsOnAFrameOnceLaidOut() {
        final Bitmap[] captured = new Bitmap[1];
        final boolean[] failed = new boolean[1];
        view.setiCapture(new ICapture() {
            @Override
            public void onCaptured(Bitmap bitmap) {
                captured[0] = bitmap;
            }

            @Override
            public void onCaptureFailed() {
                failed[0] = true;
            }
        });
        view.capture();
        // Before measure and layout the view has no size, so capture reports failure instead of a
        // bitmap.
        assertTrue(failed[0]);

        view.setBgColor(Color.BLUE);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 200);
        view.capture();
        assertEquals(300, captured[0].getWidth());
        // The frame has the laid-out 300-pixel width, and a point near the corner shows the blue
        // background.
        assertEquals(Color.BLUE, captured[0].getPixel(10, 10));
    }
}
