package com.weldalin.rythmapp.widget.opbar;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.cynefen.videoeditor.material.store.music.MusicEntity;
import com.cynefen.videoeditor.resouce.InputRes;
import com.cynefen.videoeditor.widget.VideoImageShowView;
import com.weldalin.rythmapp.R;

import org.cynefen.lib.filter.gpu.funcfilter.FunctionFilterHelper;
import org.cynefen.lib.filter.gpu.magicfinger.model.ParticleTrack;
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
import java.util.concurrent.CountDownLatch;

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
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MUSIC), new ShadowMediaPlayer.MediaInfo(60000, 0));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        ConstraintLayout videoParent = new ConstraintLayout(activity);
        view = new VideoImageShowView(activity);
        view.setId(R.id.videoshowview);
        // Constrained to its parent as in activity_video_main.
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, 0);
        params.topToTop = params.bottomToBottom = params.leftToLeft = params.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        videoParent.addView(view, params);
        root.addView(videoParent, new FrameLayout.LayoutParams(1080, 1080));
        barHolder = new FrameLayout(activity);
        root.addView(barHolder);
        activity.setContentView(root);
        InputRes image = new InputRes();
        image.type = 1;
        image.durationMs = 10000;
        List<InputRes> inputs = new ArrayList<>();
        inputs.add(image);
        view.setInputOperator(new InputOperator(inputs));
    }

    private <T extends NormalOpBar> T open(T bar) {
        barHolder.addView(bar);
        ShadowLooper.idleMainLooper();
        return bar;
    }

    private static void touch(View target, int action) {
        target.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 5, 5, 0));
    }

    private void clickRow(NormalOpBar bar, int listId, int position) {
        RecyclerView list = bar.findViewById(listId);
        list.measure(1080, 200);
        list.layout(0, 0, 1080, 200);
        list.getChildAt(position).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void magicPickEnablesMagic() throws InterruptedException {
        MagicOpBar bar = new MagicOpBar(activity);
        bar.setVideoInfo(view);
        open(bar);
        View sizeButton = view.findViewById(R.id.preview_size);
        assertEquals(View.GONE, sizeButton.getVisibility());
        clickRow(bar, R.id.list, 0);
        // The bundled glow_ring brings its own size, which the preview's size button offers, and a
        // stroke on the preview draws it.
        assertEquals(View.VISIBLE, sizeButton.getVisibility());
        View surface = view.findViewById(R.id.preview_surface);
        touch(surface, MotionEvent.ACTION_DOWN);
        // The stroke's track reaches the preview on its render thread, as the finger is held.
        CountDownLatch queued = new CountDownLatch(1);
        view.getInputOperator().queueEvent(queued::countDown);
        assertTrue(queued.await(5, SECONDS));
        touch(surface, MotionEvent.ACTION_UP);
        List<ParticleTrack> tracks = view.getMagicFingerManager().getTracks();
        assertEquals("glow_ring", tracks.get(tracks.size() - 1).getMagicBean().getMagicName());
    }

    @Test
    public void filterHoldAddsATimedFilter() {
        FilterOpBar bar = new FilterOpBar(activity);
        List<FunctionFilterHelper> helpers = new ArrayList<>();
        bar.setFunctionFilterHelpers(helpers);
        bar.setVideoInfo(view);
        open(bar);
        // The leak group's row opens it; its second filter is held on the preview for 500 ms.
        clickRow(bar, R.id.filter_list, 0);
        RecyclerView list = bar.findViewById(R.id.filter_list);
        list.layout(0, 0, 1080, 200);
        View held = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_plus_filter_item_icon);
        touch(held, MotionEvent.ACTION_DOWN);
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        touch(held, MotionEvent.ACTION_UP);
        assertEquals(View.VISIBLE, view.findViewById(R.id.preview_undo).getVisibility());
        assertEquals(1, helpers.size());
        assertEquals(350, helpers.get(0).createFilter(activity).getEndTime(), 50);
    }

    @Test
    public void musicPickSetsTheMusic() {
        MusicOpBar bar = open(new MusicOpBar(activity));
        bar.setVideoInfo(view);
        MusicEntity music = new MusicEntity();
        music.setType(0x23);
        music.setUrl(MUSIC);
        music.setTime(30);
        bar.onMusicSelected(0, music);
        assertEquals(MUSIC, ReflectionHelpers.getField(view, "musicPath"));
        assertEquals(30000, view.getmAudioEndTime());
        assertEquals(0f, view.getVideoVolume(), 0f);
    }

    @Test
    public void volumeConfirmSetsVolumesAndTrim() {
        VolumeOpBar bar = new VolumeOpBar(activity);
        bar.setMusicDuration(30);
        bar.setVideoInfo(view);
        open(bar);
        SeekBar balance = bar.findViewById(R.id.volume_seek_bar);
        bar.onProgressChanged(balance, 75, true);
        bar.onRangeChanged(0.2f, 0.8f, true);
        bar.findViewById(R.id.apply).performClick();
        assertEquals(1f, view.getVideoVolume(), 1e-4f);
        assertEquals(0.5f, view.getAudioVolume(), 1e-4f);
        assertEquals(6000, view.getmAudioStartTime());
        assertEquals(24000, view.getmAudioEndTime());
    }

    @Test
    public void aspectRatioAppliesToThePreview() {
        AspectOpBar bar = new AspectOpBar(activity);
        bar.setVideoInfo(view);
        open(bar);
        clickRow(bar, R.id.aspect_recycler_view, 2);
        ShadowLooper.idleMainLooper(200, MILLISECONDS);
        assertEquals("9:16", ((ConstraintLayout.LayoutParams) view.getLayoutParams()).dimensionRatio);
        assertEquals(9, (int) ReflectionHelpers.getField(view, "ratioWidth"));
    }
}
