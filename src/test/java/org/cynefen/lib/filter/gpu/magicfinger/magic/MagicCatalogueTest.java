/*
 * Checks the magic catalogue from two sources. MagicResManager first lists the magics bundled in
 * assets. Then a config.json and one frame are written under a temporary folder, which
 * OnlineStandInServer serves; the "online.base.url" system property points MagicRepository at the
 * server, and MagicPathResolver downloads the entry. loadMagics then returns the downloaded magic
 * with fields parsed from that config. The finally block stops the server and clears the property,
 * so nothing leaks into other tests.
 */
package org.cynefen.lib.filter.gpu.magicfinger.magic;

import static com.cynefen.slideshow.GifTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.editor.base.lib.resource.magic.MagicPathResolver;
import com.editor.base.lib.resource.magic.MagicRepository;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.online.OnlineStandInServer;

@RunWith(RobolectricTestRunner.class)
public class MagicCatalogueTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void listsAssetMagicsAndADownloadedOne() throws Exception {
        // init runs before getInstance, and the instance is then used for both the asset list and
        // the later loadMagics call.
        MagicResManager.init(context);
        MagicResManager manager = MagicResManager.getInstance(context);
        // The particle folders beside them have no scale or radio: they are the finger magic's.
        List<String> names = new ArrayList<>();
        for (MagicRes bundled : manager.getMagicList()) {
            names.add(bundled.getMagicName());
        }
        // Exactly these two asset magics, in this order.
        assertEquals(Arrays.asList("glow_ring", "spark_corner"), names);
        MagicRes ring = manager.getMagicRes(0);
        assertEquals("CENTER", ring.gravity);
        assertEquals("magic/glow_ring/tip.png", ring.tip);
        assertEquals(0, ring.resType);
        assertNotNull(ring.getCurrentBitmap(context, 1000f, 1150f));

        // The folder path, magic/aurora, follows the layout the server and the repository use for
        // an online magic.
        File online = new File(folder.getRoot(), "magic/aurora");
        online.mkdirs();
        Files.write(new File(online, "config.json").toPath(), ("{\"name\":\"aurora\",\"img_prefix\":\"f\",\"img_postfix\":\".png\","
                + "\"count\":2,\"fps\":12,\"scale\":0.5,\"radio\":2,\"mode\":1,\"gravity\":\"TOP_CENTER\",\"icon\":\"icon.png\",\"tip\":\"t.png\"}")
                .getBytes(StandardCharsets.UTF_8));
        // Three bytes are enough, since the test only checks that the file exists after the
        // download.
        Files.write(new File(online, "f0.png").toPath(), new byte[]{1, 2, 3});
        // The base URL is taken from the server after it starts, not fixed, and it feeds both the
        // property and the expected zipPath.
        OnlineStandInServer server = new OnlineStandInServer(folder.getRoot()).start(0);
        System.setProperty("online.base.url", server.getBaseUrl());
        try {
            MagicRepository.getInstance().init(context);
            MagicRes remote = MagicRepository.getInstance().getMagicResList().get(0);
            MagicPathResolver resolver = new MagicPathResolver(context);
            resolver.download(remote, null, context);
            // The download finishes asynchronously, so waitUntil polls until the resolver reports
            // it finished and available.
            waitUntil(() -> !resolver.isDownloading(remote) && resolver.isAvailable(remote));
            assertTrue(new File(resolver.getMagicDir(remote), "f0.png").isFile());

            final List<List<MagicRes>> loaded = new ArrayList<>();
            // The loaded list's add method is the callback; the test waits until the first list
            // arrives.
            manager.loadMagics(loaded::add);
            waitUntil(() -> !loaded.isEmpty());
            MagicRes downloaded = loaded.get(0).get(0);
            // resType 1 tells the downloaded magic apart from the asset one checked above, whose
            // resType is 0.
            assertEquals(1, downloaded.resType);
            assertEquals(12, downloaded.fps);
            assertEquals("TOP_CENTER", downloaded.gravity);
            // zipPath is the base URL followed by "/zip/magic/" and the magic's name.
            assertEquals(server.getBaseUrl() + "/zip/magic/aurora", downloaded.zipPath);
            // The icon path is the magic directory string joined directly to the config's "icon"
            // value.
            assertEquals(resolver.getMagicDir(remote) + "icon.png", downloaded.getIconPath());
        } finally {
            server.stop();
            System.clearProperty("online.base.url");
        }
    }
}
