/*
 * Drives a horizontal MusicAdapter list the way a user would, by clicking the icon view in each
 * row, and records every listener callback as a string. Setup takes the track list from the
 * MusicManager singleton and deletes the local copy of the bundled second track. The first tap on
 * that row then copies the file and fires no callback. The second tap selects it, and the third
 * reports a tap on the already selected row. Adding a track at position 1 and tapping the store
 * row check where the single selection marker ends up. Every click goes through tapIcon, which
 * runs pending looper work and lays the list out both before and after the click.
 */
package com.weldalin.rythmapp.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cynefen.videoeditor.material.store.music.MusicEntity;
import com.cynefen.videoeditor.material.store.music.MusicPathResolver;
import com.weldalin.rythmapp.manager.MusicManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MusicStripTest {

    /**
     * Callbacks are stored as strings in arrival order, so a single toString comparison checks
     * both which callbacks fired and their order.
     */
    private final List<String> events = new ArrayList<>();

    @Test
    public void bundledTrackIsCopiedThenSelectedAndAnAddedTrackTakesTheSelection() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        MusicManager.getInstance().init(activity);
        List<MusicEntity> musics = MusicManager.getInstance().getMusicList();
        // Position 0 of the manager's list is the store entry, which is why tapping row 0 at the
        // end reports "store" instead of a selection.
        assertEquals("Store", musics.get(0).getName());
        MusicEntity happiness = musics.get(1);
        assertEquals("music/happiness/Happiness.mp3", happiness.getUrl());
        MusicPathResolver resolver = new MusicPathResolver(activity);
        // The local copy is removed so that the first tap always takes the copy path. The boolean
        // result is ignored because the file may not exist yet.
        new File(resolver.getMusicPath(happiness)).delete();

        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        MusicAdapter adapter = new MusicAdapter(activity, musics, list);
        adapter.setOnMusicActionListener(new MusicAdapter.OnMusicActionListener() {
            public void onMusicUpdated(int duration, MusicEntity music, int start, int end) {
                events.add("updated");
            }

            public void onSelectedTapped() {
                events.add("tapped");
            }

            public void onStoreOpened() {
                events.add("store");
            }

            public void onMusicSelected(int pos, MusicEntity music) {
                events.add("selected " + pos + " " + music.getName());
            }
        });
        list.setAdapter(adapter);
        activity.setContentView(list, new ViewGroup.LayoutParams(1000, 200));

        // not there yet: the first tap copies the bundled track, the second selects it
        tapIcon(list, 1);
        // The file check follows tapIcon without any extra waiting, so the copy has to be finished
        // by the time the main looper has been idled.
        assertTrue(new File(resolver.getMusicPath(happiness)).isFile());
        assertTrue(events.isEmpty());
        tapIcon(list, 1);
        // A tap on the row that is already selected reports onSelectedTapped instead of selecting
        // it again, which gives "[selected 1 Happiness, tapped]".
        tapIcon(list, 1);
        assertEquals("[selected 1 Happiness, tapped]", events.toString());
        assertEquals(1, selectedRows(list));

        MusicEntity picked = new MusicEntity();
        picked.setName("Picked");
        picked.setType(35);
        picked.setUrl("/sdcard/picked.mp3");
        // Inserting at 1 moves Happiness to position 2 and raises the item count from 2 to 3. The
        // marker check on row 1 shows that the new track now holds the selection.
        adapter.addMusic(1, picked);
        // This extra layout is needed so the inserted row gets a view holder before row() looks it
        // up.
        layout(list);
        assertEquals(3, adapter.getItemCount());
        assertEquals(1, selectedRows(list));
        assertEquals(View.VISIBLE, row(list, 1).findViewById(2131296390).getVisibility());

        tapIcon(list, 0);
        assertEquals("store", events.get(events.size() - 1));
        assertEquals(0, selectedRows(list));
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position with no laid-out holder, so
     * callers must lay the list out first, or this line throws.
     */
    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The layout before the click makes sure the row's holder exists. The layout after the click
     * rebinds the rows from any notifications the click caused, so later visibility checks see the
     * new state.
     */
    private static void tapIcon(RecyclerView list, int position) {
        layout(list);
        row(list, position).findViewById(2131297084).performClick();
        layout(list);
    }

    /**
     * Only attached children are counted, so the result reflects the rows that are currently laid
     * out, not the whole adapter.
     */
    private static int selectedRows(RecyclerView list) {
        int count = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(2131296390).getVisibility() == View.VISIBLE) {
                count++;
            }
        }
        return count;
    }

    /**
     * Idling the main looper first runs any posted adapter work. The exact 1000 by 200 measure and
     * layout then bind the rows that fit.
     */
    private static void layout(RecyclerView list) {
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 200);
    }
}
