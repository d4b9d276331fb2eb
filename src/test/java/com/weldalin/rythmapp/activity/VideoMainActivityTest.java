/*
 * Drives the video editor under Robolectric on one empty temp file described as an 8000 ms video,
 * opening it directly on a chosen tool through the "func" extra. The tool bar on top is found as
 * the last child of rl_root. Each export check clicks save and reads the VideoConvertParam from
 * the intent the editor starts for a result. The tests cover switching bars, picking a GIF in the
 * library activity and feeding the result back, dragging and pinching a sticker on the canvas, a
 * magic-finger stroke, a held effect, and a magic with a filter, each traced into the export. The
 * controller is kept in a field so @After can destroy the editor after every test.
 */
package com.weldalin.rythmapp.activity;

import static com.cynefen.slideshow.GifTestSupport.awaitRenderThread;
import static com.cynefen.slideshow.GifTestSupport.hold;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cynefen.slideshow.GifTestSupport;
import com.cynefen.slideshow.activity.GifLibraryActivity;
import com.cynefen.videoeditor.widget.VideoImageShowView;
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
import org.cynefen.lib.filter.gpu.magicfinger.model.MagicFingerManager;
import org.cynefen.lib.filter.gpu.magicfinger.model.ParticleTrack;
import org.cynefen.slideshow.filter.effect.SpecialEffectRes;
import org.cynefen.slideshow.save.ConvertService;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.nordavia.lib.media.DMMediaItemRes;
import org.nordavia.lib.sticker.drawonview.DMStickerCanvasView;
import org.photoart.lib.video.service.BMVideoMediaItem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import pl.droidsonroids.gif.GifDrawable;

/** The video editor opened on one picked video: tools, sticker library and save. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GifTestSupport.ShadowRouteClassUtils.class, instrumentedPackages = "com.alibaba.android.arouter.utils")
public class VideoMainActivityTest {
    /**
     * Each test gets a fresh folder, so clip.mp4 and the GIF files never clash across tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by open and destroyed by close after each test.
     */
    private ActivityController<VideoMainActivity> editor;

    /** Closes the editor as the user leaves it, which releases the shared sticker list. */
    @After
    public void close() {
        editor.destroy();
    }

    private VideoMainActivity open(ToolAdapter.ToolType func) throws Exception {
        BMVideoMediaItem video = new BMVideoMediaItem();
        // newFile creates an empty file; the editor is given only its path and the metadata below.
        video.setPath(folder.newFile("clip.mp4").getPath());
        // The first value, 8000, is what the export later reports as the input's durationMs.
        video.setMetadata(8000, 640, 360, 0, 25, 1000000);
        ArrayList<DMMediaItemRes> items = new ArrayList<>();
        items.add(video);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoMainActivity.class)
                .putParcelableArrayListExtra("video_and_image", items)
                .putExtra("func", func);
        // setup() runs the lifecycle through resume, and the idle runs posted work; the first test
        // expects the func tool's bar to be on top as soon as this returns.
        editor = Robolectric.buildActivity(VideoMainActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return editor.get();
    }

    private static View topBar(VideoMainActivity activity) {
        RelativeLayout root = activity.findViewById(R.id.rl_root);
        // The bar on top is the root layout's last child, so this relies on opened bars being
        // added after the rest of the layout.
        return root.getChildAt(root.getChildCount() - 1);
    }

    @Test
    public void eachToolOpensItsBar() throws Exception {
        VideoMainActivity activity = open(ToolAdapter.ToolType.MAGIC);
        assertTrue(topBar(activity) instanceof MagicOpBar);
        // opBar is read by reflection so that postMenuSelection can be called directly, without
        // tapping the menu.
        VideoMainOpBar opBar = ReflectionHelpers.getField(activity, "opBar");
        Object[][] bars = {{ToolAdapter.ToolType.FINGER, MagicFingerOpBar.class},
                {ToolAdapter.ToolType.EFFECT, EffectOpBar.class}, {ToolAdapter.ToolType.MUSIC, MusicOpBar.class},
                {ToolAdapter.ToolType.FILTER, FilterOpBar.class}, {ToolAdapter.ToolType.STICKER, StickerOpBar3.class},
                {ToolAdapter.ToolType.EDIT, AspectOpBar.class}};
        for (Object[] bar : bars) {
            opBar.postMenuSelection((ToolAdapter.ToolType) bar[0]);
            // The selection is posted, so the looper must run before the top bar changes.
            ShadowLooper.idleMainLooper(500, MILLISECONDS);
            assertEquals(bar[1], topBar(activity).getClass());
        }
    }

    @Test
    public void aGifPickedFromTheLibraryIsListedInTheStickerBar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File star = folder.newFile("star.gif");
        // The app's own loading GIF resource is copied to a real file so the library has something
        // to list.
        try (InputStream gif = app.getResources().openRawResource(R.drawable.loading)) {
            Files.copy(gif, star.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The GIF table is cleared before the single insert, so the library's list holds only
        // star.gif, at position 0.
        GifTestSupport.clearGifs(app);
        GifTestSupport.insertGif(app, "star.gif", star.getPath(), null);
        VideoMainActivity activity = open(ToolAdapter.ToolType.STICKER);
        topBar(activity).findViewById(R.id.sticker_add_btn).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The library is started for a result, and the request code and intent are kept so the
        // result can be delivered later.
        assertEquals(0x201, started.requestCode);
        assertEquals(GifLibraryActivity.class.getName(), started.intent.getComponent().getClassName());

        GifLibraryActivity library = Robolectric.buildActivity(GifLibraryActivity.class, started.intent).setup().get();
        // The library is expected to open on its second page.
        assertEquals(1, ((ViewPager) library.findViewById(R.id.viewpager)).getCurrentItem());
        // myGifs returns null until the page's view exists, and row 0 may not be bound yet, so the
        // test waits for both.
        GifTestSupport.waitUntil(() -> myGifs(library) != null && myGifs(library).findViewHolderForAdapterPosition(0) != null);
        GifTestSupport.tap(myGifs(library), 0);
        // Tapping the GIF is expected to finish the library with a result intent.
        assertTrue(library.isFinishing());
        // receiveResult hands the library's result to the editor as the answer to the request
        // started with this intent, as if the user had come back.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(library).getResultIntent());
        ShadowLooper.idleMainLooper(500, MILLISECONDS);

        RecyclerView stickers = topBar(activity).findViewById(R.id.sticker_range_list);
        // One picked GIF gives one sticker row, whose image is a GifDrawable at the GIF's own
        // intrinsic width of 48.
        assertEquals(1, stickers.getAdapter().getItemCount());
        Drawable shown = ((ImageView) stickers.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.giftSticker)).getDrawable();
        assertTrue(shown instanceof GifDrawable);
        assertEquals(48, shown.getIntrinsicWidth());
    }

    /** The library's "My GIFs" list. */
    private static RecyclerView myGifs(GifLibraryActivity library) {
        for (Fragment page : library.getSupportFragmentManager().getFragments()) {
            // Only pages whose view exists are checked, and the "My GIFs" page is the one whose
            // load_mode argument is 0.
            if (page.getView() != null && page.getArguments().getInt("load_mode") == 0) {
                return page.getView().findViewById(R.id.rv_gif);
            }
        }
        return null;
    }

    private static VideoConvertParam save(VideoMainActivity activity) {
        activity.findViewById(R.id.actionbar_save_textview).performClick();
        // After the save click the looper runs for 200 ms; the next started activity then carries
        // the export in "param", and a second call would return a later intent instead.
        ShadowLooper.idleMainLooper(200, MILLISECONDS);
        return shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra("param");
    }

    private static void touch(View view, int action, float x, float y) {
        // A single-pointer event with down and event time 0 and no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void aPickedStickerIsOnTheCanvasAndMovesIntoTheExport() throws Exception {
        VideoMainActivity activity = open(ToolAdapter.ToolType.STICKER);
        topBar(activity).findViewById(R.id.sticker_add_btn).performClick();
        Intent library = shadowOf(activity).getNextStartedActivityForResult().intent;
        File gif = folder.newFile("pick.gif");
        // ImageIO writes a real 40x20 GIF, which is the sticker size the later corner check works
        // from.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "gif", gif);
        // A pick whose file is gone adds nothing.
        for (File picked : new File[]{new File(folder.getRoot(), "gone.gif"), gif}) {
            // The missing file is delivered first; a count of one below shows that it added
            // nothing and only pick.gif was added.
            shadowOf(activity).receiveResult(library, Activity.RESULT_OK, new Intent().putExtra("fileType", 1).putExtra("filePath", picked.getPath()));
        }
        VideoImageShowView preview = activity.findViewById(R.id.videoshowview);
        DMStickerCanvasView canvas = preview.getSfcView_faces();
        assertEquals(1, canvas.getStickersCount());

        // The down at (10, 10) falls inside the sticker, which starts at the canvas origin, and
        // the move to (40, 20) drags it by (30, 10).
        touch(canvas, MotionEvent.ACTION_DOWN, 10, 10);
        touch(canvas, MotionEvent.ACTION_MOVE, 40, 20);
        // A pinch from 20 to 40 px about (45, 20) doubles it.
        touch(canvas, MotionEvent.ACTION_DOWN, 35, 20);
        // The action carries pointer index 1 in its index bits, so the second finger is the one
        // going down.
        pinch(canvas, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 35, 55);
        pinch(canvas, MotionEvent.ACTION_MOVE, 25, 65);
        // The first finger lifts; the sticker follows the other one 5 px to the right.
        pinch(canvas, MotionEvent.ACTION_POINTER_UP, 25, 65);
        touch(canvas, MotionEvent.ACTION_MOVE, 70, 20);
        touch(canvas, MotionEvent.ACTION_UP, 70, 20);
        // The export's gifList holds the sticker, and its vertices are its corners in normalised
        // coordinates.
        float[] corners = save(activity).gifList.get(0).vertices;
        // The 40x20 sticker, moved from (0, 0) to (30, 10) of the canvas, doubled, then moved by
        // 5: its top corners are at (20, 0) and (100, 0).
        assertEquals(20f / canvas.getWidth() * 2 - 1, corners[4], 1e-4f);
        assertEquals(1f, corners[5], 1e-4f);
        assertEquals(100f / canvas.getWidth() * 2 - 1, corners[6], 1e-4f);
    }

    /** Two fingers on the line y = 20, at x0 and x1. */
    private static void pinch(View view, int action, float x0, float x1) {
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // A new PointerProperties has id 0, so only the second needs its id set for the two
        // fingers to differ.
        ids[1].id = 1;
        at[0].x = x0;
        at[1].x = x1;
        at[0].y = at[1].y = 20;
        // Builds a two-pointer event at time 0, with precision 1 and device, edge flags, source
        // and flags all 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void aFingerStrokeReachesTheExportAsFractionsOfThePreview() throws Exception {
        // The finger manager is a shared singleton, so it is cleared first to keep tracks from
        // other tests out of the count.
        MagicFingerManager.getInstance().clear();
        VideoMainActivity activity = open(ToolAdapter.ToolType.FINGER);
        VideoImageShowView preview = activity.findViewById(R.id.videoshowview);
        View surface = preview.findViewById(R.id.preview_surface);
        // Until a magic is picked a touch draws nothing.
        touch(surface, MotionEvent.ACTION_DOWN, 0, 0);
        touch(surface, MotionEvent.ACTION_UP, 0, 0);
        RecyclerView magics = topBar(activity).findViewById(R.id.rc_magic);
        magics.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Tapping the first magic row marks it as selected.
        assertTrue(magics.findViewHolderForAdapterPosition(0).itemView.isSelected());
        // The stroke is at a quarter of the width and half of the height, which the export is
        // expected to give back as the fractions 0.25 and 0.5.
        touch(surface, MotionEvent.ACTION_DOWN, surface.getWidth() / 4f, surface.getHeight() / 2f);
        // The test waits on the preview's render thread between the down and the up, so the press
        // is handled there before the release.
        awaitRenderThread(preview);
        touch(surface, MotionEvent.ACTION_UP, surface.getWidth() / 4f, surface.getHeight() / 2f);

        VideoConvertParam param = save(activity);
        assertEquals(1, param.particleTracks.size());
        ParticleTrack.Track point = param.particleTracks.get(0).getTracks().get(0);
        assertEquals(0.25f, point.point.x, 1e-4f);
        assertEquals(0.5f, point.point.y, 1e-4f);
    }

    @Test
    public void saveStartsTheShareScreenWithTheParam() throws Exception {
        VideoMainActivity activity = open(ToolAdapter.ToolType.EFFECT);
        // An effect held for about a second of the 8 s video
        RecyclerView effects = topBar(activity).findViewById(R.id.effect_list);
        // getChildAt(0) is the first row laid out, which holds the grid's first effect.
        View icon = effects.getChildAt(0).findViewById(R.id.item_effect_grid_img);
        long now = SystemClock.uptimeMillis();
        // The down uses now as its down time, and the up uses the clock after the 1000 ms idle,
        // because the looper idle advances Robolectric's uptime clock; together they make a hold
        // of about a second.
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
        // A second of the 8000 ms video is about 0.125 of it, so the effect is expected to show at
        // 0.1 and not at 0.5.
        assertTrue(effect.isShownAt(0.1f) && !effect.isShownAt(0.5f));

        // Starting the share screen with the same intent is expected to show the loading GIF and
        // start ConvertService.
        VideoShareActivity progress = Robolectric.buildActivity(VideoShareActivity.class, started.intent).setup().get();
        assertTrue(((ImageView) progress.findViewById(R.id.loadingImage)).getDrawable() instanceof GifDrawable);
        assertEquals(ConvertService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aBundledMagicAndFilterPickedInTheirBarsReachTheExportParam() throws Exception {
        VideoMainActivity activity = open(ToolAdapter.ToolType.MAGIC);
        View magicBar = topBar(activity);
        RecyclerView magics = magicBar.findViewById(R.id.list);
        // Row 1 of this bar's list is the pick whose name, spark_corner, the export reports below.
        magics.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The bundled magic brings its own size, which the preview's size button offers.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preview_size).getVisibility());
        View surface = activity.findViewById(R.id.preview_surface);
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        awaitRenderThread(activity.findViewById(R.id.videoshowview));
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        magicBar.findViewById(R.id.apply).performClick();
        ShadowLooper.idleMainLooper(500, MILLISECONDS);

        RecyclerView menu = activity.findViewById(R.id.main_menu_bar);
        // The menu's rows follow the ToolType order, so the ordinal of FILTER is its row.
        int filterTool = ToolAdapter.ToolType.FILTER.ordinal();
        // The test scrolls and then idles so the row is bound before its holder is looked up.
        menu.scrollToPosition(filterTool);
        ShadowLooper.idleMainLooper();
        menu.findViewHolderForAdapterPosition(filterTool).itemView.performClick();
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        View filterBar = topBar(activity);
        // On first use the filter tip has opened the leak group.
        RecyclerView filters = filterBar.findViewById(R.id.filter_list);
        // The icon of row 2 in filter_list is held for 500 ms, and the undo button is then
        // expected to be visible.
        View held = filters.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.item_plus_filter_item_icon);
        hold(held, 500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preview_undo).getVisibility());
        filterBar.findViewById(R.id.apply).performClick();
        ShadowLooper.idleMainLooper(500, MILLISECONDS);

        VideoConvertParam param = save(activity);
        // The export is expected to carry exactly one magic track, named spark_corner, and one
        // filter whose end time is positive.
        assertEquals(1, param.particleTracks.size());
        assertEquals("spark_corner", param.particleTracks.get(0).getMagicBean().getMagicName());
        assertEquals(1, param.filterHelpers.size());
        assertTrue(param.filterHelpers.get(0).createFilter(activity).getEndTime() > 0);
    }
}
