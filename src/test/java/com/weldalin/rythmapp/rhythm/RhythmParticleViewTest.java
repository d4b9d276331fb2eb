/*
 * A Robolectric test puts the effect panel in a plain activity and gives it two entries parsed by
 * Gson. It taps rows in its list and checks two things: which entries reach the registered
 * callback, and in what order, and which row ends up selected. The row helper lays the list out
 * again before each lookup so the requested holder exists.
 */
package com.weldalin.rythmapp.rhythm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.rhythm.particle.bean.Components;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RhythmParticleViewTest {

    @Test
    public void tappedEffectIsReportedAndTheOnlyOneHighlighted() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RhythmParticleView panel = new RhythmParticleView(activity);
        activity.setContentView(panel, new ViewGroup.LayoutParams(1000, 300));
        List<Components> components = new Gson().fromJson("[{\"icon\":\"music/store.png\"},{\"icon\":\"music/happiness/icon.png\"}]",
                new TypeToken<List<Components>>() { }.getType());
        List<Components> picked = new ArrayList<>();
        // The method reference stores each reported entry. Tapping row 1 and then row 0 must leave
        // the same parsed instances in that order.
        panel.setIrpView(picked::add);
        panel.setParticles(components);
        RecyclerView list = panel.findViewById(R.id.rv_music);

        row(list, 1).performClick();
        row(list, 0).performClick();

        assertEquals(2, picked.size());
        assertSame(components.get(1), picked.get(0));
        assertSame(components.get(0), picked.get(1));
        assertTrue(row(list, 0).isSelected());
        assertFalse(row(list, 1).isSelected());
        // Row 1 has the label E2, although its JSON sets only an icon.
        assertEquals("E2", ((android.widget.TextView) row(list, 1).findViewById(R.id.tv_label)).getText().toString());
    }

    /**
     * Idles the main looper so queued adapter work runs. It then measures and lays out the list at
     * exactly 1000 by 200 so that findViewHolderForAdapterPosition finds a bound holder for the
     * position.
     */
    private static View row(RecyclerView list, int position) {
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 200);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
