/*
 * A Robolectric test of SlideView preview playback. Two 400 ms slides are handed to setSrcList and
 * the main looper is run. The test checks that the listener sees one pass through the show, with
 * its events in a fixed order, and then checks the view's total duration and which slide it
 * reports at a given time.
 */
package org.cynefen.slideshow.view;

import static org.cynefen.slideshow.save.VideoExporterTest.slide;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.ViewGroup;

import org.cynefen.slideshow.activity.SlideshowInitializer;
import org.cynefen.slideshow.utils.VideoImageRes;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SlideViewTest {

    @Test
    public void previewPlaysEachSlideOnceThenStops() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        SlideshowInitializer.init(activity.getApplication());
        SlideView view = new SlideView(activity, null);
        // A 360x360 layout gives the view a size to draw into.
        activity.setContentView(view, new ViewGroup.LayoutParams(360, 360));
        List<String> events = new ArrayList<>();
        view.setSlideViewListener(new SlideView.SlideViewListener() {
            public void onPrepared() { events.add("prepared"); }
            public void onStart() { events.add("start"); }
            // Progress ticks are ignored, so the event list holds only the changes in play state.
            public void onProgress(int all, int allWithLoop, int index, int time, String path, float slideMs, float progress) { }
            public void onSlideChanged(int index) { events.add("slide " + index); }
            public void onSlideEnd(int index) { events.add("end " + index); }
            public void onStop() { events.add("stop"); }
        });
        // 400 ms, a 200 ms fade, then 400 ms.
        List<VideoImageRes> slides = List.of(slide(activity.getApplication(), "p1.png", 400),
                slide(activity.getApplication(), "p2.png", 400));
        view.setSrcList(slides);
        // Runs main-looper work over two seconds of clock time, twice the 1000 ms show, so
        // playback can reach its end.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);

        // The first slide comes before start, each slide's end comes before the next slide begins,
        // and stop arrives once with no second pass.
        assertEquals(List.of("prepared", "slide 0", "start", "end 0", "slide 1", "end 1", "stop"), events);
        // 400 + 200 + 400 = 1000 ms.
        assertEquals(1000, view.getDuration());
        view.setCurPlayTimeMs(650);
        assertSame(slides.get(1), view.getCurImageRes());
        // 550 ms lies inside the 400–600 ms fade and still gives the first slide, while 650 ms,
        // past the fade, gives the second; assertSame checks that the view returns the very
        // objects it was given.
        view.setCurPlayTimeMs(550);
        assertSame(slides.get(0), view.getCurImageRes());
    }
}
