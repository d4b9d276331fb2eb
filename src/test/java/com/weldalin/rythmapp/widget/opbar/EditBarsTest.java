/*
 * Robolectric tests open each edit bar over a VideoImageShowView and check that its main action
 * reaches the preview. Picking music sets the path and trimmed end and mutes the video. Confirming
 * the volume bar sets both volumes and the trim. A trim chosen in the music store survives that
 * confirm. An aspect choice rewrites the preview's constraint ratio. setUp builds the shared
 * layout: a 1080 px square constraint parent holding the preview, plus a holder for the bars. It
 * gives the preview a single 10000 ms input and tells ShadowMediaPlayer the song lasts 60000 ms.
 */
package com.weldalin.rythmapp.widget.opbar;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.cynefen.videoeditor.material.store.music.MusicEntity;
import com.cynefen.videoeditor.resouce.InputRes;
import com.cynefen.videoeditor.widget.VideoImageShowView;
import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.nm.MusicChosenEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import video.editor.core.operator.InputOperator;

/** Each edit bar's main action reaches the preview. */
@RunWith(RobolectricTestRunner.class)
public class EditBarsTest {
    private static final String MUSIC = "/music/song.mp3";

    private Activity activity;
    private FrameLayout barHolder;
    private VideoImageShowView view;

    @Before
    public void setUp() {
        // Registered before any bar is built, so a MediaPlayer given this path gets a 60000 ms
        // duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MUSIC), new ShadowMediaPlayer.MediaInfo(60000, 0));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        ConstraintLayout videoParent = new ConstraintLayout(activity);
        view = new VideoImageShowView(activity);
        view.setId(R.id.videoshowview);
        // Constrained to its parent as in activity_video_main.
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, 0);
        // All four edges are pinned to the parent with a size of 0, so the preview's size comes
        // from its constraints and any dimension ratio.
        params.topToTop = params.bottomToBottom = params.leftToLeft = params.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        videoParent.addView(view, params);
        root.addView(videoParent, new FrameLayout.LayoutParams(1080, 1080));
        barHolder = new FrameLayout(activity);
        root.addView(barHolder);
        activity.setContentView(root);
        InputRes image = new InputRes();
        // This single 10000 ms input is the only media the preview holds in these tests.
        image.type = 1;
        image.durationMs = 10000;
        List<InputRes> inputs = new ArrayList<>();
        inputs.add(image);
        view.setInputOperator(new InputOperator(inputs));
    }

    /**
     * Adds the bar to the holder and idles the looper so work posted while attaching runs. It
     * returns the same bar so calls can be chained.
     */
    private <T extends NormalOpBar> T open(T bar) {
        barHolder.addView(bar);
        ShadowLooper.idleMainLooper();
        return bar;
    }

    private void clickRow(NormalOpBar bar, int listId, int position) {
        RecyclerView list = bar.findViewById(listId);
        // Raw ints passed as measure specs have mode UNSPECIFIED. The layout call then fixes the
        // list at 1080 by 200 so its rows are attached as children.
        list.measure(1080, 200);
        list.layout(0, 0, 1080, 200);
        list.getChildAt(position).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void musicPickSetsTheMusic() {
        MusicOpBar bar = open(new MusicOpBar(activity));
        bar.setVideoInfo(view);
        MusicEntity music = new MusicEntity();
        music.setType(0x23);
        music.setUrl(MUSIC);
        // setTime(30) leads to an audio end time of 30000 ms, and picking music also sets the
        // video volume to 0.
        music.setTime(30);
        bar.onMusicSelected(0, music);
        // The test reads the musicPath field by reflection.
        assertEquals(MUSIC, ReflectionHelpers.getField(view, "musicPath"));
        assertEquals(30000, view.getmAudioEndTime());
        assertEquals(0f, view.getVideoVolume(), 0f);
    }

    @Test
    public void volumeConfirmSetsVolumesAndTrim() {
        VolumeOpBar bar = new VolumeOpBar(activity);
        // The music duration is set before setVideoInfo and opening. The trim of 0.2 to 0.8 over
        // it gives a start of 6000 ms and an end of 24000 ms.
        bar.setMusicDuration(30);
        bar.setVideoInfo(view);
        open(bar);
        SeekBar balance = bar.findViewById(R.id.volume_seek_bar);
        // A balance of 75 must give video volume 1 and audio volume 0.5 once apply is clicked.
        bar.onProgressChanged(balance, 75, true);
        bar.onRangeChanged(0.2f, 0.8f, true);
        bar.findViewById(R.id.apply).performClick();
        assertEquals(1f, view.getVideoVolume(), 1e-4f);
        assertEquals(0.5f, view.getAudioVolume(), 1e-4f);
        assertEquals(6000, view.getmAudioStartTime());
        assertEquals(24000, view.getmAudioEndTime());
    }

    @Test
    public void volumeConfirmKeepsTheTrimChosenInTheStore() {
        MusicOpBar music = open(new MusicOpBar(activity));
        music.setVideoInfo(view);
        MusicEntity song = new MusicEntity();
        song.setType(0x23);
        song.setUrl(MUSIC);
        song.setTime(30);
        // A store choice of 6000 to 24000 ms arrives as an event. Tapping the selected music then
        // opens the volume bar as the holder's second child, and its apply must keep that trim.
        music.OnMessageEvent(new MusicChosenEvent(6000, 24000, song));
        music.onSelectedTapped();
        barHolder.getChildAt(1).findViewById(R.id.apply).performClick();
        assertEquals(6000, view.getmAudioStartTime());
        assertEquals(24000, view.getmAudioEndTime());
    }

    @Test
    public void aspectRatioAppliesToThePreview() {
        AspectOpBar bar = new AspectOpBar(activity);
        bar.setVideoInfo(view);
        open(bar);
        // Taps row 2 of the aspect list. After 200 ms of looper time the preview's ratio must be
        // 9:16 and its ratioWidth field 9.
        clickRow(bar, R.id.aspect_recycler_view, 2);
        ShadowLooper.idleMainLooper(200, MILLISECONDS);
        assertEquals("9:16", ((ConstraintLayout.LayoutParams) view.getLayoutParams()).dimensionRatio);
        assertEquals(9, (int) ReflectionHelpers.getField(view, "ratioWidth"));
    }
}
