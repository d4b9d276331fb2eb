/*
 * Runs the slideshow editor's views in a Robolectric activity: MainEditBar tabs, the
 * VideoEffectView and FilterBar horizontal lists, ImageListView selection, deletion and dragging,
 * and BaseEditView's duration panel and frame editor. The touch helpers build MotionEvents with
 * explicit times, so taps, long presses, double taps and flings fall inside the time windows the
 * views use. The looper is idled by set amounts so that posted layout, animations and long-press
 * timers run before anything is checked.
 */
package org.cynefen.slideshow.edit.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.cynefen.slideshow.filter.effect.SpecialEffectList;
import org.cynefen.slideshow.filter.effect.SpecialEffectRes;
import org.cynefen.slideshow.utils.VideoImageRes;
import org.cynefen.videoeffect.widget.FilterBar;
import org.cynefen.videoeffect.widget.VideoEffectView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordavia.lib.resource.widget.DMWBHorizontalListView;
import org.photoart.lib.filter.gpu.GPUFilterType;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.videoplus.musicvideo.slideshowtemp.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SlideshowEditViewsTest {
    /**
     * One resumed Activity per test instance hosts each view under test.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * DOWN, then UP 50 ms later at the same x and y 10, both sharing one down time, so the view
     * sees a single short tap.
     */
    private static void tap(View view, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 10, 0));
    }

    /**
     * Down time and event time are the same, so each event stands alone; the callers space events
     * by the times they pass in.
     */
    private static void touch(View view, long time, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    /**
     * Returns the nine values of the image matrix, indexed by the Matrix constants.
     */
    private static float[] shown(FrameImageViewTouch image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values;
    }

    /**
     * Only the x scale and the two translations are compared, within 0.01 for scale and 1 px for
     * position.
     */
    private static void assertShows(float[] expected, FrameImageViewTouch image) {
        float[] values = shown(image);
        assertEquals(expected[Matrix.MSCALE_X], values[Matrix.MSCALE_X], 0.01f);
        assertEquals(expected[Matrix.MTRANS_X], values[Matrix.MTRANS_X], 1f);
        assertEquals(expected[Matrix.MTRANS_Y], values[Matrix.MTRANS_Y], 1f);
    }

    /**
     * A 1080×400 box, then an idle, so the children are laid out before the test reads their
     * positions.
     */
    private void show(View view) {
        activity.setContentView(view, new ViewGroup.LayoutParams(1080, 400));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void mainEditBarReportsTheTappedTab() {
        MainEditBar bar = new MainEditBar(activity, null);
        List<MainEditBar.EditTab> tabs = new ArrayList<>();
        bar.setMainEditBarListener(tabs::add);
        bar.findViewById(R.id.trans).performClick();
        bar.findViewById(R.id.music).performClick();
        // The music button reports the MutiMusic tab.
        assertEquals(List.of(MainEditBar.EditTab.Trans, MainEditBar.EditTab.MutiMusic), tabs);
    }

    @Test
    public void effectListTapAndOkReachTheListener() {
        VideoEffectView view = new VideoEffectView(activity, null);
        show(view);
        List<String> calls = new ArrayList<>();
        view.setSpecialEffectViewListener(new VideoEffectView.VideoEffectViewListener() {
            @Override
            public void onEffectSelected(int position, SpecialEffectRes effect) {
                calls.add(position + ":" + effect.getName());
            }

            @Override
            public void onConfirm() {
                calls.add("ok");
            }
        });
        DMWBHorizontalListView list = view.findViewById(R.id.hrzFilter);
        // The second child is read after layout, and the tap lands 5 px inside its left edge.
        View second = list.getChildAt(1);
        tap(list, second.getLeft() + 5);
        view.findViewById(R.id.img_ok).performClick();
        // The expected name comes from a fresh SpecialEffectList at index 1, so the list position
        // and the effect list order must agree.
        assertEquals(List.of("1:" + new SpecialEffectList().getRes(1).getName(), "ok"), calls);
    }

    @Test
    public void horizontalListScrollsWithinItsContent() {
        FilterBar bar = new FilterBar(activity, null);
        show(bar);
        List<GPUFilterType> picked = new ArrayList<>();
        bar.setFilterItemClickListener(picked::add);
        DMWBHorizontalListView list = bar.findViewById(R.id.hrzFilter);
        int count = list.getChildCount();
        // Every cell is taken to share the first cell's width for the clamping check below.
        int cell = list.getChildAt(0).getWidth();
        long now = SystemClock.uptimeMillis();
        // Dragging far to the left stops with the last cell at the right edge.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 900, 10, 0));
        // Moving from 900 to 500 starts the drag, and the jump to −5000 overshoots far past the
        // end, so the list has to clamp its scroll.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 500, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, -5000, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, -5000, 10, 0));
        ShadowLooper.idleMainLooper();
        // After clamping, the last cell's right edge meets the list's right edge. The first cell
        // then sits count × cell px to its left, which holds only if every item is a laid-out
        // child.
        assertEquals(list.getWidth(), list.getChildAt(count - 1).getRight());
        assertEquals(list.getWidth() - count * cell, list.getChildAt(0).getLeft());
        // 5 px from the right edge hits the last cell, and the pick is
        // GPUFilterType.values()[count − 1], so cell i reports the i-th enum value.
        tap(list, list.getWidth() - 5);
        assertEquals(List.of(GPUFilterType.values()[count - 1]), picked);
    }

    @Test
    public void imageListSelectionFollowsTheSelectButton() {
        ImageListView view = new ImageListView(activity, null);
        show(view);
        List<VideoImageRes> slides = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            slides.add(new VideoImageRes());
        }
        // The grid children used below exist only after the idle that follows.
        view.setSrcList(slides);
        ShadowLooper.idleMainLooper();
        assertEquals("Total: 3", ((TextView) view.findViewById(R.id.total_text)).getText().toString());
        DragGridView grid = view.findViewById(R.id.gridView);
        // Single mode: a tap makes that slide the only selected one.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        // performItemClick takes the child, its position and its id; in single mode, slide 2
        // becomes the only selection.
        assertEquals(List.of(slides.get(2)), view.getSelectList());
        View button = view.findViewById(R.id.muti_sel);
        // Switching to multi mode clears the selection.
        button.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, view.getSelectList().size());
        // 0 on, 1 on, 0 off leaves only slide 1 selected.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals(List.of(slides.get(1)), view.getSelectList());
        // The second press leaves every slide selected, in list order, and child 2 carries the tag
        // string "2".
        button.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(slides, view.getSelectList());
        assertEquals("2", grid.getChildAt(2).getTag());
    }

    @Test
    public void deleteButtonReportsItsSlide() {
        ImageListView view = new ImageListView(activity, null);
        show(view);
        List<VideoImageRes> slides = new ArrayList<>(List.of(new VideoImageRes(), new VideoImageRes()));
        view.setSrcList(slides);
        ShadowLooper.idleMainLooper();
        int[] deleted = {-1};
        // Only onDelete is recorded; the other callbacks do nothing.
        view.setImageListViewListener(new ImageListView.ImageListViewListener() {
            public void onDelete(int pos) { deleted[0] = pos; }
            public void onItemClick3(int pos) { }
            public void onOrderChanged() { }
            public void onDragStart() { }
            public void onPushClick() { }
        });
        DragGridView grid = view.findViewById(R.id.gridView);
        // The delete button inside row 1 reports position 1.
        grid.getChildAt(1).findViewById(R.id.item_delete).performClick();
        assertEquals(1, deleted[0]);
    }

    @Test
    public void durationPanelNeedsASelectedSlide() {
        BaseEditView view = new BaseEditView(activity, null);
        show(view);
        List<VideoImageRes> slides = new ArrayList<>(List.of(new VideoImageRes(), new VideoImageRes()));
        view.setSrcList(slides);
        ShadowLooper.idleMainLooper();
        List<List<VideoImageRes>> applied = new ArrayList<>();
        view.setBaseEditViewChangedListener(new BaseEditView.EditCallback() {
            public android.graphics.Bitmap getCurBitmap() { return null; }
            public VideoImageRes getCurSel() { return null; }
            public void applyDuration(List<VideoImageRes> list, float duration) { applied.add(list); }
            public void onConfirm() { }
            public void onCancel() { }
            public void onDataChanged() { }
            public void playFrom(VideoImageRes res) { }
        });
        // Opens the duration panel before its switch is used.
        view.findViewById(R.id.time_view).performClick();
        android.widget.Switch all = view.findViewById(R.id.switch_btn);
        // With no slide selected, turning the switch on applies nothing.
        all.setChecked(true);
        assertEquals(0, applied.size());
        // The switch goes off first so that the next setChecked(true) is a change.
        all.setChecked(false);
        DragGridView grid = view.findViewById(R.id.gridView);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        all.setChecked(true);
        // One call carrying the whole slide list, after slide 1 was selected.
        assertEquals(List.of(slides), applied);
    }

    @Test
    public void lastSlideIsDraggedToTheFirstPlace() {
        ImageListView view = new ImageListView(activity, null);
        show(view);
        List<VideoImageRes> slides = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            slides.add(new VideoImageRes());
        }
        List<VideoImageRes> before = new ArrayList<>(slides);
        view.setSrcList(slides);
        ShadowLooper.idleMainLooper();
        DragGridView grid = view.findViewById(R.id.gridView);
        View last = grid.getChildAt(2);
        View first = grid.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        touch(grid, now, MotionEvent.ACTION_DOWN, last.getLeft() + 20, last.getTop() + 20);
        // 1100 ms of looper time passes with the finger still down, past the long-press wait, so
        // the drag begins.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        now = SystemClock.uptimeMillis();
        touch(grid, now, MotionEvent.ACTION_MOVE, first.getLeft() + 20, first.getTop() + 20);
        // Lifting over the first cell moves the last slide there, and the test's own list is
        // reordered in place to [2, 0, 1].
        touch(grid, now + 20, MotionEvent.ACTION_UP, first.getLeft() + 20, first.getTop() + 20);
        assertEquals(List.of(before.get(2), before.get(0), before.get(1)), slides);
    }

    @Test
    public void frameEditKeepsAPanOnSwitchingStartAndEnd() {
        BaseEditView view = new BaseEditView(activity, null);
        // No fixed size here: the view fills the activity.
        activity.setContentView(view);
        List<VideoImageRes> slides = new ArrayList<>(List.of(new VideoImageRes(), new VideoImageRes()));
        view.setSrcList(slides);
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        view.setBaseEditViewChangedListener(new BaseEditView.EditCallback() {
            public Bitmap getCurBitmap() { return bitmap; }
            public VideoImageRes getCurSel() { return slides.get(0); }
            public void applyDuration(List<VideoImageRes> list, float duration) { }
            public void onConfirm() { }
            public void onCancel() { }
            public void onDataChanged() { }
            public void playFrom(VideoImageRes res) { }
        });
        ShadowLooper.idleMainLooper();
        view.findViewById(R.id.frame_view).performClick();
        // 600 ms lets the frame panel open before its toolbar's visibility is checked.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, view.findViewById(R.id.base_frame_edit_toolBar).getVisibility());
        FrameImageViewTouch image = view.findViewById(R.id.imgTouchView);
        // The fitted matrix, taken before any touch, is what the untouched end frame should show
        // later.
        float[] fitted = shown(image);
        // A double tap zooms in, then a drag pans the zoomed image; each lift stores the start.
        long now = SystemClock.uptimeMillis();
        // All gestures start from the centre of the image view.
        float x = image.getWidth() / 2f;
        float y = image.getHeight() / 2f;
        touch(image, now, MotionEvent.ACTION_DOWN, x, y);
        touch(image, now + 50, MotionEvent.ACTION_UP, x, y);
        touch(image, now + 150, MotionEvent.ACTION_DOWN, x, y);
        touch(image, now + 200, MotionEvent.ACTION_UP, x, y);
        // Two taps 150 ms apart make a double tap; the 400 ms idle lets the zoom finish before the
        // pan.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        now = SystemClock.uptimeMillis();
        touch(image, now, MotionEvent.ACTION_DOWN, x, y);
        touch(image, now + 20, MotionEvent.ACTION_MOVE, x - 30, y);
        touch(image, now + 40, MotionEvent.ACTION_MOVE, x - 60, y);
        touch(image, now + 60, MotionEvent.ACTION_UP, x - 60, y);
        // The drag moved the image 60 px left, and the lift stored it as the start frame with a
        // scale above 1.
        float[] panned = shown(image);
        assertTrue(slides.get(0).getStartScale() > 1f);

        // The end frame was never edited, so it shows the fitted matrix; switching back to start
        // restores the panned one.
        view.findViewById(R.id.radioButton_end).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertShows(fitted, image);
        view.findViewById(R.id.radioButton_start).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertShows(panned, image);

        // A quick pan lifts while moving: the image flings on, and where it stops is stored.
        now = SystemClock.uptimeMillis();
        // A second pan starts from the stored panned position.
        touch(image, now, MotionEvent.ACTION_DOWN, x, y);
        touch(image, now + 20, MotionEvent.ACTION_MOVE, x - 40, y - 20);
        // The lift comes at 40 px per 20 ms of movement, so the image keeps flinging. The 1000 ms
        // idle lets it settle before the matrix is read, and the toggle below checks that the stop
        // point was stored.
        touch(image, now + 40, MotionEvent.ACTION_UP, x - 80, y - 40);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        float[] flung = shown(image);
        view.findViewById(R.id.radioButton_end).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        view.findViewById(R.id.radioButton_start).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertShows(flung, image);
    }
}
