/*
 * Robolectric tests of VideoConvertTask, which exports image slides, video clips, effects and
 * particle strokes to an AVC MP4 and reports the outcome through its listener. The shadows connect
 * the GL drawing to the encoder. SurfaceEncoder remembers the codec that made an input surface,
 * FrameTime stores each frame's presentation time, and SwapIntoEncoder turns each EGL swap into
 * one queued encoder buffer at that time, so frame times can be read back from MuxRecorder.
 * GlRecorder notes GL programs, deletions, the scissor box and vertex arrays. Their records are
 * static, so the @After method empties the program and muxer lists.
 */
package video.convert.export;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaMetadataRetriever;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import com.cynefen.videoeditor.resouce.InputRes;
import com.weldalin.rythmapp.rhythm.RhythmActivityTest;

import org.aurona.slideshow.save.VideoConvertParam;
import org.cynefen.lib.filter.gpu.magicfinger.model.MagicBean;
import org.cynefen.lib.filter.gpu.magicfinger.model.ParticleTrack;
import org.cynefen.slideshow.filter.effect.SpecialEffectList;
import org.cynefen.slideshow.filter.effect.SpecialEffectRes;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.photoart.lib.filter.gpu.util.Rotation;
import org.photoart.lib.filter.gpu.util.TextureRotationUtil;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoConvertTaskTest.SurfaceEncoder.class, VideoConvertTaskTest.FrameTime.class,
        VideoConvertTaskTest.SwapIntoEncoder.class, VideoConvertTaskTest.MuxRecorder.class, VideoConvertTaskTest.GlRecorder.class})
public class VideoConvertTaskTest {
    /** The host's encoder input surface: each frame swapped in enters the encoder at its time. */
    @Implements(MediaCodec.class)
    public static class SurfaceEncoder extends ShadowMediaCodec {
        /**
         * The codec that last asked for an input surface; queueFrame feeds this codec, so
         * createInputSurface must have run first.
         */
        static MediaCodec encoder;
        /**
         * Time in microseconds for the next queued frame; eglPresentationTimeANDROID sets it
         * before each swap, and end of stream reuses whatever value was set last.
         */
        static long frameTimeUs;
        @RealObject
        MediaCodec codec;
        /**
         * The surface this codec was configured to render to, or null if it was configured without
         * one.
         */
        Surface output;

        @Implementation
        protected Surface createInputSurface() {
            // The codec calling here becomes the target of every queued frame, and a later call
            // replaces it.
            encoder = codec;
            // Returns a Surface over a fresh SurfaceTexture for the caller to draw on.
            return new Surface(new SurfaceTexture(0));
        }

        @Implementation
        protected void signalEndOfInputStream() {
            // End of stream enters as one more one-byte buffer flagged END_OF_STREAM, at the last
            // frame's time.
            queueFrame(MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }

        /** A decoded frame rendered to the decoder's surface makes its texture's frame available. */
        @Implementation
        protected void releaseOutputBuffer(int index, boolean render) {
            // The buffer is released normally first; the frame event then fires only for a
            // rendered buffer from a codec that has an output surface.
            super.releaseOutputBuffer(index, render);
            if (render && output != null) {
                SurfaceTexture texture = ((ShadowSurface) Shadow.extract(output)).getSurfaceTexture();
                // postEventFromNative is SurfaceTexture's hidden static entry for frame events; it
                // is reached by reflection and passed a weak reference to the texture.
                ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                        ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
            }
        }

        @Implementation
        protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
                                        @ClassName("android.os.IHwBinder") Object descrambler, int flags) {
            // Keeps the surface before passing the call on, so releaseOutputBuffer can find it
            // later; the signature mirrors the platform's hidden method, with the descrambler type
            // named by string.
            output = surface;
            super.native_configure(keys, values, surface, crypto, descrambler, flags);
        }

        static void queueFrame(int flags) {
            // A zero timeout asks for a free input buffer at once.
            int index = encoder.dequeueInputBuffer(0);
            // Each frame is a single byte with the value 1.
            encoder.getInputBuffer(index).put((byte) 1);
            // Queues that byte at frameTimeUs with the given flags; 0 marks an ordinary frame.
            encoder.queueInputBuffer(index, 0, 1, frameTimeUs, flags);
        }
    }

    @Implements(EGLExt.class)
    public static class FrameTime {
        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long nsecs) {
            // Converts nanoseconds to microseconds: 50,000,000 ns becomes 50,000 µs, the 50 ms
            // frame of a 20 fps export.
            SurfaceEncoder.frameTimeUs = nsecs / 1000;
            return true;
        }
    }

    @Implements(EGL14.class)
    public static class SwapIntoEncoder extends ShadowEGL14 {
        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            // Each swap queues exactly one frame, at the time eglPresentationTimeANDROID set
            // before it.
            SurfaceEncoder.queueFrame(0);
            return true;
        }
    }

    /**
     * The encoder's input surface drawn with a canvas: the host's hardware canvas can't be drawn
     * on, so its software one stands in; each canvas posted enters the encoder as it is posted.
     */
    @Implements(Surface.class)
    public static class CanvasIntoEncoder extends ShadowSurface {
        @Implementation
        protected Canvas lockHardwareCanvas() {
            return lockCanvas(null);
        }

        @Implementation
        protected void unlockCanvasAndPost(Canvas canvas) {
            super.unlockCanvasAndPost(canvas);
            SurfaceEncoder.frameTimeUs = System.nanoTime() / 1000;
            SurfaceEncoder.queueFrame(0);
        }
    }

    /**
     * Notes the programs drawn with and deleted, the last program built with a point-sprite shader,
     * the scissor box and the first two vertex arrays drawn inside it.
     */
    @Implements(GLES20.class)
    public static class GlRecorder extends ShadowGLES20 {
        /**
         * Public and static so VideoExporterTest can read it; each use is appended, repeats
         * included.
         */
        public static final List<Integer> programs = new ArrayList<>();
        static final List<Integer> deleted = new ArrayList<>();
        /**
         * Shaders whose source writes gl_PointSize.
         */
        static final List<Integer> pointShaders = new ArrayList<>();
        /**
         * The last program a point-sprite shader was attached to; it stays 0 until one is
         * attached.
         */
        static int pointProgram;
        /**
         * The last scissor box as x, y, width, height; null until glScissor is first called.
         */
        static int[] scissor;
        /**
         * Up to the first two vertex arrays passed after the latest glScissor.
         */
        static final List<float[]> arrays = new ArrayList<>();

        @Implementation
        protected static void glUseProgram(int program) {
            programs.add(program);
        }

        @Implementation
        protected static void glDeleteProgram(int program) {
            deleted.add(program);
        }

        @Implementation
        protected static void glShaderSource(int shader, String source) {
            if (source.contains("gl_PointSize")) {
                pointShaders.add(shader);
            }
        }

        @Implementation
        protected static void glAttachShader(int program, int shader) {
            if (pointShaders.contains(shader)) {
                pointProgram = program;
            }
        }

        @Implementation
        protected static void glScissor(int x, int y, int width, int height) {
            scissor = new int[]{x, y, width, height};
            // A new box starts a fresh record, so the arrays belong to the latest scissor.
            arrays.clear();
        }

        @Implementation
        protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, Buffer buffer) {
            // Arrays are kept only once a scissor has been set and only until two are held; the
            // buffer must be a FloatBuffer.
            if (scissor != null && arrays.size() < 2) {
                // Reading a duplicate leaves the caller's buffer position untouched; values are
                // copied from that position up to the limit.
                FloatBuffer floats = ((FloatBuffer) buffer).duplicate();
                float[] values = new float[floats.remaining()];
                floats.get(values);
                arrays.add(values);
            }
        }
    }

    /** Notes each track's type and each sample's track and time as the muxer takes them. */
    @Implements(MediaMuxer.class)
    public static class MuxRecorder extends ShadowMediaMuxer {
        public static final List<String> tracks = new ArrayList<>();
        public static final List<Integer> sampleTracks = new ArrayList<>();
        public static final List<Long> sampleTimes = new ArrayList<>();

        @Implementation
        protected static int nativeAddTrack(long muxer, String[] keys, Object[] values) {
            // The MIME type is found by taking KEY_MIME's index in the keys and reading the value
            // at the same index; the call then goes on to the default muxer shadow so the track is
            // still added.
            tracks.add((String) values[Arrays.asList(keys).indexOf(MediaFormat.KEY_MIME)]);
            return ShadowMediaMuxer.nativeAddTrack(muxer, keys, values);
        }

        @Implementation
        protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer buffer, int offset, int size, long timeUs, int flags) {
            // Notes the track index and time, in write order, before passing the sample on.
            sampleTracks.add(track);
            sampleTimes.add(timeUs);
            ShadowMediaMuxer.nativeWriteSampleData(muxer, track, buffer, offset, size, timeUs, flags);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    // Formats the encoder was configured with, filled by a test's codec callback.
    private final List<MediaFormat> configured = new ArrayList<>();
    // Listener events in the order they arrive, filled by recorder().
    private final List<String> events = new ArrayList<>();

    @After
    public void clearCodecs() {
        // Static records are emptied after each test, so sample times and program ids from one
        // export don't carry into the next.
        ShadowMediaCodec.clearCodecs();
        MuxRecorder.tracks.clear();
        MuxRecorder.sampleTracks.clear();
        MuxRecorder.sampleTimes.clear();
        GlRecorder.programs.clear();
        GlRecorder.deleted.clear();
        GlRecorder.pointShaders.clear();
        GlRecorder.pointProgram = 0;
    }

    private VideoConvertTask.ExportListener recorder() {
        // Maps the listener's calls to event names; onPause is recorded as "done", which each
        // successful export expects as its only event, and progress is ignored.
        return new VideoConvertTask.ExportListener() {
            public void onStart() { events.add("start"); }
            public void onPause() { events.add("done"); }
            public void onProgress(float progress) { }
            public void onFailure() { events.add("failure"); }
        };
    }

    /** A 200 ms slide of a red 64x48 PNG in the cache folder. */
    public static InputRes image(Context context, String name) throws Exception {
        // Writes a 64x48 red PNG into the cache folder and returns an input pointing at it with a
        // 200 ms length.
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
                        // Passes each input byte on unchanged and keeps the configured format.
                        out.put(in);
                    }

                    public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
                        configured.add(format);
                    }
                }));
        VideoConvertParam param = new VideoConvertParam();
        // 321 is odd and becomes 320; 242 is already even and stays as it is.
        param.width = 321;
        param.height = 242;
        // At 20 fps each frame lasts 1,000,000 / 20 = 50,000 µs.
        param.frameRate = 20;
        param.outputPath = new File(context.getCacheDir(), "out.mp4").getAbsolutePath();
        param.inputResList = new ArrayList<>(List.of(image(context, "a.png"), image(context, "b.png")));
        SpecialEffectRes gray = new SpecialEffectList().getRes(7);
        // The effect starts halfway through the 400 ms, where the second slide begins.
        gray.setStartShowPosition(0.5f);
        param.effectList = new ArrayList<>(List.of(gray));
        VideoConvertTask task = new VideoConvertTask(context, param);
        task.setListener(recorder());

        task.startExport();
        // Idling the main looper delivers anything the task posted there before the events are
        // checked.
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
        // One video track with a frame each 50 ms, from 0 to the end of the two slides' 400 ms
        assertEquals(List.of(MediaFormat.MIMETYPE_VIDEO_AVC), MuxRecorder.tracks);
        List<Long> times = MuxRecorder.sampleTimes;
        // Sample i must be at i × 50 ms: 0, 50,000, 100,000 µs and so on.
        for (int i = 0; i < times.size(); i++) {
            assertEquals(i * 50000L, (long) times.get(i));
        }
        // The last sample must lie within one frame, 50 ms, of the 400 ms end.
        assertTrue(Math.abs(times.get(times.size() - 1) - 400000) <= 50000);
        // The effect over the second slide is drawn with its filter.
        assertTrue(gray.getFilter().getProgram() > 0 && GlRecorder.programs.contains(gray.getFilter().getProgram()));
    }

    /**
     * A 640x360 AVC clip of the given frames (64 bytes each) and length, with a decoder and an
     * encoder that pass the bytes on.
     */
    private InputRes videoClip(String name, int frames, int durationMs) throws Exception {
        // One codec setting serves both the decoder and the encoder; each 64-byte buffer holds one
        // 64-byte frame, copied unchanged.
        ShadowMediaCodec.CodecConfig passOn = new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, passOn);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, passOn);
        String path = new File(context.getCacheDir(), name).getAbsolutePath();
        // Creates an empty file so the path exists; the track data itself comes from the extractor
        // shadow.
        new FileOutputStream(path).close();
        // The track holds frames × 64 zero bytes in a 640x360 AVC format.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 360), new byte[64 * frames]);
        // The values pair by index with the keys below: has video, duration in ms, width, height
        // and a rotation of 0.
        String[] metadata = {"yes", String.valueOf(durationMs), "640", "360", "0"};
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, MediaMetadataRetriever.METADATA_KEY_DURATION,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION};
        for (int i = 0; i < keys.length; i++) {
            ShadowMediaMetadataRetriever.addMetadata(path, keys[i], metadata[i]);
        }
        InputRes clip = new InputRes();
        clip.path = path;
        clip.durationMs = durationMs;
        // The end is set to the full length, so the whole clip is used.
        clip.endMs = durationMs;
        return clip;
    }

    @Test
    public void aTurnedFlippedClipInARatioFrameIsDrawnTurnedAndCropped() throws Exception {
        InputRes clip = videoClip("wide.mp4", 6, 1000);
        // A rotation of 90 and a vertical flip are applied on top of the clip.
        clip.rotation = 90;
        clip.flipVertical = true;
        clip.fitType = 3;
        VideoConvertParam param = new VideoConvertParam();
        // A 360x640 portrait frame; the 640x360 clip turned by 90 degrees is also 360x640.
        param.width = 360;
        param.height = 640;
        param.frameRate = 20;
        param.outputPath = new File(context.getCacheDir(), "turned.mp4").getAbsolutePath();
        param.inputResList = new ArrayList<>(List.of(clip));
        VideoConvertTask task = new VideoConvertTask(context, param);
        task.setListener(recorder());

        task.startExport();
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("done"), events);
        // Turned upright, the 640x360 clip fills the 360x640 frame, so the crop is all of it.
        assertArrayEquals(new int[]{0, 0, 360, 640}, GlRecorder.scissor);
        // The second array drawn inside the scissor must equal the coordinates TextureRotationUtil
        // gives for ROTATION_90 with the flip flags shown.
        assertArrayEquals(TextureRotationUtil.getRotation(Rotation.ROTATION_90, false, true), GlRecorder.arrays.get(1), 0);
    }

    // For this test only, RhythmActivityTest's TimedExtractor shadow is added to the class-wide
    // shadows.
    @Test
    @Config(shadows = RhythmActivityTest.TimedExtractor.class)
    public void aClipIsEncodedUpToItsLastFrame() throws Exception {
        // ten frames of 64 bytes, 2 ms apart
        InputRes clip = videoClip("short.mp4", 10, 20);
        VideoConvertParam param = new VideoConvertParam();
        param.width = 640;
        param.height = 360;
        // Unlike image slides, the samples here follow the clip's own 2 ms frame times, not the 50
        // ms frame of this 20 fps rate.
        param.frameRate = 20;
        param.outputPath = new File(context.getCacheDir(), "short-out.mp4").getAbsolutePath();
        param.inputResList = new ArrayList<>(List.of(clip));
        VideoConvertTask task = new VideoConvertTask(context, param);
        task.setListener(recorder());

        task.startExport();
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("done"), events);
        // The decoder's first two frames warm it up; the other eight, the last one too, are encoded 2 ms apart.
        assertEquals(List.of(0L, 2000L, 4000L, 6000L, 8000L, 10000L, 12000L, 14000L), MuxRecorder.sampleTimes);
    }

    @Test
    public void theParticlesDrawnOverTheExportAreReleasedWithIt() throws Exception {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        // Loads the fire effect's config.json from the magic/fire/ folder under the app's assets.
        ParticleTrack stroke = new ParticleTrack(MagicBean.loadConfig(context, "file:///android_asset/", "magic/fire/", "config.json"));
        // One track with both points at the middle of the frame.
        stroke.addTrack(new ParticleTrack.Track(new PointF(0.5f, 0.5f), new PointF(0.5f, 0.5f), 0));
        VideoConvertParam param = new VideoConvertParam();
        param.width = 320;
        param.height = 240;
        param.frameRate = 20;
        param.outputPath = new File(context.getCacheDir(), "fire.mp4").getAbsolutePath();
        param.inputResList = new ArrayList<>(List.of(image(context, "c.png")));
        // The stroke is drawn over the single 200 ms image slide.
        param.particleTracks = new ArrayList<>(List.of(stroke));
        VideoConvertTask task = new VideoConvertTask(context, param);
        task.setListener(recorder());

        task.startExport();
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("done"), events);
        // The fire's particles were drawn with their own program, which the export's end deletes.
        assertTrue(GlRecorder.pointProgram > 0 && GlRecorder.programs.contains(GlRecorder.pointProgram));
        // The end of the export must delete the point program it drew with.
        assertTrue(GlRecorder.deleted.contains(GlRecorder.pointProgram));
    }

    @Test
    public void anEmptyTimelineFailsAtOnce() {
        VideoConvertParam param = new VideoConvertParam();
        param.outputPath = new File(context.getCacheDir(), "none.mp4").getAbsolutePath();
        // The export has no inputs at all.
        param.inputResList = new ArrayList<>();
        VideoConvertTask task = new VideoConvertTask(context, param);
        task.setListener(recorder());
        task.startExport();
        ShadowLooper.idleMainLooper();
        // Only the failure event arrives, with no start or done.
        assertEquals(List.of("failure"), events);
    }
}
