/*
 * Checks the app's list adapters one at a time, binding each in a real RecyclerView under
 * Robolectric and tapping or touching its rows. Each listener writes what it receives into the
 * shared events list, so a single equality check at the end of a test proves both which callbacks
 * fired and in what order. show lays an adapter out in a horizontal list that becomes the
 * activity's whole content, and row idles the looper before fetching a bound row, so the width
 * passed to show decides which positions can be reached. The sticker range test instead binds a
 * row holder by hand and lays out its RangeSeekBar directly.
 */
package com.weldalin.rythmapp.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weldalin.rythmapp.R;
import com.cynefen.slideshow.sticker.GifSticker;
import com.weldalin.rythmapp.model.LocalMediaItem;
import com.weldalin.rythmapp.widget2.RangeSeekBar;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cynefen.lib.filter.gpu.funcfilter.entity.PlusFilterRes;
import org.cynefen.lib.filter.gpu.funcfilter.manager.FilterResManager;
import org.cynefen.slideshow.filter.effect.SpecialEffectList;
import org.cynefen.slideshow.filter.effect.SpecialEffectRes;
import org.cynefen.slideshow.sticker.StickerData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordavia.lib.color.ColorPalette;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ListAdaptersTest {

    /**
     * JUnit creates a new instance for each test, so every test gets its own activity and an empty
     * events list.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    /**
     * Records each callback value in call order, mixing tool types, colours, names and strings
     * such as "none" and "cleared".
     */
    private final List<Object> events = new ArrayList<>();

    /** Shows the adapter in a horizontal list of the given width and lays it out. */
    static RecyclerView show(Activity activity, RecyclerView.Adapter<?> adapter, int width) {
        RecyclerView list = new RecyclerView(activity);
        // The list has a fixed width, and findViewHolderForAdapterPosition returns null for rows
        // laid out past it.
        list.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        list.setAdapter(adapter);
        // setContentView replaces the activity's content, so each call to show swaps in the new
        // list in place of the old one.
        activity.setContentView(list, new ViewGroup.LayoutParams(width, 400));
        ShadowLooper.idleMainLooper();
        return list;
    }

    static View row(RecyclerView list, int position) {
        // Idles first so that changes such as a group opening are laid out before the row is
        // looked up.
        ShadowLooper.idleMainLooper();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void touch(View view, int action) {
        // Touches at (5, 5) with the current uptime as event time, so the gap between a down and
        // an up is the looper time idled between them.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 5, 5, 0));
    }

    @Test
    public void toolBarsReportTheTappedTool() {
        ToolAdapter tools = new ToolAdapter(activity);
        tools.setOnToolSelectedListener(events::add);
        RecyclerView list = show(activity, tools, 2000);
        // Seven tools are expected, with Music at position 3.
        assertEquals(7, tools.getItemCount());
        assertEquals("Music", ((TextView) row(list, 3).findViewById(R.id.name)).getText().toString());
        row(list, 3).performClick();

        ToolTimeAdapter timeTools = new ToolTimeAdapter(activity);
        timeTools.setOnToolTimeSelectedListener(events::add);
        // Position 5 of the time tools is expected to report TIME.
        row(show(activity, timeTools, 2000), 5).performClick();
        // The events hold the MUSIC click and then the TIME click, in that order.
        assertEquals(Arrays.asList(ToolAdapter.ToolType.MUSIC, ToolTimeAdapter.ToolTimeType.TIME), events);
    }

    @Test
    public void colorPickerReportsNoneOrThePaletteColorAndMovesTheMark() {
        ColorPickerAdapter colors = new ColorPickerAdapter();
        colors.setColorListener(new ColorPickerAdapter.ColorSelectListener() {
            @Override
            public void onColorSelected(int color) {
                events.add(color);
            }

            @Override
            public void onNoneSelected() {
                events.add("none");
            }
        });
        RecyclerView list = show(activity, colors, 2000);
        // There is one extra row before the palette: position 0 is "none" and position n shows
        // palette colour n - 1, so the tap at 3 reports getColor(2).
        assertEquals(ColorPalette.count + 1, colors.getItemCount());
        row(list, 3).performClick();
        row(list, 0).performClick();

        assertEquals(Arrays.asList(ColorPalette.getColor(2), "none"), events);
        // The selection mark moves to the last tapped row and leaves the earlier one.
        assertTrue(row(list, 0).findViewById(R.id.colorSwatch).isSelected());
        assertFalse(row(list, 3).findViewById(R.id.colorSwatch).isSelected());
    }

    @Test
    public void effectGridSelectsAfterAHoldAndClearsOnRelease() {
        EffectGridAdapter grid = new EffectGridAdapter(activity);
        grid.setListener(new EffectGridAdapter.EffectGridListener() {
            @Override
            public void onEffectSelected(SpecialEffectRes effectRes) {
                events.add(effectRes.getName());
            }

            @Override
            public void onSelectionCleared() {
                events.add("cleared");
            }
        });
        // Row 1 of the grid, whose effect is expected to be getRes(1) of a new SpecialEffectList.
        View icon = row(show(activity, grid, 2000), 1).findViewById(R.id.item_effect_grid_img);

        // A quick tap selects nothing and clears nothing.
        touch(icon, MotionEvent.ACTION_DOWN);
        touch(icon, MotionEvent.ACTION_UP);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(events.isEmpty());

        // Holding for 200 ms of looper time selects the effect, and lifting then clears it, which
        // gives its name followed by "cleared".
        touch(icon, MotionEvent.ACTION_DOWN);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        touch(icon, MotionEvent.ACTION_UP);
        assertEquals(Arrays.asList(new SpecialEffectList().getRes(1).getName(), "cleared"), events);
    }

    @Test
    public void specialEffectListMarksTheTappedEffect() {
        SpecialEffectAdapter effects = new SpecialEffectAdapter(activity);
        effects.setOnEffectClickListener(effect -> events.add(effect.getName()));
        RecyclerView list = show(activity, effects, 2000);
        row(list, 2).performClick();
        row(list, 4).performClick();

        // Positions map straight to list indexes here, with no "none" row, and the mark follows
        // the last tap.
        assertEquals(Arrays.asList(new SpecialEffectList().getRes(2).getName(), new SpecialEffectList().getRes(4).getName()), events);
        assertTrue(row(list, 4).findViewById(R.id.item_effect_img).isSelected());
        assertFalse(row(list, 2).findViewById(R.id.item_effect_img).isSelected());
    }

    @Test
    public void bundledFilterGroupOpensOnATapAndClosesOnTheNext() {
        PlusFilterAdapter filters = new PlusFilterAdapter(activity, FilterResManager.getInstance().getFilterResList(activity));
        filters.setListener(new PlusFilterAdapter.PlusFilterListener() {
            @Override
            public void onGroupExpanded(int group) {
                events.add(group);
            }

            @Override
            public void onItemSelected(PlusFilterRes item) {
                events.add(item.getImageName());
            }

            @Override
            public void onSelectionCleared() {
                events.add("cleared");
            }
        });
        RecyclerView list = show(activity, filters, 3000);
        // One bundled group, leak, of three filters: its row shows the first, opening it the others.
        assertEquals(1, filters.getItemCount());
        row(list, 0).performClick();
        // Opening the group grows the count from one row to three.
        assertEquals(3, filters.getItemCount());
        assertEquals("effect_screen_leak_27", ((TextView) row(list, 2).findViewById(R.id.item_plus_filter_item_title)).getText().toString());
        // A second tap on the group row closes it again; only the opening reported an event, the
        // group index 0.
        row(list, 0).performClick();
        assertEquals(1, filters.getItemCount());
        assertEquals(Arrays.asList(0), events);
    }

    @Test
    public void localMediaListReportsTheTappedVideo() {
        List<LocalMediaItem> videos = Arrays.asList(
                new LocalMediaItem("/sdcard/a.mp4", Uri.parse("content://media/1"), 65432, true),
                new LocalMediaItem("/sdcard/b.mp4", Uri.parse("content://media/2"), 1000, true));
        LocalMediaAdapter adapter = new LocalMediaAdapter(activity, videos);
        adapter.setListener(events::add);
        RecyclerView list = show(activity, adapter, 2000);
        // The first item, built with 65432, is expected to show its name as 1:5.4.
        assertEquals("1:5.4", ((TextView) row(list, 0).findViewById(R.id.item_local_media_name)).getText().toString());
        // The tap is on the thumbnail inside the row, and the listener receives the item itself.
        row(list, 1).findViewById(R.id.item_local_media_thumb).performClick();
        assertEquals(Arrays.asList(videos.get(1)), events);
    }

    @Test
    public void stickerRowRangeBarWritesTheStickersShowingRange() {
        StickerData data = new StickerData();
        data.res = new GifSticker(1, "gif/party/a.gif", 0, 100, 100, null);
        StickerRangeAdapter adapter = new StickerRangeAdapter(activity, Arrays.asList(data));
        FrameLayout parent = new FrameLayout(activity);
        // The holder is created and bound by hand with no RecyclerView, so the bar must be laid
        // out directly before it can take touches.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(holder, 0);
        RangeSeekBar bar = holder.itemView.findViewById(R.id.rangebar);
        // 12 dp thumbs at this density leave a 200 px track.
        bar.layout(0, 0, 212, 40);
        // Dragging the left thumb from x = 0 to 56 is expected to set startRatio to 0.25, a
        // quarter of the 200 px track, while endRatio stays at 1.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 56, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 56, 5, 0));

        assertEquals(0.25f, data.startRatio, 1e-4f);
        assertEquals(1f, data.endRatio, 1e-4f);
    }
}
