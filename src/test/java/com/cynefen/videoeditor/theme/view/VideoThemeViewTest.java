/*
 * Checks that taps on the theme view reach its listener in the order they happen. The view is
 * hosted in a plain activity and every callback is recorded as a string in one list. A synthetic
 * down/up pair taps the first cell of the horizontal filter strip, then the ok and store views are
 * clicked. The recorded list must read the first effect's name and locked flag, then ok, then
 * store.
 */
package com.cynefen.videoeditor.theme.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.videoplus.musicvideo.slideshowtemp.R;

@RunWith(RobolectricTestRunner.class)
public class VideoThemeViewTest {

    @Test
    public void tappedEffectOkAndStoreReachTheListener() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        VideoThemeView view = new VideoThemeView(activity, null);
        // The fixed 1000 by 200 size gives the strip real bounds, so its cells get positions that
        // can be hit.
        activity.setContentView(view, new ViewGroup.LayoutParams(1000, 200));
        final List<String> heard = new ArrayList<>();
        view.setThemeViewListener(new VideoThemeView.ThemeViewListener() {
            public void onOk() {
                heard.add("ok");
            }

            public void onStoreClicked() {
                heard.add("store");
            }

            public void onEffectSelected(EffectItem item) {
                heard.add(item.name + " " + item.locked);
            }
        });
        // Runs any work posted to the main looper, such as layout, so the strip's first child
        // exists and has coordinates before it is read.
        ShadowLooper.idleMainLooper();
        View strip = view.findViewById(R.id.hrzFilter);
        View cell = ((ViewGroup) strip).getChildAt(0);
        // Aims at the middle of the first cell; for example a cell at left 0 with width 200 gives
        // x = 100, and y = 50 lies inside the 200-pixel height.
        float x = cell.getLeft() + cell.getWidth() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down followed 50 ms later by an up at the same point forms a tap rather than a drag.
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 50, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 50, 0));
        view.findViewById(R.id.img_ok).performClick();
        view.findViewById(R.id.store_view).performClick();

        // List.toString joins entries as "[a, b]"; the effect entry is its name, a space, then its
        // locked value.
        assertEquals("[Transparency 0, ok, store]", heard.toString());
    }
}
