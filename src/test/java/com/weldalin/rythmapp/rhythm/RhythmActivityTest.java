package com.weldalin.rythmapp.rhythm;

import static com.cynefen.slideshow.GifTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.nm.MusicActivity;
import com.weldalin.rythmapp.rhythm.crop.ImageCropView;
import com.weldalin.rythmapp.rhythm.view.RhythmFilterView;
import com.weldalin.rythmapp.rhythm.view.RhythmMusicAdjustBar;
import com.weldalin.rythmapp.rhythm.view.RhythmMusicBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stub.online.OnlineStandInServer;

@RunWith(RobolectricTestRunner.class)
public class RhythmActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The screen opened on a photo, its crop done. */
    private static RhythmActivity open() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        RhythmActivity activity = Robolectric.buildActivity(RhythmActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RhythmActivity.class).putExtra("rhythm_user", photo.getPath()))
                .setup().get();
        ShadowLooper.idleMainLooper();
        FrameLayout top = activity.findViewById(R.id.top_container);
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

        activity.findViewById(R.id.btn_sound).performClick();
        assertTrue(bottom.getChildAt(bottom.getChildCount() - 1) instanceof RhythmMusicBar);
        activity.findViewById(R.id.btn_effect).performClick();
        assertTrue(bottom.getChildAt(bottom.getChildCount() - 1) instanceof RhythmParticleView);
        activity.findViewById(R.id.btn_fliter).performClick();
        RhythmFilterView filters = (RhythmFilterView) bottom.getChildAt(bottom.getChildCount() - 1);
        ShadowLooper.idleMainLooper();
        activity.getWindow().getDecorView().measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        activity.getWindow().getDecorView().layout(0, 0, 1080, 1920);
        RecyclerView list = filters.findViewById(R.id.rv_music);
        list.getChildAt(3).performClick();
        activity.findViewById(R.id.surface_view).performClick();
        activity.findViewById(R.id.surface_view).performClick();
        android.view.ViewGroup decor = (android.view.ViewGroup) activity.getWindow().getDecorView();
        int layers = decor.getChildCount();
        activity.findViewById(R.id.btn_save).performClick();
        ShadowLooper.idleMainLooper();
        // the export progress shows as an overlay on the decor view
        assertEquals(layers + 1, decor.getChildCount());
    }

    @Test
    public void bundledTrackPickedInTheMusicPanelGivesARangeInsideItsLength() throws Exception {
        RhythmActivity activity = open();
        activity.findViewById(R.id.btn_sound).performClick();
        // the screen's start copied the bundled track: the first tap picks it, the second opens its range
        tapIcon(activity, 1);
        tapIcon(activity, 1);
        assertEquals("0s - 28s", range(activity));
    }

    @Test
    public void storeTrackPickedWithTheServerRunningReachesTheScreenWithItsLength() throws Exception {
        File pop = new File(folder.getRoot(), "music/Pop");
        pop.mkdirs();
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("music/happiness/Happiness.mp3")) {
            Files.copy(in, new File(pop, "beat.mp3").toPath());
        }
        OnlineStandInServer server = new OnlineStandInServer(folder.getRoot()).start(0);
        System.setProperty("online.base.url", server.getBaseUrl());
        try {
            RhythmActivity activity = open();
            activity.findViewById(R.id.btn_sound).performClick();
            tapIcon(activity, 0);
            MusicActivity store = Robolectric.buildActivity(MusicActivity.class,
                    shadowOf(activity).getNextStartedActivity()).setup().get();
            ViewPager pager = store.findViewById(R.id.viewPager);
            waitUntil(() -> pager.getChildCount() == 2);
            RecyclerView list = (RecyclerView) (pager.getChildAt(0) instanceof RecyclerView ? pager.getChildAt(0) : pager.getChildAt(1));
            waitUntil(() -> layout(list, 1000, 1500).getChildCount() == 1);
            list.getChildAt(0).performClick();
            waitUntil(() -> layout(list, 1000, 1500).getChildAt(0).findViewById(R.id.actionText).getVisibility() == View.VISIBLE);
            list.getChildAt(0).findViewById(R.id.actionText).performClick();

            tapIcon(activity, 1);
            assertEquals("0s - 28s", range(activity));
        } finally {
            server.stop();
            System.clearProperty("online.base.url");
        }
    }

    private static void tapIcon(RhythmActivity activity, int position) {
        FrameLayout bottom = activity.findViewById(R.id.bottom_container);
        RecyclerView list = layout(bottom.getChildAt(bottom.getChildCount() - 1).findViewById(R.id.rv_music), 1000, 200);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.music_icon).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String range(RhythmActivity activity) {
        FrameLayout bottom = activity.findViewById(R.id.bottom_container);
        View bar = bottom.getChildAt(bottom.getChildCount() - 1);
        assertTrue(bar instanceof RhythmMusicAdjustBar);
        return ((TextView) bar.findViewById(R.id.tv_music_range)).getText().toString();
    }

    private static RecyclerView layout(RecyclerView list, int width, int height) {
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, width, height);
        return list;
    }
}
