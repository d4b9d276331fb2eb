/*
 * Tests GifLibraryActivity over the GIF tables of GifSQLiteDBHelper; setUp empties them before
 * each test and Glide is torn down after it. Rows come from insertGif and
 * HistoryCursorLoader.updateHistory. Each test opens the activity, waits for the fragment's list
 * to bind and taps items, then checks files on disk, table counts or the intent that was started.
 * The cases are deletion in manage mode, the order of the recent tab, and opening the viewer from
 * home.
 */
package com.cynefen.slideshow.activity;

import static com.cynefen.slideshow.GifTestSupport.clearGifs;
import static com.cynefen.slideshow.GifTestSupport.insertGif;
import static com.cynefen.slideshow.GifTestSupport.tap;
import static com.cynefen.slideshow.GifTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cynefen.slideshow.GifTestSupport;
import com.cynefen.slideshow.database.GifSQLiteDBHelper;
import com.cynefen.slideshow.database.HistoryCursorLoader;
import com.cynefen.slideshow.widget.GifManageFragment;
import com.cynefen.slideshow.widget.StickerListAdapter;

import java.io.File;
import java.nio.file.Files;
import java.util.Optional;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.videoplus.musicvideo.slideshowtemp.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GifTestSupport.ShadowRouteClassUtils.class, instrumentedPackages = "com.alibaba.android.arouter.utils")
public class GifLibraryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        clearGifs(context);
    }

    @After
    public void tearDown() {
        Glide.tearDown();
    }

    private File gifFile(String name) throws Exception {
        File file = folder.newFile(name);
        // Each file gets three bytes so that it exists on disk and its deletion can be observed.
        Files.write(file.toPath(), new byte[]{'G', 'I', 'F'});
        return file;
    }

    private static RecyclerView listOf(GifManageFragment fragment) throws InterruptedException {
        RecyclerView list = fragment.getView().findViewById(R.id.rv_gif);
        // Waits until the first row is bound, so later taps find a view holder.
        waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        return list;
    }

    /**
     * Counts the rows of table that match selection; try-with-resources closes the cursor.
     */
    private static int count(Context context, String table, String selection, String... args) {
        try (Cursor cursor = GifSQLiteDBHelper.getInstance(context).getReadableDatabase()
                .query(table, null, selection, args, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void manageModeDeletesLocalGifsKeepsOnlineRowsAndGifsInUse() throws Exception {
        File local = gifFile("local.gif");
        File online = gifFile("online.gif");
        File used = gifFile("used.gif");
        insertGif(context, "local.gif", local.getPath(), null);
        insertGif(context, "online.gif", online.getPath(), "http://127.0.0.1/files/gif/a/online.gif");
        insertGif(context, "used.gif", used.getPath(), null);
        HistoryCursorLoader.updateHistory(context, local.getPath());
        // The used extra lists paths the caller has in use, and the activity must refuse to delete
        // them.
        Intent intent = new Intent(context, GifLibraryActivity.class).putExtra("used", new String[]{used.getPath()});
        GifLibraryActivity library = Robolectric.buildActivity(GifLibraryActivity.class, intent).setup().get();
        RecyclerView list = listOf(library.adapter.getFragment());

        // In manage mode, position 2 holds used.gif, and tapping it only raises the in-use hint.
        // Two taps at position 0 then delete local.gif and then online.gif, which moves up after
        // the first deletion.
        assertTrue(shadowOf(library).clickMenuItem(R.id.archive));
        tap(list, 2);
        assertEquals(context.getString(R.string.hint_material_used), ShadowToast.getTextOfLatestToast());
        tap(list, 0);
        tap(list, 0);
        // The results of deletion are awaited: both files are gone, local's history row is
        // removed, and the online row is kept with no path and download state 2.
        waitUntil(() -> !local.exists() && !online.exists());
        waitUntil(() -> count(context, "Gif_HistoryInfo", "_data=?", local.getPath()) == 0);
        waitUntil(() -> count(context, "Gif_ResourceInfo", "title='online.gif' AND _data IS NULL AND download_state=2") == 1);

        // Only used.gif stays listed, and the activity stays open.
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(used.exists());
        assertEquals(0, count(context, "Gif_ResourceInfo", "_data=?", local.getPath()));
        assertEquals(1, count(context, "Gif_ResourceInfo", "title='online.gif' AND _data IS NULL AND download_state=2"));
        assertFalse(library.isFinishing());
    }

    @Test
    public void theRecentTabListsTheLastPickFirst() throws Exception {
        insertGif(context, "a.gif", "/gifs/a.gif", null);
        insertGif(context, "b.gif", "/gifs/b.gif", null);
        insertGif(context, "never.gif", "/gifs/never.gif", null);
        // a is picked, then b, then a again, so the recent tab lists a before b with a only once;
        // never.gif was never picked and stays out.
        HistoryCursorLoader.updateHistory(context, "/gifs/a.gif");
        HistoryCursorLoader.updateHistory(context, "/gifs/b.gif");
        HistoryCursorLoader.updateHistory(context, "/gifs/a.gif");
        GifLibraryActivity library = Robolectric.buildActivity(GifLibraryActivity.class).setup().get();
        // The recent tab is the GifManageFragment whose load_mode argument is 1; it may attach
        // after setup, so its presence is awaited.
        Supplier<Optional<Fragment>> recentTab = () -> library.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof GifManageFragment && fragment.getArguments().getInt("load_mode") == 1).findFirst();
        waitUntil(() -> recentTab.get().isPresent());

        GifManageFragment recent = (GifManageFragment) recentTab.get().get();
        StickerListAdapter adapter = (StickerListAdapter) listOf(recent).getAdapter();
        assertEquals(2, adapter.getItemCount());
        assertEquals("a.gif", adapter.getItem(0).getName());
        assertEquals("b.gif", adapter.getItem(1).getName());
    }

    @Test
    public void fromHomeATapOpensTheViewer() throws Exception {
        File cat = gifFile("cat.gif");
        insertGif(context, "cat.gif", cat.getPath(), null);
        // With is_fromhome set, a tap opens the viewer with the file path and does not finish the
        // library.
        Intent intent = new Intent(context, GifLibraryActivity.class).putExtra("is_fromhome", true);
        GifLibraryActivity library = Robolectric.buildActivity(GifLibraryActivity.class, intent).setup().get();

        tap(listOf(library.adapter.getFragment()), 0);

        Intent viewer = shadowOf(library).getNextStartedActivity();
        assertEquals(cat.getPath(), viewer.getStringExtra("filePath"));
        assertFalse(library.isFinishing());
        // The viewer built from the started intent must show its GIF view.
        assertTrue(Robolectric.buildActivity(gifkit.core.viewer.ui.GifViewerActivity.class, viewer).setup().get().findViewById(R.id.gif_view).isShown());
    }
}
