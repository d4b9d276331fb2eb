package com.weldalin.rythmapp.activity;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.cynefen.slideshow.GifTestSupport;
import com.cynefen.slideshow.activity.GifLibraryActivity;
import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.adapter.ToolAdapter;
import com.weldalin.rythmapp.widget.opbar.AspectOpBar;
import com.weldalin.rythmapp.widget.opbar.EffectOpBar;
import com.weldalin.rythmapp.widget.opbar.FilterOpBar;
import com.weldalin.rythmapp.widget.opbar.MagicOpBar;
import com.weldalin.rythmapp.widget.opbar.MusicOpBar;
import com.weldalin.rythmapp.widget.opbar.VideoMainOpBar;
import com.weldalin.rythmapp.widget2.StickerOpBar3;
import com.weldalin.rythmapp.widget2.opbar.MagicFingerOpBar;

import androidx.recyclerview.widget.RecyclerView;

import org.aurona.slideshow.save.VideoConvertParam;
import org.cynefen.slideshow.filter.effect.SpecialEffectRes;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.nordavia.lib.media.DMMediaItemRes;
import org.photoart.lib.video.service.BMVideoMediaItem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/** The video editor opened on one picked video: tools, sticker library and save. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GifTestSupport.ShadowRouteClassUtils.class, instrumentedPackages = "com.alibaba.android.arouter.utils")
public class VideoMainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private VideoMainActivity open(ToolAdapter.ToolType func) throws Exception {
        BMVideoMediaItem video = new BMVideoMediaItem();
        video.setPath(folder.newFile("clip.mp4").getPath());
        video.setMetadata(8000, 640, 360, 0, 25, 1000000);
        ArrayList<DMMediaItemRes> items = new ArrayList<>();
        items.add(video);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoMainActivity.class)
                .putParcelableArrayListExtra("video_and_image", items)
                .putExtra("func", func);
        VideoMainActivity activity = Robolectric.buildActivity(VideoMainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static View topBar(VideoMainActivity activity) {
        RelativeLayout root = activity.findViewById(R.id.rl_root);
        return root.getChildAt(root.getChildCount() - 1);
    }

    @Test
    public void eachToolOpensItsBar() throws Exception {
        VideoMainActivity activity = open(ToolAdapter.ToolType.MAGIC);
        assertTrue(topBar(activity) instanceof MagicOpBar);
        VideoMainOpBar opBar = ReflectionHelpers.getField(activity, "opBar");
        Object[][] bars = {{ToolAdapter.ToolType.FINGER, MagicFingerOpBar.class},
                {ToolAdapter.ToolType.EFFECT, EffectOpBar.class}, {ToolAdapter.ToolType.MUSIC, MusicOpBar.class},
                {ToolAdapter.ToolType.FILTER, FilterOpBar.class}, {ToolAdapter.ToolType.STICKER, StickerOpBar3.class},
                {ToolAdapter.ToolType.EDIT, AspectOpBar.class}};
        for (Object[] bar : bars) {
            opBar.postMenuSelection((ToolAdapter.ToolType) bar[0]);
            ShadowLooper.idleMainLooper(500, MILLISECONDS);
            assertEquals(bar[1], topBar(activity).getClass());
        }
    }

    @Test
    public void stickerAddOpensTheGifLibrary() throws Exception {
        VideoMainActivity activity = open(ToolAdapter.ToolType.STICKER);
        topBar(activity).findViewById(R.id.sticker_add_btn).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(0x201, started.requestCode);
        assertEquals(GifLibraryActivity.class.getName(), started.intent.getComponent().getClassName());
    }

    @Test
    public void saveStartsTheShareScreenWithTheParam() throws Exception {
        VideoMainActivity activity = open(ToolAdapter.ToolType.EFFECT);
        // An effect held for about a second of the 8 s video
        RecyclerView effects = topBar(activity).findViewById(R.id.effect_list);
        View icon = effects.getChildAt(0).findViewById(R.id.item_effect_grid_img);
        long now = SystemClock.uptimeMillis();
        icon.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ShadowLooper.idleMainLooper(1000, MILLISECONDS);
        icon.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        activity.findViewById(R.id.actionbar_save_textview).performClick();
        ShadowLooper.idleMainLooper(200, MILLISECONDS);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(0x102, started.requestCode);
        assertEquals(VideoShareActivity.class.getName(), started.intent.getComponent().getClassName());
        VideoConvertParam param = started.intent.getParcelableExtra("param");
        assertNotNull(param);
        assertEquals(1, param.inputResList.size());
        assertEquals(8000, param.inputResList.get(0).durationMs);
        SpecialEffectRes effect = param.effectList.get(0);
        assertTrue(effect.isShownAt(0.1f) && !effect.isShownAt(0.5f));
    }
}
