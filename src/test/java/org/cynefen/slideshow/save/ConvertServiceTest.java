/*
 * Robolectric tests of ConvertService. The service takes a VideoConvertParam from its start intent
 * and reports how the conversion goes by broadcasting convertAction intents that carry an int
 * "state" extra. The states helper collects those states, in order, from the application's
 * recorded broadcasts. One test runs a conversion whose encoder produces nothing and expects it to
 * end in the error state with no output file. The other starts the service without a param and
 * expects a single error.
 */
package org.cynefen.slideshow.save;

import static com.cynefen.slideshow.GifTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;
import android.media.MediaFormat;

import org.aurona.slideshow.save.VideoConvertParam;
import org.cynefen.slideshow.activity.SlideshowInitializer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaCodec;

import video.convert.export.VideoConvertTaskTest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConvertServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Codecs added to ShadowMediaCodec are registered statically, so they are cleared after each
     * test to keep one test's encoder out of the next.
     */
    @After
    public void clearCodecs() {
        ShadowMediaCodec.clearCodecs();
    }

    /**
     * Returns the state extra of every convertAction broadcast in send order and skips all other
     * actions; a broadcast without the extra shows as -1.
     */
    private List<Integer> states() {
        List<Integer> states = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (ConvertService.convertAction.equals(intent.getAction())) {
                states.add(intent.getIntExtra("state", -1));
            }
        }
        return states;
    }

    @Test
    public void anExportWithNothingMuxedEndsInErrorWithNoFile() throws Exception {
        SlideshowInitializer.init(app);
        // The encoder gives no output.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024,
                (in, out) -> { }));
        VideoConvertParam param = new VideoConvertParam();
        param.procMode = 4;
        param.width = 320;
        param.height = 320;
        param.outputPath = new File(app.getCacheDir(), "svc.mp4").getAbsolutePath();
        // The only input is one image slide from VideoConvertTaskTest.image, a 200 ms red PNG.
        param.inputResList = new ArrayList<>(List.of(VideoConvertTaskTest.image(app, "s.png")));
        ServiceController<ConvertService> controller = Robolectric.buildService(ConvertService.class,
                new Intent(app, ConvertService.class).putExtra("param", param));
        // create runs before startCommand, as in the service lifecycle; the flags are 0 and the
        // start id is 1.
        controller.create().startCommand(0, 1);
        // Polls until either end state has been broadcast; any progress states sent before it are
        // allowed.
        waitUntil(() -> states().contains(ConvertService.stateSuccess) || states().contains(ConvertService.stateError));
        // Only the last state is checked, and it must be the error state.
        assertEquals(Integer.valueOf(ConvertService.stateError), states().get(states().size() - 1));
        assertFalse(new File(param.outputPath).exists());
    }

    @Test
    public void startWithoutParamsReportsAnError() {
        // The intent carries no param extra.
        Robolectric.buildService(ConvertService.class, new Intent(app, ConvertService.class)).create().startCommand(0, 1);
        // Exactly one broadcast is expected, and it carries the error state.
        assertEquals(List.of(ConvertService.stateError), states());
    }
}
