package com.weldalin.rythmapp.nm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.weldalin.rythmapp.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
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

    @Test
    public void storeTrackIsDownloadedFromTheServerAndChosen() throws Exception {
        File pop = new File(folder.getRoot(), "music/Pop");
        pop.mkdirs();
        byte[] track = new byte[20000];
        track[0] = 'R';
        track[19999] = 7;
        Files.write(new File(pop, "beat.wav").toPath(), track);
        Files.write(new File(pop, "icon.png").toPath(), new byte[]{1});
        OnlineStandInServer server = new OnlineStandInServer(folder.getRoot()).start(0);
        System.setProperty("online.base.url", server.getBaseUrl());
        Chosen chosen = new Chosen();
        EventBus.getDefault().register(chosen);
        try {
            MusicActivity activity = Robolectric.buildActivity(MusicActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), MusicActivity.class).putExtra("rhythm", true)).setup().get();
            MusicFragment fragment = (MusicFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);

            TabLayout tabs = activity.findViewById(R.id.tabPanel);
            await(() -> tabs.getTabCount() == 2);
            ViewPager pager = activity.findViewById(R.id.viewPager);
            assertEquals(1, pager.getCurrentItem());
            RecyclerView page = null;
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (pager.getChildAt(i) instanceof RecyclerView) {
                    page = (RecyclerView) pager.getChildAt(i);
                }
            }
            RecyclerView list = page;
            layout(list);
            View row = list.getChildAt(0);
            assertEquals(View.VISIBLE, row.findViewById(R.id.readyIcon).getVisibility());

            row.performClick();
            File local = new File(fragment.getLocalPath(
                    ((MusicFragment.MusicAdapter) list.getAdapter()).beans.get(0)));
            await(() -> local.isFile() && layout(list)
                    && list.getChildAt(0).findViewById(R.id.actionText).getVisibility() == View.VISIBLE);
            assertArrayEquals(track, Files.readAllBytes(local.toPath()));

            list.getChildAt(0).findViewById(R.id.actionText).performClick();
            assertEquals(1, chosen.events.size());
            assertEquals(35, chosen.events.get(0).music.getType());
            assertEquals(local.getPath(), chosen.events.get(0).music.getUrl());
            assertEquals("beat.wav", chosen.events.get(0).music.getName());
            assertTrue(activity.isFinishing());
        } finally {
            EventBus.getDefault().unregister(chosen);
            server.stop();
            System.clearProperty("online.base.url");
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static boolean layout(RecyclerView list) {
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 1500);
        return true;
    }
}
