/*
 * Tests lists whose entries are fetched from an OnlineStandInServer that serves files from a
 * temporary folder. For a GIF group, the first tap on the header downloads the group's zip and
 * hides its badge, and the second tap reports the selection and expands the group to three
 * entries. A failed download leaves neither the target folder nor its temporary zip behind, and
 * the group stays at one entry. For magic effects, the online.base.url property points the
 * repository at the server, a cached list is cleared by reflection, and the first remote row is
 * tapped twice in the same way. The server is stopped after each test.
 */
package com.weldalin.rythmapp.adapter;

import static com.cynefen.slideshow.GifTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.editor.base.lib.resource.magic.MagicPathResolver;
import com.editor.base.lib.resource.magic.MagicRepository;

import org.cynefen.lib.filter.gpu.gifsticker.PlusGifRes;
import org.cynefen.lib.filter.gpu.magicfinger.magic.MagicRes;
import org.cynefen.lib.filter.gpu.magicfinger.magic.MagicResManager;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.weldalin.rythmapp.R;

import lib.media.common.core.base.download.DownloadManager;
import stub.online.OnlineStandInServer;

@RunWith(RobolectricTestRunner.class)
public class OnlineListsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final List<Object> events = new ArrayList<>();
    /**
     * This field stays null when a test fails before starting the server, which is why stopServer
     * checks for null.
     */
    private OnlineStandInServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Only onEffectSelected records anything, so events holds selected positions and nothing from
     * long presses.
     */
    private GifEffectAdapter gifGroups(List<ArrayList<PlusGifRes>> groups) {
        GifEffectAdapter adapter = new GifEffectAdapter(activity, groups);
        adapter.setEffectListener(new GifEffectAdapter.EffectListener() {
            @Override
            public void onEffectSelected(int position) {
                events.add(position);
            }

            @Override
            public void onEffectLongPress(PlusGifRes res) {
            }

            @Override
            public void onLongPressRelease() {
            }
        });
        return adapter;
    }

    @Test
    public void anOnlineGifGroupIsDownloadedOnTheFirstTapAndOpensOnTheNext() throws Exception {
        File party = new File(folder.getRoot(), "gif/party");
        party.mkdirs();
        Files.write(new File(party, "a.gif").toPath(), new byte[]{1});
        Files.write(new File(party, "b.gif").toPath(), new byte[]{2});
        // Port 0 lets the server choose a free port, and getBaseUrl then supplies it to the URLs
        // below.
        server = new OnlineStandInServer(folder.getRoot()).start(0);
        File target = new File(activity.getFilesDir(), "gif/party");
        // The single entry carries the server's zip address for the party folder. The wait below
        // tracks that address through DownloadManager.
        ArrayList<PlusGifRes> group = new ArrayList<>(Arrays.asList(new PlusGifRes("party",
                server.getBaseUrl() + "/files/gif/party/a.gif", target.getPath(), 1, server.getBaseUrl() + "/zip/gif/party")));
        GifEffectAdapter adapter = gifGroups(new ArrayList<>(Arrays.asList(group)));
        // One row wide, so only the header is bound: a GIF child needs the native decoder.
        RecyclerView list = ListAdaptersTest.show(activity, adapter, 72);

        ListAdaptersTest.row(list, 0).performClick();
        // waitUntil polls until the zip URL is no longer being downloaded, so the file checks
        // below run after the download has ended.
        waitUntil(() -> !DownloadManager.getInstance().isDownloading(group.get(0).getZipUrl()));
        // b.gif only exists locally if the served zip held both files written into the party
        // folder.
        assertTrue(new File(target, "b.gif").isFile());
        assertEquals(View.GONE, ListAdaptersTest.row(list, 0).findViewById(R.id.v_badge).getVisibility());
        // The tap that starts a download reports no selection.
        assertTrue(events.isEmpty());

        ListAdaptersTest.row(list, 0).performClick();
        // The second tap reports position 0, and the group list grows from 1 to 3 entries, with
        // b.gif at index 2.
        assertEquals(Arrays.asList(0), events);
        assertEquals(3, adapter.getItemCount());
        assertEquals("b.gif", group.get(2).getName());
    }

    @Test
    public void aFailedGifDownloadLeavesTheGroupClosed() throws Exception {
        // Nothing is written under gif/gone, so the zip request for that folder has nothing to
        // serve.
        server = new OnlineStandInServer(folder.getRoot()).start(0);
        File target = new File(activity.getFilesDir(), "gif/gone");
        final ArrayList<PlusGifRes> group = new ArrayList<>(Arrays.asList(new PlusGifRes("gone",
                "", target.getPath(), 1, server.getBaseUrl() + "/zip/gif/gone")));
        GifEffectAdapter adapter = gifGroups(new ArrayList<>(Arrays.asList(group)));
        RecyclerView list = ListAdaptersTest.show(activity, adapter, 72);

        ListAdaptersTest.row(list, 0).performClick();
        common.res.gif.online.manager.download.GifResDownloadManager downloads =
                new common.res.gif.online.manager.download.GifResDownloadManager(activity);
        // The wait asks this manager whether the group's entry is still downloading, and only
        // continues once it is not.
        waitUntil(() -> !downloads.isDownloading(group.get(0)));

        // After the failure, neither the target folder nor the partial ".zip.tmp" file remains.
        assertTrue(!target.exists() && !new File(target + ".zip.tmp").exists());
        assertEquals(View.GONE, ListAdaptersTest.row(list, 0).findViewById(R.id.v_badge).getVisibility());
        // The count stays at 1, which shows the group was not expanded.
        assertEquals(1, adapter.getItemCount());
        assertTrue(events.isEmpty());
    }

    @Test
    public void anOnlineMagicIsDownloadedOnTheFirstTapAndSelectedOnTheNext() throws Exception {
        File aurora = new File(folder.getRoot(), "magic/aurora");
        aurora.mkdirs();
        Files.write(new File(aurora, "config.json").toPath(), ("{\"name\":\"aurora\",\"img_prefix\":\"f\",\"img_postfix\":\".png\","
                + "\"count\":1,\"fps\":12,\"scale\":0.5,\"radio\":2,\"mode\":1,\"gravity\":\"CENTER\",\"icon\":\"icon.png\"}").getBytes("UTF-8"));
        Files.write(new File(aurora, "f0.png").toPath(), new byte[]{1});
        server = new OnlineStandInServer(folder.getRoot()).start(0);
        // The property points the online lists at this server. The finally block clears it so that
        // later tests do not inherit it.
        System.setProperty("online.base.url", server.getBaseUrl());
        // The repository keeps the first list it read; this test's server must be read afresh.
        java.lang.reflect.Field cached = MagicRepository.class.getDeclaredField("magics");
        cached.setAccessible(true);
        cached.set(MagicRepository.getInstance(), null);
        try {
            MagicResManager.init(activity);
            MagicResAdapter adapter = new MagicResAdapter(activity);
            // The count is taken before the remote entries arrive. The rows from position bundled
            // onward are the ones loaded from the server, and the first of them is tapped.
            int bundled = adapter.getItemCount();
            waitUntil(() -> adapter.getItemCount() > bundled);
            adapter.setOnMagicResSelectedListener(events::add);
            RecyclerView list = ListAdaptersTest.show(activity, adapter, 72);
            // Scrolling there makes the first remote row laid out, so its view holder can be
            // found.
            list.scrollToPosition(bundled);
            MagicRes remote = MagicRepository.getInstance().getMagicResList().get(0);
            MagicPathResolver resolver = new MagicPathResolver(activity);

            ListAdaptersTest.row(list, bundled).performClick();
            // The download counts as done only when the resolver reports the effect as available
            // and no longer downloading.
            waitUntil(() -> resolver.isAvailable(remote) && !resolver.isDownloading(remote));
            assertTrue(events.isEmpty());

            ListAdaptersTest.row(list, bundled).performClick();
            MagicRes selected = (MagicRes) events.get(0);
            assertEquals("aurora", selected.getMagicName());
            // prefix and postfix come from img_prefix and img_postfix in the served config.json,
            // which shows the downloaded config was parsed.
            assertEquals("f", selected.prefix);
            assertEquals(".png", selected.postfix);
        } finally {
            System.clearProperty("online.base.url");
        }
    }
}
