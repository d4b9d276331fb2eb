/*
 * Runs the online GIF screens against an OnlineStandInServer that serves files from the temporary
 * folder. Its base URL reaches the app through the online.base.url system property, which tearDown
 * clears before stopping the server and Glide. serve writes a small GIF under a relative path. The
 * tests wait for GiphyActivity or the group store to fill, click download buttons and run
 * GifDownloadService by hand. They then check adapter states, Gif_ResourceInfo rows, toasts,
 * dialogs, and the result intents that carry a pick back through GifLibraryActivity.
 */
package com.cynefen.slideshow.activity;

import static com.cynefen.slideshow.GifTestSupport.clearGifs;
import static com.cynefen.slideshow.GifTestSupport.tap;
import static com.cynefen.slideshow.GifTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cynefen.slideshow.database.GifLibrary;
import com.cynefen.slideshow.database.GifSQLiteDBHelper;
import com.cynefen.slideshow.gif.GifDownloadService;
import com.cynefen.slideshow.widget.GiphyAdapter;
import com.google.android.material.tabs.TabLayout;

import gifkit.core.common.util.DownloadDirUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.videoplus.musicvideo.slideshowtemp.R;

import stub.online.OnlineStandInServer;

@RunWith(RobolectricTestRunner.class)
public class OnlineGifTest {
    /**
     * These bytes are written to every served file, and a finished download must match them
     * exactly.
     */
    private static final byte[] GIF = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0, 0, 0, ';'};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private OnlineStandInServer server;

    @Before
    public void setUp() throws Exception {
        clearGifs(context);
        // Port 0 lets the server take a free port; its base URL is then handed to the app through
        // the system property.
        server = new OnlineStandInServer(folder.getRoot()).start(0);
        System.setProperty("online.base.url", server.getBaseUrl());
    }

    @After
    public void tearDown() {
        System.clearProperty("online.base.url");
        server.stop();
        Glide.tearDown();
    }

    /**
     * A file at giphy/cat.gif under folder is listed by the server as the base URL plus
     * /files/giphy/cat.gif.
     */
    private File serve(String path) throws Exception {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), GIF);
        return file;
    }

    private static GiphyAdapter giphyAdapter(Activity activity, int count) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.rv_giphy);
        // The list fills asynchronously, so the expected item count is awaited before the adapter
        // is returned.
        waitUntil(() -> list.getAdapter().getItemCount() == count);
        return (GiphyAdapter) list.getAdapter();
    }

    private static View downloadButton(Activity activity, int position) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.rv_giphy);
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        // item_download is the row's download button.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_download);
    }

    /** Runs the download the item's button asked for, as the system would start the service. */
    private Intent runDownload() {
        // The click only requests the service. The intent must resolve to GifDownloadService,
        // which is then created and started with start id 1 so the download runs.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GifDownloadService.class.getName(),
                context.getPackageManager().resolveService(request, 0).serviceInfo.name);
        Robolectric.buildService(GifDownloadService.class, request).create().startCommand(0, 1);
        return request;
    }

    /** Taps a store button of the library's "My GIFs" page and opens the store it starts. */
    @SuppressWarnings("unchecked")
    private static Activity openFromLibrary(GifLibraryActivity library, int button) throws Exception {
        // The store is started for a result, so its intent is peeked rather than taken and can
        // later be matched through receiveResult.
        library.adapter.getFragment().getView().findViewById(button).performClick();
        Intent store = shadowOf(library).peekNextStartedActivityForResult().intent;
        // The store's class is read from the intent's component, so the same helper serves both
        // store buttons.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(store.getComponent().getClassName());
        return Robolectric.buildActivity(type, store).setup().get();
    }

    @Test
    public void giphyShowsTrendingThenTheSearchResults() throws Exception {
        serve("giphy/cat.gif");
        serve("giphy/dog.gif");
        GiphyActivity giphy = Robolectric.buildActivity(GiphyActivity.class).setup().get();

        GiphyAdapter adapter = giphyAdapter(giphy, 2);
        // Trending lists the served files, and each item's icon URL equals its file URL. State 2
        // is the not-yet-downloaded state here; it turns to 0 once a download completes.
        assertEquals(server.getBaseUrl() + "/files/giphy/cat.gif", adapter.getItem(0).getUrl());
        assertEquals(adapter.getItem(0).getUrl(), adapter.getItem(0).getIconUrl());
        assertEquals(2, adapter.getItem(0).getDownloadState());
        // The loading dialog must be closed once the results arrive.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        Toolbar toolbar = giphy.findViewById(R.id.toolbar);
        // The search item appears only once the menu is built, so it is awaited before the query
        // is submitted.
        waitUntil(() -> toolbar.getMenu().findItem(R.id.search) != null);
        ((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).setQuery("dog", true);

        // Submitting dog narrows the same adapter to the single matching file.
        waitUntil(() -> adapter.getItemCount() == 1 && adapter.getItem(0).getName().equals("dog"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void giphyReportsAnUnreachableServer() throws Exception {
        // With the server stopped, the activity shows connect_failed, closes its dialog and lists
        // nothing; the server is started again at the end.
        server.stop();
        GiphyActivity giphy = Robolectric.buildActivity(GiphyActivity.class).setup().get();

        waitUntil(() -> context.getString(R.string.connect_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, giphyAdapter(giphy, 0).getItemCount());
        server.start(0);
    }

    @Test
    public void aGiphyDownloadIsPickedAndReturnedByTheLibrary() throws Exception {
        serve("giphy/cat.gif");
        // A partial file of an earlier download, which the server does not continue.
        File target = new File(DownloadDirUtils.getDownloadDir(context, "GIPHY"), "cat");
        Files.write(target.toPath(), new byte[]{9, 9, 9});
        GifLibraryActivity library = Robolectric.buildActivity(GifLibraryActivity.class).setup().get();
        // The library's first page and its view appear after setup, so both are awaited before the
        // store button is clicked.
        waitUntil(() -> library.adapter.getFragment() != null && library.adapter.getFragment().getView() != null);
        GiphyActivity giphy = (GiphyActivity) openFromLibrary(library, R.id.btn_store);
        GiphyAdapter adapter = giphyAdapter(giphy, 1);

        downloadButton(giphy, 0).performClick();
        Intent request = runDownload();
        assertEquals(3L, request.getLongExtra("offset", 0));

        // State 0 marks the item as downloaded. Its path becomes the target, and a row with that
        // path and the title cat is stored.
        waitUntil(() -> adapter.getItem(0).getDownloadState() == 0);
        assertArrayEquals(GIF, Files.readAllBytes(target.toPath()));
        assertEquals(target.getPath(), adapter.getItem(0).getPath());
        try (Cursor row = GifSQLiteDBHelper.getInstance(context).getReadableDatabase().query("Gif_ResourceInfo", null,
                "title='cat' AND download_state=0 AND _data=?", new String[]{target.getPath()}, null, null, null)) {
            assertEquals(1, row.getCount());
        }

        // A tap on the downloaded item sets RESULT_OK. The store's result is then fed back to the
        // library, which finishes with filePath set to the target and fileType 1.
        tap(giphy.findViewById(R.id.rv_giphy), 0);
        assertEquals(Activity.RESULT_OK, shadowOf(giphy).getResultCode());
        shadowOf(library).receiveResult(shadowOf(library).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, shadowOf(giphy).getResultIntent());
        assertTrue(library.isFinishing());
        assertEquals(target.getPath(), shadowOf(library).getResultIntent().getStringExtra("filePath"));
        assertEquals(1, shadowOf(library).getResultIntent().getIntExtra("fileType", 0));
    }

    @Test
    public void aFailedDownloadShowsTheDownloadButtonAgain() throws Exception {
        File cat = serve("giphy/cat.gif");
        GiphyActivity giphy = Robolectric.buildActivity(GiphyActivity.class).setup().get();
        GiphyAdapter adapter = giphyAdapter(giphy, 1);
        // The file is deleted after the list is filled, so the later download request fails.
        cat.delete();

        View button = downloadButton(giphy, 0);
        button.performClick();
        // The button hides as soon as the download is requested and must come back once the
        // download fails.
        assertEquals(View.GONE, button.getVisibility());
        runDownload();

        waitUntil(() -> button.getVisibility() == View.VISIBLE);
        // Not downloaded again, so the row keeps its download button when it is bound anew.
        assertEquals(2, adapter.getItem(0).getDownloadState());
    }

    @Test
    public void aFinishedDownloadIsStoredUnderItsPathUnchanged() throws Exception {
        serve("giphy/cat.gif");
        GiphyActivity giphy = Robolectric.buildActivity(GiphyActivity.class).setup().get();
        giphyAdapter(giphy, 1);
        // The directory name holds a quote, brackets, a percent sign and an underscore, and the
        // row must still be found with exactly this path and title.
        String dir = folder.newFolder("it's [gifs] 100%_").getPath();

        // A finished download of the served file into dir as it's.gif is announced by this
        // broadcast alone, with progress 100 and state true, and no service is run.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("picsjoin.intent.action.UPDATE_PROGRESS")
                .putExtra("url", server.getBaseUrl() + "/files/giphy/cat.gif").putExtra("progress", 100)
                .putExtra("state", true).putExtra("fileDir", dir).putExtra("fileName", "it's.gif"));

        // The row is looked up with bound arguments, so the quote in the name needs no escaping in
        // the query.
        waitUntil(() -> {
            try (Cursor row = GifSQLiteDBHelper.getInstance(context).getReadableDatabase().query("Gif_ResourceInfo",
                    null, "_data=? AND title=?", new String[]{new File(dir, "it's.gif").getPath(), "it's.gif"}, null, null, null)) {
                return row.getCount() == 1;
            }
        });
    }

    /** The names that the store's page of the group lists. */
    private static List<String> groupNames(Activity store, String group) {
        // Gathers item names from every page that has a view and whose group argument equals
        // group.
        List<String> names = new ArrayList<>();
        for (Fragment page : ((FragmentActivity) store).getSupportFragmentManager().getFragments()) {
            if (page.getView() != null && group.equals(page.getArguments().getString("group"))) {
                GiphyAdapter adapter = (GiphyAdapter) ((RecyclerView) page.getView().findViewById(R.id.rv_gif)).getAdapter();
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    names.add(adapter.getItem(i).getName());
                }
            }
        }
        return names;
    }

    @Test
    public void theGroupStoreShowsTheSyncedGroups() throws Exception {
        serve("gif/animals/cat.gif");
        serve("gif/animals/icon.png");
        // Of these four files, three valid rows are awaited after GifLibrary.init syncs them, and
        // both groups must later list their own cat.gif.
        serve("gif/food/pie.gif");
        // The same file name in two groups.
        serve("gif/food/cat.gif");
        GifLibrary.init(context);
        waitUntil(() -> {
            try (Cursor rows = GifSQLiteDBHelper.getInstance(context).getReadableDatabase()
                    .query("Gif_ResourceInfo", null, "valid=1", null, null, null, null)) {
                return rows.getCount() == 3;
            }
        });
        GifLibraryActivity library = Robolectric.buildActivity(GifLibraryActivity.class).setup().get();
        waitUntil(() -> library.adapter.getFragment() != null && library.adapter.getFragment().getView() != null);
        Activity store = openFromLibrary(library, R.id.btn_self_store);

        TabLayout tabs = store.findViewById(R.id.tab);
        // One tab per served group, animals first and food second, with the loading dialog closed.
        waitUntil(() -> tabs.getTabCount() == 2);
        assertEquals("animals", tabs.getTabAt(0).getText().toString());
        assertEquals("food", tabs.getTabAt(1).getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        tabs.getTabAt(1).select();
        waitUntil(() -> groupNames(store, "food").contains("cat.gif") && groupNames(store, "animals").contains("cat.gif"));
        RecyclerView groupList = store.findViewById(R.id.viewpager).findViewById(R.id.rv_gif);
        waitUntil(() -> groupList.findViewHolderForAdapterPosition(0) != null);
        // Before any download, the row shows its download button and the page's fl_button stays
        // hidden.
        assertEquals(View.VISIBLE, groupList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_download).getVisibility());
        assertEquals(View.GONE, ((View) groupList.getParent()).findViewById(R.id.fl_button).getVisibility());

        // A downloaded GIF of a group is picked with a tap.
        ContentValues downloaded = new ContentValues();
        downloaded.put("download_state", 0);
        downloaded.put("_data", "/gifs/downloaded.gif");
        // Marks every row as downloaded at one path and signals the sync URI, so the page reloads
        // and hides the download button.
        GifSQLiteDBHelper.getInstance(context).getWritableDatabase().update("Gif_ResourceInfo", downloaded, null, null);
        context.getContentResolver().notifyChange(GifSQLiteDBHelper.SYNC_ONLINE_GIF_SIGNAL_URI, null);
        waitUntil(() -> groupList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_download).getVisibility() == View.GONE);
        tap(groupList, 0);
        // Tapping a downloaded GIF finishes the store with that GIF's path as its result.
        assertTrue(store.isFinishing());
        assertEquals("/gifs/downloaded.gif", shadowOf(store).getResultIntent().getStringExtra("filePath"));
        store.finish();

        // A group the server no longer lists leaves the store.
        new File(folder.getRoot(), "gif/food/pie.gif").delete();
        new File(folder.getRoot(), "gif/food/cat.gif").delete();
        new File(folder.getRoot(), "gif/food").delete();
        GifLibrary.init(context);
        waitUntil(() -> tabs.getTabCount() == 1);
    }
}
