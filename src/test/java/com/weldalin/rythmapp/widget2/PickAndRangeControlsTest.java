/*
 * Drives two picker controls inside a Robolectric activity: a RangeSeekBar fed synthetic touches,
 * and a BottomPhotoSelectPanel whose private selection list is filled through reflection. Each
 * listener callback appends to the shared events list. Each test then compares the whole list, so
 * the order and the number of callbacks are checked as well as the values.
 */
package com.weldalin.rythmapp.widget2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldalin.rythmapp.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordavia.lib.service.DMImageMediaItem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PickAndRangeControlsTest {

    /**
     * Robolectric creates and resumes a plain Activity for each test instance, and the views under
     * test are hosted in it with setContentView.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    /**
     * JUnit makes a new instance for every test method, so this list starts empty in each test. It
     * collects strings from the range bar, and removed items or copied lists from the photo panel.
     */
    private final List<Object> events = new ArrayList<>();

    /**
     * Builds a single-pointer event at the fixed y of 10, with a down time of 0 and the current
     * uptime as its event time, and dispatches it straight to the bar, so x is in the bar's own
     * pixels.
     */
    private static void touch(RangeSeekBar bar, int action, float x) {
        bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 10, 0));
    }

    @Test
    public void rangeBarMovesTheNearerThumbAndKeepsTheEndAfterTheStart() {
        RangeSeekBar bar = new RangeSeekBar(activity, null);
        // 12 dp thumbs at this density leave a 200 px track.
        activity.setContentView(bar, new ViewGroup.LayoutParams(212, 40));
        // Running the pending main-looper work lets the layout pass size the bar before setRange
        // and the touches rely on its track width.
        ShadowLooper.idleMainLooper();
        // The range is set before the listener is attached, so the expected list holds no callback
        // from this call.
        bar.setRange(0.25f, 0.75f);
        bar.setRangeStateChangeListener(new RangeSeekBar.OnRangeStateChangeListener() {
            @Override
            public void onRangeChanged(float start, float end) {
                events.add("changed " + start + " " + end);
            }

            @Override
            public void onStartTracking(float start, float end) {
                events.add("start " + start + " " + end);
            }

            @Override
            public void onStopTracking(float start, float end) {
                events.add("stop " + start + " " + end);
            }
        });

        // The expected values fit a track from 6 to 206 px, which puts the start thumb at 56 px
        // and the end thumb at 156 px. x 150 is nearer the end thumb, so that thumb is taken, and
        // DOWN reports start with the range unchanged.
        touch(bar, MotionEvent.ACTION_DOWN, 150);
        // (106 − 6) / 200 = 0.5, so the end thumb moves to 0.5.
        touch(bar, MotionEvent.ACTION_MOVE, 106);
        // x 0 lies before the start thumb; the expected "0.25 0.25" shows the end stops at the
        // start instead of passing it.
        touch(bar, MotionEvent.ACTION_MOVE, 0);
        touch(bar, MotionEvent.ACTION_UP, 0);

        assertEquals(Arrays.asList("start 0.25 0.75", "changed 0.25 0.5", "changed 0.25 0.25", "stop 0.25 0.25"), events);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void photoPanelRemovesATappedItemAndConfirmsAtMostSixty() throws Exception {
        BottomPhotoSelectPanel panel = new BottomPhotoSelectPanel(activity, null);
        activity.setContentView(panel, new ViewGroup.LayoutParams(600, 200));
        panel.setPhotoSelectPanelClickListener(new BottomPhotoSelectPanel.PhotoSelectPanelListener() {
            @Override
            public void onConfirm(ArrayList<DMImageMediaItem> selectedItems) {
                events.add(new ArrayList<>(selectedItems));
            }

            @Override
            public void onItemRemoved(DMImageMediaItem item) {
                events.add(item);
            }
        });
        // The panel has no add method: its list is filled the way a picker screen would.
        Field field = BottomPhotoSelectPanel.class.getDeclaredField("selectedItems");
        field.setAccessible(true);
        List<DMImageMediaItem> items = (List<DMImageMediaItem>) field.get(panel);
        DMImageMediaItem first = new DMImageMediaItem();
        DMImageMediaItem second = new DMImageMediaItem();
        first.setPath("/sdcard/a.jpg");
        second.setPath("/sdcard/b.jpg");
        items.addAll(Arrays.asList(first, second));
        RecyclerView list = panel.findViewById(R.id.recycler_view);
        // The items were added without the adapter knowing, so it is notified; idling then lays
        // out the RecyclerView so that a view holder exists for position 0.
        list.getAdapter().notifyDataSetChanged();
        ShadowLooper.idleMainLooper();

        // Tapping row 0's overlay removes the first item and reports it through onItemRemoved.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.selectOverlay).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("1", ((TextView) panel.findViewById(R.id.count)).getText().toString());
        assertEquals("image(Maximum60)", ((TextView) panel.findViewById(R.id.limit)).getText().toString());
        // The listener stores a copy of the confirmed list, so later additions to items cannot
        // change what was recorded; events becomes [first, [second]].
        panel.findViewById(R.id.btn_confirm).performClick();
        assertEquals(Arrays.asList(first, Arrays.asList(second)), events);

        // 1 + 60 = 61 items, which is over the limit: confirm adds no event (the size stays 2) and
        // shows the toast instead.
        for (int i = 0; i < 60; i++) {
            items.add(new DMImageMediaItem());
        }
        panel.findViewById(R.id.btn_confirm).performClick();
        assertEquals(2, events.size());
        assertTrue(ShadowToast.showedToast("the number of images is greater than 60 !"));
    }
}
