/*
 * Reverses a clip on a worker thread started by start(). reverse() reads the source's size and
 * duration and sets up an AVC encoder. It then feeds the encoder frames grabbed by
 * MediaMetadataRetriever from the last timestamp back to the first, and a MediaMuxer writes the
 * output. writeFrame turns each Bitmap into YUV 4:2:0 in the encoder input, at a fixed 30 frames
 * per second. release() only raises the cancelled flag, which the encode loop polls and which also
 * keeps the result from the listener.
 */
package com.cynefen.mediautils.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;

import java.nio.ByteBuffer;

/**
 * Writes the part startMs..endMs of a video backwards into a new MP4 (video only), on a worker
 * thread: the frames are read from the end to the start, at the source's frame rate and at most
 * maxSide pixels on the longer side, and encoded as AVC. The listener is told from that thread;
 * errors: 1 the file can't be read, 2 it has no video, 3 the encoder refuses the size.
 */
public class VideoReverseTask {
    public interface ReverseListener {
        void onComplete();

        void onProgress(int progress);

        void onError(int code);
    }

    private final String source;
    private final String output;
    private final int startMs;
    private final int endMs;
    private final int maxSide;
    private ReverseListener listener;
    private volatile boolean cancelled;
    private Thread thread;

    /** videoOnly: the reversed clip carries no sound; it is the only form made. */
    public VideoReverseTask(Context context, String source, String output, int startMs, int endMs, boolean videoOnly, int maxSide) {
        this.source = source;
        this.output = output;
        this.startMs = startMs;
        this.endMs = endMs;
        this.maxSide = maxSide;
    }

    public void setListener(ReverseListener listener) {
        this.listener = listener;
    }

    public void start() {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                int code = reverse();
                // After release() nothing is reported, not even an error.
                if (cancelled || listener == null) {
                    return;
                }
                if (code == 0) {
                    listener.onComplete();
                } else {
                    listener.onError(code);
                }
            }
        }, "VideoReverseTask");
        thread.start();
    }

    public void release() {
        // Does not wait. The loop sees the flag at its next turn, and the finally block in
        // reverse() frees the codec, the muxer and the retriever.
        cancelled = true;
    }

    private int reverse() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        MediaCodec encoder = null;
        MediaMuxer muxer = null;
        boolean muxerStarted = false;
        try {
            int width;
            int height;
            int durationMs;
            try {
                retriever.setDataSource(source);
                // Anything other than "yes", null included, gives code 2.
                if (!"yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO))) {
                    return 2;
                }
                // A missing value makes parseInt throw, and the catch turns that into code 1.
                width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                durationMs = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } catch (Exception e) {
                return 1;
            }
            // Shrinks only, never enlarges: 1920x1080 with maxSide 1280 gives scale 2/3 and
            // 1280x720. A maxSide of 0 or less keeps the size.
            float scale = maxSide > 0 ? Math.min(1f, (float) maxSide / Math.max(width, height)) : 1f;
            // & ~1 clears the low bit so both sides are even, as 4:2:0 halves them for chroma: 721
            // becomes 720.
            int outWidth = Math.round(width * scale) & ~1;
            int outHeight = Math.round(height * scale) & ~1;
            // endMs is used only when it lies after startMs and within the duration; otherwise the
            // clip runs to the end.
            int end = endMs > startMs && endMs <= durationMs ? endMs : durationMs;
            int frameRate = 30;
            long frameUs = 1000000L / frameRate;
            // A 2000 ms clip gives 2,000,000 / 33333 = 60 frames. A clip too short for one frame
            // still gets 1.
            int frames = Math.max(1, (int) ((end - startMs) * 1000L / frameUs));
            try {
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, outWidth, outHeight);
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                format.setInteger(MediaFormat.KEY_BIT_RATE, outWidth * outHeight * 4);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                encoder.start();
                muxer = new MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (Exception e) {
                // Code 3 covers any failure in creating, configuring or starting the encoder, or
                // in creating the muxer.
                return 3;
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int track = -1;
            int sent = 0;
            boolean done = false;
            int idle = 0;
            // Ends on the encoder's end of stream, on release(), or after 200 output polls without
            // a buffer since the last one came.
            while (!done && !cancelled && idle < 200) {
                // There are frames + 1 inputs in all: one per frame, then an empty one flagged end
                // of stream once sent reaches frames.
                if (sent <= frames) {
                    int index = encoder.dequeueInputBuffer(10000);
                    if (index >= 0) {
                        if (sent == frames) {
                            encoder.queueInputBuffer(index, 0, 0, sent * frameUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        } else {
                            // Source times run backwards while the output times, sent * frameUs,
                            // run forwards. With startMs 1000 and 60 frames, sent 0 reads
                            // 2,966,647 µs and sent 59 reads 1,000,000.
                            long timeUs = startMs * 1000L + (frames - 1 - sent) * frameUs;
                            // OPTION_CLOSEST takes the frame nearest timeUs, not only a sync
                            // frame. A null result is encoded as black.
                            Bitmap frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST);
                            int size = writeFrame(encoder, index, frame, outWidth, outHeight);
                            encoder.queueInputBuffer(index, 0, size, sent * frameUs, 0);
                            if (listener != null) {
                                // Stays below 100: with 60 frames the last report is 5900 / 60 =
                                // 98.
                                listener.onProgress(sent * 100 / frames);
                            }
                        }
                        sent++;
                    }
                }
                int index = encoder.dequeueOutputBuffer(info, 10000);
                // The muxer can add the track only once the encoder reports its output format.
                // Output that comes before that is dropped by the muxerStarted test.
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(encoder.getOutputFormat());
                    muxer.start();
                    muxerStarted = true;
                } else if (index >= 0) {
                    idle = 0;
                    ByteBuffer data = encoder.getOutputBuffer(index);
                    // Codec-config buffers are skipped, as their data reaches the muxer through
                    // the format given to addTrack.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && muxerStarted) {
                        data.position(info.offset);
                        data.limit(info.offset + info.size);
                        muxer.writeSampleData(track, data, info);
                    }
                    encoder.releaseOutputBuffer(index, false);
                    done = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                } else {
                    idle++;
                }
            }
            // Code 1 when the loop ended without the muxer ever starting, for example after 200
            // idle polls.
            return cancelled || muxerStarted ? 0 : 1;
        } finally {
            if (encoder != null) {
                try {
                    encoder.stop();
                } catch (Exception ignored) {
                }
                encoder.release();
            }
            if (muxer != null) {
                try {
                    // stop() on a muxer that never started would throw, so it is called only after
                    // start() ran.
                    if (muxerStarted) {
                        muxer.stop();
                    }
                } catch (Exception ignored) {
                }
                muxer.release();
            }
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /** The frame as YUV 4:2:0 in the encoder's input; black when the frame could not be read. */
    private static int writeFrame(MediaCodec encoder, int index, Bitmap frame, int width, int height) {
        // Left all zero when frame is null, which the conversions turn into Y 16, U 128, V 128:
        // black.
        int[] argb = new int[width * height];
        if (frame != null) {
            Bitmap scaled = frame.getWidth() == width && frame.getHeight() == height ? frame
                    : Bitmap.createScaledBitmap(frame, width, height, true);
            scaled.getPixels(argb, 0, width, 0, 0, width, height);
        }
        Image image = encoder.getInputImage(index);
        // Without an Image view, the buffer is filled as planar I420: Y, then U at width*height,
        // then V at width*height*5/4. A 4x2 frame takes 8 + 2 + 2 = 12 bytes.
        if (image == null) {
            // No image view of the buffer: planar I420.
            ByteBuffer buffer = encoder.getInputBuffer(index);
            byte[] yuv = new byte[width * height * 3 / 2];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int c = argb[y * width + x];
                    yuv[y * width + x] = (byte) luma(c);
                    // Chroma comes from the top-left pixel of each 2x2 block, not from an average.
                    if (y % 2 == 0 && x % 2 == 0) {
                        yuv[width * height + (y / 2) * (width / 2) + x / 2] = (byte) chromaU(c);
                        yuv[width * height * 5 / 4 + (y / 2) * (width / 2) + x / 2] = (byte) chromaV(c);
                    }
                }
            }
            buffer.clear();
            buffer.put(yuv, 0, Math.min(yuv.length, buffer.remaining()));
            return Math.min(yuv.length, buffer.capacity());
        }
        // Row and pixel strides place each sample, so both planar and interleaved chroma layouts
        // are handled.
        Image.Plane[] planes = image.getPlanes();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                planes[0].getBuffer().put(y * planes[0].getRowStride() + x * planes[0].getPixelStride(), (byte) luma(c));
                if (y % 2 == 0 && x % 2 == 0) {
                    planes[1].getBuffer().put((y / 2) * planes[1].getRowStride() + (x / 2) * planes[1].getPixelStride(), (byte) chromaU(c));
                    planes[2].getBuffer().put((y / 2) * planes[2].getRowStride() + (x / 2) * planes[2].getPixelStride(), (byte) chromaV(c));
                }
            }
        }
        return width * height * 3 / 2;
    }

    private static int luma(int c) {
        // Integer BT.601 studio-range luma: white 0xFFFFFF gives (220 * 255 + 128) >> 8 = 219,
        // plus 16, which is 235.
        return ((66 * ((c >> 16) & 0xff) + 129 * ((c >> 8) & 0xff) + 25 * (c & 0xff) + 128) >> 8) + 16;
    }

    private static int chromaU(int c) {
        return ((-38 * ((c >> 16) & 0xff) - 74 * ((c >> 8) & 0xff) + 112 * (c & 0xff) + 128) >> 8) + 128;
    }

    private static int chromaV(int c) {
        return ((112 * ((c >> 16) & 0xff) - 94 * ((c >> 8) & 0xff) - 18 * (c & 0xff) + 128) >> 8) + 128;
    }
}
