package video.convert.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaFormat;

import com.cynefen.videoeditor.resouce.InputRes;

import org.aurona.slideshow.save.VideoConvertParam;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoConvertTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<MediaFormat> configured = new ArrayList<>();
    private final List<String> events = new ArrayList<>();

    @After
    public void clearCodecs() {
        ShadowMediaCodec.clearCodecs();
    }

    private VideoConvertTask.ExportListener recorder() {
        return new VideoConvertTask.ExportListener() {
            public void onStart() { events.add("start"); }
            public void onPause() { events.add("done"); }
            public void onProgress(float progress) { }
            public void onFailure() { events.add("failure"); }
        };
    }

    private InputRes image(String name) throws Exception {
        File file = new File(context.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        InputRes clip = new InputRes();
        clip.type = 1;
        clip.path = file.getAbsolutePath();
        clip.durationMs = 200;
        return clip;
    }

    @Test
    public void imageSlidesAreEncodedAtTheParamsSizeAndRate() throws Exception {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
                        out.put(in);
                    }

                    public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
                        configured.add(format);
                    }
                }));
        VideoConvertParam param = new VideoConvertParam();
        param.width = 321;
        param.height = 242;
        param.frameRate = 20;
        param.outputPath = new File(context.getCacheDir(), "out.mp4").getAbsolutePath();
        param.inputResList = new ArrayList<>(List.of(image("a.png"), image("b.png")));
        VideoConvertTask task = new VideoConvertTask(context, param);
        task.setListener(recorder());

        task.startExport();
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("done"), events);
        MediaFormat format = configured.get(0);
        // Odd sizes are made even for the encoder.
        assertEquals(320, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(242, format.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(20, format.getInteger(MediaFormat.KEY_FRAME_RATE));
        // The automatic bit rate is rounded up to a multiple of 64.
        assertEquals(0, format.getInteger(MediaFormat.KEY_BIT_RATE) % 64);
        assertTrue(new File(param.outputPath).exists());
    }

    @Test
    public void anEmptyTimelineFailsAtOnce() {
        VideoConvertParam param = new VideoConvertParam();
        param.outputPath = new File(context.getCacheDir(), "none.mp4").getAbsolutePath();
        param.inputResList = new ArrayList<>();
        VideoConvertTask task = new VideoConvertTask(context, param);
        task.setListener(recorder());
        task.startExport();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("failure"), events);
    }
}
