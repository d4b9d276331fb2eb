package com.weldalin.rythmapp.activity;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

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

import org.aurona.slideshow.save.VideoConvertParam;
import org.cynefen.slideshow.save.ConvertService;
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

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifDrawable;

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
    public void aGifPickedFromTheLibraryIsListedInTheStickerBar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File star = folder.newFile("star.gif");
        try (InputStream gif = app.getResources().openRawResource(R.drawable.loading)) {
            Files.copy(gif, star.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        GifTestSupport.clearGifs(app);
        GifTestSupport.insertGif(app, "star.gif", star.getPath(), null);
        VideoMainActivity activity = open(ToolAdapter.ToolType.STICKER);
        topBar(activity).findViewById(R.id.sticker_add_btn).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(0x201, started.requestCode);
        assertEquals(GifLibraryActivity.class.getName(), started.intent.getComponent().getClassName());

        GifLibraryActivity library = Robolectric.buildActivity(GifLibraryActivity.class, started.intent).setup().get();
        GifTestSupport.waitUntil(() -> myGifs(library) != null && myGifs(library).findViewHolderForAdapterPosition(0) != null);
        GifTestSupport.tap(myGifs(library), 0);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(library).getResultIntent());
        ShadowLooper.idleMainLooper(500, MILLISECONDS);

        RecyclerView stickers = topBar(activity).findViewById(R.id.sticker_range_list);
        assertEquals(1, stickers.getAdapter().getItemCount());
        Drawable shown = ((ImageView) stickers.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.giftSticker)).getDrawable();
        assertTrue(shown instanceof GifDrawable);
        assertEquals(48, shown.getIntrinsicWidth());
    }

    /** The library's "My GIFs" list. */
    private static RecyclerView myGifs(GifLibraryActivity library) {
        for (Fragment page : library.getSupportFragmentManager().getFragments()) {
            if (page.getView() != null && page.getArguments().getInt("load_mode") == 0) {
                return page.getView().findViewById(R.id.rv_gif);
            }
        }
        return null;
    }

    @Test
    public void saveStartsTheShareScreenWithTheParam() throws Exception {
        VideoMainActivity activity = open(null);
        activity.findViewById(R.id.actionbar_save_textview).performClick();
        ShadowLooper.idleMainLooper(200, MILLISECONDS);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(0x102, started.requestCode);
        assertEquals(VideoShareActivity.class.getName(), started.intent.getComponent().getClassName());
        VideoConvertParam param = started.intent.getParcelableExtra("param");
        assertNotNull(param);
        assertEquals(1, param.inputResList.size());
        assertEquals(8000, param.inputResList.get(0).durationMs);

        VideoShareActivity progress = Robolectric.buildActivity(VideoShareActivity.class, started.intent).setup().get();
        assertTrue(((ImageView) progress.findViewById(R.id.loadingImage)).getDrawable() instanceof GifDrawable);
        assertEquals(ConvertService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
