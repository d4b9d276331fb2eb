/*
 * Tests VideoExporter, which renders VideoImageRes slides and special effects into a video,
 * reports progress, and ends by calling its listener's onFinish or onError. slide() builds each
 * slide by writing its fields into a Parcel and reading them back through CREATOR, the route a
 * slide takes into the save service. The main test records the encoder's configured format, every
 * progress value and the GL programs used. A second test checks that an empty slide list is
 * refused when start returns -1.
 */
package org.cynefen.slideshow.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.media.MediaFormat;
import android.os.Parcel;

import org.aurona.slideshow.save.VideoConvertParam;
import org.cynefen.slideshow.activity.SlideshowInitializer;
import org.cynefen.slideshow.filter.effect.SpecialEffectList;
import org.cynefen.slideshow.filter.effect.SpecialEffectRes;
import org.cynefen.slideshow.utils.VideoImageRes;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import video.convert.export.VideoConvertTaskTest;

/**
 * GlRecorder notes each glUseProgram call, so the test can see which filter programs were drawn
 * with.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoConvertTaskTest.GlRecorder.class)
public class VideoExporterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clearCodecs() {
        ShadowMediaCodec.clearCodecs();
    }

    /** A slide shown for showMs, built the way it crosses into the save service. */
    public static VideoImageRes slide(Application app, String name, int showMs) throws Exception {
        // The slide's image is an 80x60 solid blue PNG in the cache folder.
        File file = new File(app.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Fields are written in the order VideoImageRes.CREATOR reads them: the first int is the
        // show time and the last value is the image path. Moving or dropping one write shifts
        // every field read after it.
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(showMs);
        parcel.writeInt(0);
        parcel.writeInt(200);
        parcel.writeByte((byte) 1);
        parcel.writeFloat(1f);
        parcel.writeFloat(1.5f);
        parcel.writeParcelable(new PointF(), 0);
        parcel.writeParcelable(new PointF(0.1f, 0), 0);
        parcel.writeString(file.getAbsolutePath());
        // Rewinds to the start so that CREATOR reads from the first write rather than past the
        // last one.
        parcel.setDataPosition(0);
        VideoImageRes res = VideoImageRes.CREATOR.createFromParcel(parcel);
        // The slide has already been read out, so the parcel can go back to its pool.
        parcel.recycle();
        return res;
    }

    @Test
    public void slidesAreRecordedAtTheExportSizeWithSteadyProgress() throws Exception {
        SlideshowInitializer.init(app);
        List<MediaFormat> configured = new ArrayList<>();
        // The encoder copies each input buffer to its output and keeps the format it is configured
        // with, so the export's chosen size and rate can be checked.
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
        param.outputPath = new File(app.getCacheDir(), "slides.mp4").getAbsolutePath();
        param.imageList = new ArrayList<>(List.of(slide(app, "1.png", 400), slide(app, "2.png", 400)));
        SpecialEffectRes gray = new SpecialEffectList().getRes(7);
        // The effect starts halfway through, so it covers the second part of the show.
        gray.setStartShowPosition(0.5f);
        param.effectList = new ArrayList<>(List.of(gray));
        // The program list is static and shared across tests, so it is emptied before this export
        // runs.
        VideoConvertTaskTest.GlRecorder.programs.clear();
        VideoExporter exporter = new VideoExporter(app, param);
        List<Float> progress = new ArrayList<>();
        // The listener is not expected to give -5 as a code, so a 0 here shows that onFinish or
        // onError ran.
        int[] result = {-5};
        // Whichever of onError or onFinish comes first releases the latch; onProgress only
        // collects values.
        CountDownLatch done = new CountDownLatch(1);
        exporter.setListener(new VideoExporter.ExportListener() {
            public void onProgress(float value) { progress.add(value); }
            public void onError(int code) { result[0] = code; done.countDown(); }
            public void onFinish(int code) { result[0] = code; done.countDown(); }
        });

        // start returns 0 once the export is accepted; the result arrives through the listener,
        // which the test waits for up to 20 seconds.
        assertEquals(0, exporter.start());
        assertTrue(done.await(20, TimeUnit.SECONDS));

        assertEquals(0, result[0]);
        MediaFormat format = configured.get(0);
        // The width comes from ExportConfig, not from the param, which sets no size here.
        assertEquals(ExportConfig.videoWidth, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(ExportConfig.frameRate, format.getInteger(MediaFormat.KEY_FRAME_RATE));
        // 400 + 200 + 400 ms at 25 fps: the frame in the middle reports about half.
        assertTrue(progress.stream().anyMatch(p -> p > 0.4f && p < 0.6f));
        // The last progress value must be exactly 1.
        assertEquals(1f, progress.get(progress.size() - 1), 0f);
        // The effect over the second half is drawn with its filter.
        assertTrue(gray.getFilter().getProgram() > 0 && VideoConvertTaskTest.GlRecorder.programs.contains(gray.getFilter().getProgram()));
    }

    @Test
    public void noSlidesIsRefusedAtOnce() {
        SlideshowInitializer.init(app);
        VideoConvertParam param = new VideoConvertParam();
        param.imageList = new ArrayList<>();
        // An empty slide list makes start return -1 even though no listener is set.
        assertEquals(-1, new VideoExporter(app, param).start());
    }
}
