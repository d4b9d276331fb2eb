/*
 * Tests MusicActivity against an OnlineStandInServer that serves one track, beat.wav, under
 * music/Pop. openStore writes the track with marked first and last bytes, deletes any earlier
 * local copy, starts the server, points online.base.url at it and opens the library with the
 * rhythm extra. downloaded waits for both tabs, taps the online list's first row and waits for an
 * identical local file. The tests then choose that track through EventBus, play a preview without
 * the list losing its height, and open the library against a closed port, where only the Local tab
 * remains. After each test the server is stopped and the property is cleared.
 */
package com.weldalin.rythmapp.nm;

import static com.cynefen.slideshow.GifTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cynefen.videoeditor.material.store.music.MusicPathResolver;
import com.google.android.material.tabs.TabLayout;
import com.weldalin.rythmapp.R;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stub.online.OnlineStandInServer;

@RunWith(RobolectricTestRunner.class)
public class MusicStoreTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    public static class Chosen {
        final List<MusicChosenEvent> events = new ArrayList<>();

        @Subscribe
        public void onChosen(MusicChosenEvent event) {
            events.add(event);
        }
    }

    /**
     * openStore sets the first byte to 'R' and the last to 7 in these 20000 bytes, so a download
     * that is cut short or shifted fails the byte comparison.
     */
    private final byte[] track = new byte[20000];
    private OnlineStandInServer server;

    /** The library (from the rhythm screen) on the stand-in server's one track, downloaded: its list. */
    private RecyclerView downloaded(MusicActivity activity) throws Exception {
        TabLayout tabs = activity.findViewById(R.id.tabPanel);
        // The tabs load asynchronously, and two tabs mean the online list has arrived.
        waitUntil(() -> tabs.getTabCount() == 2);
        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertEquals(1, pager.getCurrentItem());
        RecyclerView page = null;
        // The loop keeps the last RecyclerView child it finds instead of relying on the pager's
        // child order.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof RecyclerView) {
                page = (RecyclerView) pager.getChildAt(i);
            }
        }
        // The list is copied into a final local so the lambdas below can use it.
        RecyclerView list = page;
        layout(list);
        View row = list.getChildAt(0);
        // Before the download, the row shows readyIcon.
        assertEquals(View.VISIBLE, row.findViewById(R.id.readyIcon).getVisibility());

        row.performClick();
        File local = new File(local(activity, list));
        // layout returns true so it can sit inside the condition, which re-lays the list on every
        // poll until the rebound row shows actionText.
        waitUntil(() -> local.isFile() && layout(list)
                && list.getChildAt(0).findViewById(R.id.actionText).getVisibility() == View.VISIBLE);
        assertArrayEquals(track, Files.readAllBytes(local.toPath()));
        return list;
    }

    /**
     * The fragment hosted in android.R.id.content maps the first row's bean to the local path the
     * download writes to.
     */
    private static String local(MusicActivity activity, RecyclerView list) {
        MusicFragment fragment = (MusicFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        return fragment.getLocalPath(((MusicFragment.MusicAdapter) list.getAdapter()).beans.get(0));
    }

    private MusicActivity openStore() throws Exception {
        File pop = new File(folder.getRoot(), "music/Pop");
        pop.mkdirs();
        track[0] = 'R';
        track[19999] = 7;
        Files.write(new File(pop, "beat.wav").toPath(), track);
        Files.write(new File(pop, "icon.png").toPath(), new byte[]{1});
        // the music folder stays from an earlier test of this class
        new File(new MusicPathResolver(RuntimeEnvironment.getApplication()).getMusicDir(), "beat.wav").delete();
        server = new OnlineStandInServer(folder.getRoot()).start(0);
        System.setProperty("online.base.url", server.getBaseUrl());
        return Robolectric.buildActivity(MusicActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MusicActivity.class).putExtra("rhythm", true)).setup().get();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
        // The property is cleared even when a test did not set it, so no test leaves it behind.
        System.clearProperty("online.base.url");
    }

    @Test
    public void storeTrackIsDownloadedFromTheServerAndChosen() throws Exception {
        Chosen chosen = new Chosen();
        // The subscriber is registered before the store opens so the event from the action tap is
        // caught. It is unregistered in finally so the default bus does not keep it across tests.
        EventBus.getDefault().register(chosen);
        try {
            MusicActivity activity = openStore();
            RecyclerView list = downloaded(activity);
            File local = new File(local(activity, list));

            list.getChildAt(0).findViewById(R.id.actionText).performClick();
            assertEquals(1, chosen.events.size());
            assertEquals(35, chosen.events.get(0).music.getType());
            // The chosen music points at the downloaded local file, not at the server URL.
            assertEquals(local.getPath(), chosen.events.get(0).music.getUrl());
            assertEquals("beat.wav", chosen.events.get(0).music.getName());
            // Choosing a track finishes the library screen.
            assertTrue(activity.isFinishing());
        } finally {
            EventBus.getDefault().unregister(chosen);
        }
    }

    @Test
    public void listKeepsItsHeightWhileATrackPreviews() throws Exception {
        MusicActivity activity = openStore();
        RecyclerView list = downloaded(activity);
        // This gives the downloaded file a 20000 ms duration so that ShadowMediaPlayer can prepare
        // it for the preview.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local(activity, list)), new ShadowMediaPlayer.MediaInfo(20000, 0));
        list.getChildAt(0).performClick();
        View panel = (View) activity.findViewById(R.id.playerNameView).getParent();
        View decor = activity.getWindow().getDecorView();
        // The whole window is laid out at 1080 by 1920 so that the preview panel and the pager get
        // real sizes to compare.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        assertEquals(View.VISIBLE, panel.getVisibility());
        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertTrue(pager.getHeight() > panel.getHeight());
        // The first row still has a height, and the pager ends above the panel's top, so the panel
        // does not cover the list.
        assertTrue(list.getChildAt(0).getHeight() > 0 && pager.getBottom() <= panel.getTop());
    }

    @Test
    public void withNothingListeningTheLibraryStillShowsTheLocalTab() throws Exception {
        // Binding port 0 on loopback and then closing the socket leaves a port with nothing
        // listening, so the online request fails.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("online.base.url", "http://127.0.0.1:" + closed.getLocalPort());
        }
        MusicActivity activity = Robolectric.buildActivity(MusicActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabPanel);
        // With the online load failed, the tab count settles at 1.
        waitUntil(() -> tabs.getTabCount() == 1);
        assertEquals("Local", ((TextView) tabs.getTabAt(0).getCustomView().findViewById(R.id.tabTextView)).getText().toString());
    }

    /**
     * The method always returns true so it can be used inside waitUntil conditions. It runs posted
     * work and then lays the list out at 1000 by 1500.
     */
    private static boolean layout(RecyclerView list) {
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 1500);
        return true;
    }
}
