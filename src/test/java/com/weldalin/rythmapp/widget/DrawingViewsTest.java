/*
 * Robolectric tests for two drawing widgets. The first is the clip view inside the camera music
 * cut bar: its limited range must be capped to a maximum span and reported through the bar's clip
 * listener. The second is the colour cover view: its undo removes covers last in, first out, and
 * still works once no covers are left.
 */
package com.weldalin.rythmapp.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.view.ViewGroup;

import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.widget.opbar.CameraMusicCutBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DrawingViewsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void musicClipRangeIsCappedAtTheMaximumSpan() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        CameraMusicCutBar bar = new CameraMusicCutBar(activity, null);
        // The clip view has 15dp margins on both sides: 1000 px wide at this density.
        activity.setContentView(bar, new ViewGroup.LayoutParams(1030, 100));
        MusicClipView view = bar.findViewById(R.id.camera_music_clip_view);
        final float[] range = new float[2];
        bar.setClipListener((start, end, released) -> {
            range[0] = start;
            range[1] = end;
        });

        // Asks for 0.25 to 0.75 with a 0.2 cap. The listener sees 0.25 to 0.45, so the start stays
        // and the end is pulled in to start plus 0.2.
        view.setRangeLimited(0.25f, 0.75f, 0.2f);
        // The range is read only after idling the looper, so the report may arrive through a
        // posted message.
        ShadowLooper.idleMainLooper();

        assertEquals(0.25f, range[0], 1e-4f);
        assertEquals(0.45f, range[1], 1e-4f);
    }

    @Test
    public void colorCoverUndoRemovesTheLastCover() {
        ColorCoverView view = new ColorCoverView(app, null);
        ColorCoverView.CoverRegion first = new ColorCoverView.CoverRegion(Color.RED);
        view.addCover(first);
        view.addCover(new ColorCoverView.CoverRegion(Color.BLUE));

        view.undoLastCover();
        assertSame(first, view.getLastCover());
        // After the first undo one cover is left. The second undo empties the view, and the third
        // runs on an empty view without throwing, after which getLastCover gives null.
        view.undoLastCover();
        view.undoLastCover();
        assertNull(view.getLastCover());
    }
}
