/*
 * Drives the photo slideshow editor under Robolectric. Each test writes blank square PNGs to the
 * app's cache dir, starts PhotoMainActivity on them through the "image_data" extra, then clicks
 * views and runs the main looper. The tests check four things: that each main-bar tool stacks its
 * panel on photo_container and that back presses remove it, that the strip's picture reaches the
 * application's image cache, that the seek bar tracks playback after a panel closes, and that save
 * starts the share screen with a VideoConvertParam. Most clicks are followed by an idle of the
 * main looper, so posted work runs before the next check.
 */
package com.weldalin.rythmapp.activity;

import static com.cynefen.slideshow.GifTestSupport.awaitRenderThread;
import static com.cynefen.slideshow.GifTestSupport.hold;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cynefen.videoeditor.widget.VideoImageShowView;
import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.application.RhythmApplication;
import com.weldalin.rythmapp.cache.CacheEntry;
import com.weldalin.rythmapp.widget2.PreViewSeekBar2;
import com.weldalin.rythmapp.widget2.StickerOpBar3;
import com.weldalin.rythmapp.widget2.opbar.ClipEditOpBar;
import com.weldalin.rythmapp.widget2.opbar.EffectOpBar2;
import com.weldalin.rythmapp.widget2.opbar.FilterOpBar2;
import com.weldalin.rythmapp.widget2.opbar.MagicFingerOpBar;
import com.weldalin.rythmapp.widget2.opbar.MagicOpBar2;
import com.weldalin.rythmapp.widget2.opbar.MusicOpBar2;
import com.weldalin.rythmapp.widget2.opbar.TimeOpBar;
import com.weldalin.rythmapp.widget2.opbar.VideoMainOpBar2;

import org.aurona.slideshow.save.VideoConvertParam;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordavia.lib.service.DMImageMediaItem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/** The slideshow editor opened with two photos, its tool menu and its save. */
@RunWith(RobolectricTestRunner.class)
public class PhotoMainActivityTest {

    private PhotoMainActivity open() throws IOException {
        // Two 16 px photos are the case in which the tests expect the preview to total 6000 ms.
        return open(2, 16);
    }

    /** Opens the editor on the given count of square photos, photo0.png and on, of the given size. */
    private PhotoMainActivity open(int count, int size) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<DMImageMediaItem> images = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Files are named by index in the shared cache dir, so each call overwrites any
            // earlier photo0.png at the same path.
            File file = new File(context.getCacheDir(), "photo" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // The pixels are left blank; only the 1200 px size in the decode test depends on
                // this bitmap's dimensions.
                Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            DMImageMediaItem item = new DMImageMediaItem();
            item.setPath(file.getAbsolutePath());
            images.add(item);
        }
        Intent intent = new Intent(context, PhotoMainActivity.class).putParcelableArrayListExtra("image_data", images);
        // setup() runs the activity through resume and its first layout, and the 100 ms idle then
        // runs what was posted during startup.
        PhotoMainActivity activity = Robolectric.buildActivity(PhotoMainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        return activity;
    }

    @Test
    public void eachToolOfTheMainBarOpensItsPanel() throws IOException {
        PhotoMainActivity activity = open();
        VideoImageShowView preview = activity.findViewById(R.id.videoshowview);
        // With two photos the preview is expected to total 6000 ms, the same figure the seek bar
        // test divides by.
        assertEquals(6000, preview.getTotalTimeMs());
        ViewGroup container = activity.findViewById(R.id.photo_container);
        // Before any tool is opened, the container's first child is the main bar, and panels are
        // stacked above it.
        assertTrue(container.getChildAt(0) instanceof VideoMainOpBar2);

        RecyclerView tools = activity.findViewById(R.id.list_main_tool);
        // The array follows the tool list's adapter order, so panels[i] is the panel expected from
        // the tool at position i.
        Class<?>[] panels = {MagicOpBar2.class, MagicFingerOpBar.class, EffectOpBar2.class, MusicOpBar2.class,
                FilterOpBar2.class, TimeOpBar.class, ClipEditOpBar.class, StickerOpBar3.class};
        for (int i = 0; i < panels.length; i++) {
            // Scrolling and idling first makes sure row i is bound, since
            // findViewHolderForAdapterPosition returns null for a row that is not laid out.
            tools.scrollToPosition(i);
            ShadowLooper.idleMainLooper(100, MILLISECONDS);
            tools.findViewHolderForAdapterPosition(i).itemView.performClick();
            // The panel just opened is the container's last child.
            assertEquals(panels[i], container.getChildAt(container.getChildCount() - 1).getClass());
            activity.onBackPressed();
            ShadowLooper.idleMainLooper(100, MILLISECONDS);
            // After two back presses, with the looper run between them, the container is expected
            // to hold only the main bar, so each iteration starts from the same state.
            activity.onBackPressed();
            assertEquals(1, container.getChildCount());
        }
    }

    @Test
    public void aLargePhotoIsDecodedForTheStripAtLeastAsWideAsATile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // One 1200 px photo, far wider than a strip tile, so the decoded size in the cache can be
        // compared with a tile.
        PhotoMainActivity activity = open(1, 1200);
        File file = new File(context.getCacheDir(), "photo0.png");
        View strip = activity.findViewById(R.id.seekBar);
        CacheEntry decoded = null;
        // Polls up to 300 times, each time sleeping 10 ms and running the looper 10 ms, until the
        // cache holds an entry keyed by the photo path's hashCode; if none appears, decoded stays
        // null and the assertion fails on it.
        for (int i = 0; i < 300 && decoded == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, MILLISECONDS);
            decoded = ((RhythmApplication) context).getImageCache().get(file.getAbsolutePath().hashCode());
        }
        // The strip's tiles are two thirds of its height wide; the one decoded picture fills them all.
        assertTrue(decoded.bitmap.getWidth() >= strip.getHeight() * 2 / 3);
    }

    @Test
    public void theMainSeekBarFollowsPlaybackAgainAfterTheTimeOrStickerPanelCloses() throws IOException {
        PhotoMainActivity activity = open();
        VideoImageShowView preview = activity.findViewById(R.id.videoshowview);
        ViewGroup container = activity.findViewById(R.id.photo_container);
        RecyclerView tools = activity.findViewById(R.id.list_main_tool);
        PreViewSeekBar2 seekBar = activity.findViewById(R.id.seekBar);
        // Time (5) is closed by apply, Sticker (7) by back.
        int[][] panels = {{5, R.id.apply}, {7, R.id.back}};
        for (int[] panel : panels) {
            tools.scrollToPosition(panel[0]);
            ShadowLooper.idleMainLooper(100, MILLISECONDS);
            tools.findViewHolderForAdapterPosition(panel[0]).itemView.performClick();
            // The closing button is looked up inside the panel just opened, which is the
            // container's last child.
            container.getChildAt(container.getChildCount() - 1).findViewById(panel[1]).performClick();
            // The 1000 ms idle lets playback advance after the panel closes, so the check sees a
            // moving position.
            ShadowLooper.idleMainLooper(1000, MILLISECONDS);

            assertTrue(preview.isPlaying());
            // The seek bar is expected to show the played fraction of the 6000 ms total; for
            // example, at 1500 ms it should read 0.25, within 0.01.
            assertEquals(preview.getCurPlayMs() / 6000f, seekBar.getSeekBarPosition(), 0.01f);
        }
    }

    @Test
    public void saveOpensTheShareScreenWithTheExportParam() throws IOException {
        PhotoMainActivity activity = open();
        activity.findViewById(R.id.toolbar_save).performClick();
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        Intent share = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.weldalin.rythmapp.activity.VideoShareActivity", share.getComponent().getClassName());
        // The default of true means this passes only if the extra is present and set to false.
        assertFalse(share.getBooleanExtra("isSaved", true));
        VideoConvertParam param = share.getParcelableExtra("param");
        // One input is expected for each of the two photos.
        assertEquals(2, param.inputResList.size());
        assertTrue(param.outputPath.endsWith(".mp4"));
        // A second lookup returning null shows that save started exactly one activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void aBundledMagicAndFilterPickedInTheirBarsReachTheExportParam() throws Exception {
        PhotoMainActivity activity = open();
        ViewGroup container = activity.findViewById(R.id.photo_container);
        RecyclerView tools = activity.findViewById(R.id.list_main_tool);
        // Position 0 is bound without a scroll, and it opens the magic bar.
        tools.findViewHolderForAdapterPosition(0).itemView.performClick();
        View magicBar = container.getChildAt(container.getChildCount() - 1);
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        RecyclerView magics = magicBar.findViewById(R.id.magic_icons);
        magics.findViewHolderForAdapterPosition(0).itemView.performClick();
        View surface = activity.findViewById(R.id.preview_surface);
        // The test waits on the preview's render thread between the down and the up, so the press
        // is handled there before the release.
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        awaitRenderThread(activity.findViewById(R.id.videoshowview));
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        magicBar.findViewById(R.id.apply).performClick();
        ShadowLooper.idleMainLooper(100, MILLISECONDS);

        // Position 4 is the filter tool, as in the panel order of the first test.
        tools.findViewHolderForAdapterPosition(4).itemView.performClick();
        View filterBar = container.getChildAt(container.getChildCount() - 1);
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        // On first use the filter tip has opened the leak group.
        RecyclerView filters = filterBar.findViewById(R.id.recycler_view);
        // The icon of row 1 is held for 500 ms, and the undo button is then expected to be
        // visible.
        View held = filters.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_plus_filter_item_icon);
        hold(held, 500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preview_undo).getVisibility());
        filterBar.findViewById(R.id.apply).performClick();
        ShadowLooper.idleMainLooper(100, MILLISECONDS);

        activity.findViewById(R.id.toolbar_save).performClick();
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        VideoConvertParam param = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra("param");
        // The export is expected to carry exactly one magic track, named glow_ring, and one filter
        // whose end time is positive.
        assertEquals(1, param.particleTracks.size());
        assertEquals("glow_ring", param.particleTracks.get(0).getMagicBean().getMagicName());
        assertEquals(1, param.filterHelpers.size());
        assertTrue(param.filterHelpers.get(0).createFilter(activity).getEndTime() > 0);
    }
}
