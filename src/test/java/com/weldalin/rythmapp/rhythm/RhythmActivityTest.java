/*
 * Tests RhythmActivity with Robolectric, starting from a 400 by 300 PNG whose crop is confirmed.
 * The tests open each bottom panel and save, pick a track from the store served by
 * OnlineStandInServer, save a video with the music cut to its last second, and save into an
 * unwritable folder. Saving replaces the encoders, muxer and extractor with shadows: MuxRecorder
 * keeps each written sample's track and time, and TimedExtractor turns byte positions into times
 * at 32 bytes per ms. The tapIcon, range and layout helpers read whichever panel is the last child
 * of the bottom container.
 */
package com.weldalin.rythmapp.rhythm;

import static com.cynefen.slideshow.GifTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cynefen.videoeditor.material.store.music.MusicPathResolver;
import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.activity.ShareActivity;
import com.weldalin.rythmapp.nm.MusicActivity;
import com.weldalin.rythmapp.rhythm.crop.ImageCropView;
import com.weldalin.rythmapp.rhythm.view.RhythmFilterView;
import com.weldalin.rythmapp.rhythm.view.RhythmMusicAdjustBar;
import com.weldalin.rythmapp.rhythm.view.RhythmMusicBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stub.online.OnlineStandInServer;
import video.convert.export.VideoConvertTaskTest.CanvasIntoEncoder;
import video.convert.export.VideoConvertTaskTest.MuxRecorder;
import video.convert.export.VideoConvertTaskTest.SurfaceEncoder;

@RunWith(RobolectricTestRunner.class)
public class RhythmActivityTest {

    /**
     * The host's extractor leaves sample times and seeks native: the music here is 16-bit mono PCM at 16 kHz, 32 bytes a ms.
     * As the platform's, advancing past the last sample tells the end.
     */
    @Implements(MediaExtractor.class)
    public static class TimedExtractor extends ShadowMediaExtractor {
        @Implementation
        protected boolean advance() {
            List<?> tracks = ReflectionHelpers.getField(this, "tracks");
            // The shadow's advance moves the read position. The length check turns a move past the
            // last byte of the first track into false, which signals the end of the stream.
            return super.advance() && place()[0] < ((byte[]) ReflectionHelpers.getField(tracks.get(0), "sampleData")).length;
        }

        @Implementation
        protected long getSampleTime() {
            // Byte positions become microseconds at 32 bytes per ms. For example, 3200 bytes gives
            // 3200 * 1000 / 32 = 100000 µs, which is 100 ms.
            return place()[0] * 1000L / 32;
        }

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            // Microseconds become a byte position. For example, 27000000 µs gives 864000 bytes.
            // Even 60 s of sound, 1920000 bytes, fits in an int.
            place()[0] = (int) (timeUs * 32 / 1000);
        }

        private int[] place() {
            // This returns the shadow's own position array, so writes through it move the position
            // that super.advance reads.
            return ReflectionHelpers.getField(this, "trackSampleReadPositions");
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The screen opened on a photo, its crop done. */
    private static RhythmActivity open() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The photo's path goes to the screen in the rhythm_user extra.
        RhythmActivity activity = Robolectric.buildActivity(RhythmActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RhythmActivity.class).putExtra("rhythm_user", photo.getPath()))
                .setup().get();
        ShadowLooper.idleMainLooper();
        FrameLayout top = activity.findViewById(R.id.top_container);
        // The crop view is shown first. Clicking its first child confirms the crop, after which
        // the top container is empty.
        assertTrue(top.getChildAt(0) instanceof ImageCropView);
        ((ImageCropView) top.getChildAt(0)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, top.getChildCount());
        return activity;
    }

    @Test
    public void screenOpensWithAnImageAndItsPanelsReachThePlayer() throws Exception {
        RhythmActivity activity = open();
        FrameLayout bottom = activity.findViewById(R.id.bottom_container);

        // Each panel button adds its panel as the last child of the bottom container, so the last
        // child is the panel that was just opened.
        activity.findViewById(R.id.btn_sound).performClick();
        assertTrue(bottom.getChildAt(bottom.getChildCount() - 1) instanceof RhythmMusicBar);
        activity.findViewById(R.id.btn_effect).performClick();
        assertTrue(bottom.getChildAt(bottom.getChildCount() - 1) instanceof RhythmParticleView);
        activity.findViewById(R.id.btn_fliter).performClick();
        RhythmFilterView filters = (RhythmFilterView) bottom.getChildAt(bottom.getChildCount() - 1);
        ShadowLooper.idleMainLooper();
        // The window is laid out at full size so the filter list binds enough rows for child 3 to
        // exist.
        activity.getWindow().getDecorView().measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        activity.getWindow().getDecorView().layout(0, 0, 1080, 1920);
        RecyclerView list = filters.findViewById(R.id.rv_music);
        list.getChildAt(3).performClick();
        activity.findViewById(R.id.surface_view).performClick();
        activity.findViewById(R.id.surface_view).performClick();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The layer count is taken before saving, so exactly one more child means the progress
        // overlay was added.
        int layers = decor.getChildCount();
        activity.findViewById(R.id.btn_save).performClick();
        ShadowLooper.idleMainLooper();
        // the export progress shows as an overlay on the decor view
        assertEquals(layers + 1, decor.getChildCount());
    }

    @Test
    public void storeTrackPickedWithTheServerRunningReachesTheScreenWithItsLength() throws Exception {
        File pop = new File(folder.getRoot(), "music/Pop");
        pop.mkdirs();
        // The bundled asset is served as beat.mp3 so the store has a real track to download.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("music/happiness/Happiness.mp3")) {
            Files.copy(in, new File(pop, "beat.mp3").toPath());
        }
        OnlineStandInServer server = new OnlineStandInServer(folder.getRoot()).start(0);
        System.setProperty("online.base.url", server.getBaseUrl());
        try {
            RhythmActivity activity = open();
            activity.findViewById(R.id.btn_sound).performClick();
            // Position 0 in the music panel opens the store. The intent it started is used to
            // build the MusicActivity.
            tapIcon(activity, 0);
            MusicActivity store = Robolectric.buildActivity(MusicActivity.class,
                    shadowOf(activity).getNextStartedActivity()).setup().get();
            ViewPager pager = store.findViewById(R.id.viewPager);
            // The wait continues until both pages are present.
            waitUntil(() -> pager.getChildCount() == 2);
            RecyclerView list = (RecyclerView) (pager.getChildAt(0) instanceof RecyclerView ? pager.getChildAt(0) : pager.getChildAt(1));
            // Each poll lays the list out again until the single online row is bound.
            waitUntil(() -> layout(list, 1000, 1500).getChildCount() == 1);
            list.getChildAt(0).performClick();
            // The download has finished once the row's rebinding shows actionText.
            waitUntil(() -> layout(list, 1000, 1500).getChildAt(0).findViewById(R.id.actionText).getVisibility() == View.VISIBLE);
            list.getChildAt(0).findViewById(R.id.actionText).performClick();

            tapIcon(activity, 1);
            // The chosen track reaches the range bar with its full length of 28 s.
            assertEquals("0s - 28s", range(activity));
        } finally {
            server.stop();
            System.clearProperty("online.base.url");
        }
    }

    /**
     * Saves a rhythm video with the bundled 28 s track cut to its last second; the extractor holds
     * soundMs of sound for it.
     */
    private RhythmActivity saveWithTheMusicsLastSecond(int soundMs) throws Exception {
        // the host's codec list: a surface AVC encoder and an AAC encoder
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc").setIsEncoder(true)
                .setCapabilities(CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true).setProfileLevels(new CodecProfileLevel[0])
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 720, 1280))
                        .setColorFormats(new int[]{CodecCapabilities.COLOR_FormatSurface}).build()).build());
        // The AAC encoder takes 16 kHz mono, the same format as the extractor track added below.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("aac").setIsEncoder(true)
                .setCapabilities(CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true).setProfileLevels(new CodecProfileLevel[0])
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 16000, 1)).build()).build());
        RhythmActivity activity = open();
        DataSource music = DataSource.toDataSource(new MusicPathResolver(activity).getMusicDir() + "Happiness.mp3");
        // The player reports 28000 ms, which the range bar shows as "0s - 28s".
        ShadowMediaPlayer.addMediaInfo(music, new ShadowMediaPlayer.MediaInfo(28000, 0));
        // At 32 bytes per ms, soundMs of sound is soundMs * 32 bytes: 28000 gives 896000 bytes,
        // and 60000 gives 1920000 bytes.
        ShadowMediaExtractor.addTrack(music, MediaFormat.createAudioFormat("audio/mpeg", 16000, 1), new byte[soundMs * 32]);
        // the screen's start copied the bundled track: the first tap picks it, the second opens its
        // range, which is then moved to its last second
        activity.findViewById(R.id.btn_sound).performClick();
        tapIcon(activity, 1);
        tapIcon(activity, 1);
        assertEquals("0s - 28s", range(activity));
        FrameLayout bottom = activity.findViewById(R.id.bottom_container);
        RhythmMusicAdjustBar bar = (RhythmMusicAdjustBar) bottom.getChildAt(bottom.getChildCount() - 1);
        SeekBar seek = bar.findViewById(R.id.sb_music_start);
        // The bar is laid out so the seek bar has a width, and the touch x of width - 1 lands on
        // its right end.
        layout(bar, 1000, 400);
        long now = SystemClock.uptimeMillis();
        // Pressing and releasing at the far right moves the start to the end of the track, so the
        // range reads "27s - 28s".
        seek.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, seek.getWidth() - 1, 20, 0));
        seek.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, seek.getWidth() - 1, 20, 0));
        assertEquals("27s - 28s", range(activity));
        bar.findViewById(R.id.apply).performClick();

        activity.findViewById(R.id.btn_save).performClick();
        // The save has finished once it starts the next activity. One test checks that this
        // activity is ShareActivity.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return activity;
    }

    @Test
    @Config(shadows = {SurfaceEncoder.class, CanvasIntoEncoder.class, MuxRecorder.class, TimedExtractor.class})
    public void aSavedVideoHoldsTheMusicUpToItsLastFrame() throws Exception {
        // More sound than the track, so the host's clock, slower than the encoders' under load, can't run it out first
        RhythmActivity activity = saveWithTheMusicsLastSecond(60000);

        assertEquals(ShareActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // MuxRecorder lists each track's format and each sample's track index and time. This finds
        // the index of the AAC track.
        int audio = MuxRecorder.tracks.indexOf(MediaFormat.MIMETYPE_AUDIO_AAC);
        TreeSet<Long> frames = new TreeSet<>();
        long sound = 0;
        // Sample times are in microseconds. Audio keeps only its latest time, while video frame
        // times are gathered sorted so that the second-to-last frame can be found.
        for (int i = 0; i < MuxRecorder.sampleTimes.size(); i++) {
            if (MuxRecorder.sampleTracks.get(i) == audio) {
                sound = Math.max(sound, MuxRecorder.sampleTimes.get(i));
            } else {
                frames.add(MuxRecorder.sampleTimes.get(i));
            }
        }
        // The music's samples (16 ms each) reach the frames drawn before the range ended: all but
        // the last, which may be drawn while it ends.
        assertTrue(sound + 16000 > frames.lower(frames.last()));
    }

    @Test
    @Config(shadows = {SurfaceEncoder.class, CanvasIntoEncoder.class, MuxRecorder.class, TimedExtractor.class})
    public void aSavedVideoHoldsTheMusicUpToTheEndOfItsFile() throws Exception {
        // the track's sound ends with it, so its last second is read to the end of the file
        saveWithTheMusicsLastSecond(28000);

        // Only the audio track's sample times are collected here, sorted.
        int audio = MuxRecorder.tracks.indexOf(MediaFormat.MIMETYPE_AUDIO_AAC);
        TreeSet<Long> sound = new TreeSet<>();
        for (int i = 0; i < MuxRecorder.sampleTimes.size(); i++) {
            if (MuxRecorder.sampleTracks.get(i) == audio) {
                sound.add(MuxRecorder.sampleTimes.get(i));
            }
        }
        // The samples (16 ms each) run from the cut's start to the end of the file, 1 s on.
        assertTrue(sound.last() - sound.first() + 16000 >= 1000000);
    }

    @Test
    public void anOutputFolderThatCannotBeWrittenEndsInTheFailedSave() throws Exception {
        RhythmActivity activity = open();
        // a plain file where the videos' folder goes (the storage path outlives each test)
        File folder = new File(MusicPathResolver.basePath + activity.getPackageName() + "/myvideo");
        // Any existing folder is moved aside under a unique name so that an empty plain file can
        // take its path.
        folder.renameTo(new File(folder.getPath() + System.nanoTime()));
        new FileOutputStream(folder).close();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int layers = decor.getChildCount();
        try {
            activity.findViewById(R.id.btn_save).performClick();
            ShadowLooper.idleMainLooper();
        } finally {
            // The plain file is removed in finally so later saves can create the folder again.
            folder.delete();
        }
        // A failed save leaves no overlay and starts no activity.
        assertEquals(layers, decor.getChildCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * The panel on top is the last child of the bottom container. Its list is laid out at 1000 by
     * 200 so the holder for the position exists, and the looper is idled after the click for any
     * posted work.
     */
    private static void tapIcon(RhythmActivity activity, int position) {
        FrameLayout bottom = activity.findViewById(R.id.bottom_container);
        RecyclerView list = layout(bottom.getChildAt(bottom.getChildCount() - 1).findViewById(R.id.rv_music), 1000, 200);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.music_icon).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The assertion makes sure the panel on top is the range bar before its text is read.
     */
    private static String range(RhythmActivity activity) {
        FrameLayout bottom = activity.findViewById(R.id.bottom_container);
        View bar = bottom.getChildAt(bottom.getChildCount() - 1);
        assertTrue(bar instanceof RhythmMusicAdjustBar);
        return ((TextView) bar.findViewById(R.id.tv_music_range)).getText().toString();
    }

    /**
     * The same view is returned so that a call can be chained inside a waitUntil condition.
     */
    private static <T extends View> T layout(T list, int width, int height) {
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, width, height);
        return list;
    }
}
