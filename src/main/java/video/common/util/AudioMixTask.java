/*
 * Mixes every sound in an AudioConvertParam into one WAV file. start runs mix on a new thread and
 * then reports the result through the callback. mix loops over the items, and for each one addItem
 * decodes the cut with MediaExtractor and MediaCodec into a ShortArray. place then resamples it
 * into a float sum shared by all items, at the item's start frame. Values are clamped to 16 bits
 * only when the file is written. cancel sets a flag that mix and the decode loop poll, so work
 * stops at the next check.
 */
package video.common.util;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.aurona.audioutils.jninative.AudioComposeItem;
import org.aurona.audioutils.jninative.AudioConvertParam;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Mixes the sounds of an AudioConvertParam into one 16-bit PCM WAV file on a worker thread: each
 * file is decoded, cut, resampled to the output rate and channels, scaled by its volume, placed
 * at its start (and repeated to the end when it repeats), and the sum is clipped. The callback is
 * told from the worker thread.
 */
public class AudioMixTask {
    /**
     * onProgress is called from mix on whatever thread runs it. onSuccess and onFailure come only
     * from the thread that start creates, exactly one of them per run, and only when a callback is
     * set.
     */
    public interface Callback {
        void onFailure();

        void onProgress(float progress);

        void onSuccess(String wavPath);
    }

    private final AudioConvertParam param;
    private final String tmpDir;
    private Callback callback;
    /**
     * Volatile so that a cancel from another thread is seen by the worker, which polls the flag
     * between items and on each turn of the decode loop.
     */
    private volatile boolean cancelled;

    public AudioMixTask(Context context, AudioConvertParam param, String tmpDir) {
        this.param = param;
        this.tmpDir = tmpDir;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A cancel that lands after mix has written the file still ends in onFailure,
                // because cancelled is checked again here.
                boolean ok = mix();
                if (callback != null) {
                    if (ok && !cancelled) {
                        callback.onSuccess(param.outputFileName);
                    } else {
                        callback.onFailure();
                    }
                }
            }
        }, "AudioMixTask").start();
    }

    public void cancel() {
        cancelled = true;
    }

    /** Makes the mix on the calling thread; false when it could not be written. */
    public boolean mix() {
        int rate = param.outputSampleRate;
        int channels = param.outputChannels;
        // Computed in long because durationMs * rate overflows int for long mixes: 60000 ms at
        // 44100 Hz is 2,646,000,000 before the division, which gives 2,646,000 frames.
        int frames = (int) ((long) param.durationMs * rate / 1000);
        if (frames <= 0 || channels <= 0 || param.audioList == null) {
            return false;
        }
        // Interleaved accumulator, with frame f and channel c at f * channels + c. Floats let
        // overlapping items add past the 16-bit range without wrapping until the clamp at write
        // time.
        float[] sum = new float[frames * channels];
        int done = 0;
        for (AudioComposeItem item : param.audioList) {
            if (cancelled) {
                return false;
            }
            try {
                addItem(item, sum, rate, channels);
            } catch (Exception e) {
                // A file that can't be decoded is left out of the mix.
                e.printStackTrace();
            }
            // Progress counts every item, whether or not it decoded, so with 4 items it reports
            // 0.25, 0.5, 0.75 and 1.0.
            done++;
            if (callback != null) {
                callback.onProgress((float) done / param.audioList.size());
            }
        }
        try (OutputStream out = new FileOutputStream(param.outputFileName)) {
            // The whole file is built in memory: a 44-byte header and two bytes per sample.
            ByteBuffer data = ByteBuffer.allocate(44 + sum.length * 2).order(ByteOrder.LITTLE_ENDIAN);
            // The RIFF size is the file length less the 8 bytes of the RIFF tag and this field,
            // that is 36 header bytes plus the data.
            data.put("RIFF".getBytes()).putInt(36 + sum.length * 2).put("WAVE".getBytes());
            // A 16-byte fmt chunk with format 1 (integer PCM). For 44100 Hz stereo the byte rate
            // is 44100 * 2 * 2 = 176400 and the block align is 4.
            data.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels)
                    .putInt(rate).putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
            data.put("data".getBytes()).putInt(sum.length * 2);
            for (float value : sum) {
                // Clamped to the short range before the cast, so an overloud sum saturates instead
                // of wrapping. The cast drops the fraction: 40000.0 becomes 32767 and -12.7
                // becomes -12.
                data.putShort((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value)));
            }
            out.write(data.array());
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Decodes the item's cut and adds it, resampled and scaled, into sum. */
    private void addItem(AudioComposeItem item, float[] sum, int rate, int channels) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        try {
            extractor.setDataSource(item.fileName);
            MediaFormat format = null;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat trackFormat = extractor.getTrackFormat(i);
                // Only the first audio track is decoded. A file without one returns early and adds
                // nothing to the mix.
                if (trackFormat.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    extractor.selectTrack(i);
                    format = trackFormat;
                    break;
                }
            }
            if (format == null) {
                return;
            }
            long cutStartUs = item.mCutStartMs * 1000L;
            // A negative cut end means the item runs to the end of the file.
            long cutEndUs = item.mCutEndMs < 0 ? Long.MAX_VALUE : item.mCutEndMs * 1000L;
            // Seeking to the sync point at or before the cut start lets the decoder begin on a
            // decodable frame. Output earlier than cutStartUs is dropped below by its timestamp.
            extractor.seekTo(cutStartUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, null, null, 0);
            decoder.start();
            // These container values are replaced if the decoder reports a different output
            // format, since place must read the PCM the decoder actually emits.
            int sourceRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int sourceChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            ShortArray pcm = new ShortArray();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean outputDone = false;
            // Counts consecutive output polls that return neither a buffer nor a format change.
            // 100 in a row, each waiting up to 10 ms, end the loop so a stalled decoder cannot
            // hold the worker forever.
            int idle = 0;
            while (!outputDone && !cancelled && idle < 100) {
                if (!inputDone) {
                    int index = decoder.dequeueInputBuffer(10000);
                    if (index >= 0) {
                        int size = extractor.readSampleData(decoder.getInputBuffer(index), 0);
                        // End of stream is signalled when the extractor runs out or the next
                        // sample starts past the cut end, so no more input is fed than the cut
                        // needs.
                        if (size < 0 || extractor.getSampleTime() > cutEndUs) {
                            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int index = decoder.dequeueOutputBuffer(info, 10000);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outFormat = decoder.getOutputFormat();
                    sourceRate = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    sourceChannels = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } else if (index >= 0) {
                    idle = 0;
                    // Empty buffers, such as a bare end-of-stream buffer, and buffers outside the
                    // cut are released without being kept.
                    if (info.size > 0 && info.presentationTimeUs >= cutStartUs && info.presentationTimeUs <= cutEndUs) {
                        ByteBuffer buffer = decoder.getOutputBuffer(index);
                        // The view is narrowed to the valid bytes and read as little-endian 16-bit
                        // samples. add copies them into pcm, so the codec buffer can be released
                        // right after.
                        buffer.position(info.offset);
                        buffer.limit(info.offset + info.size);
                        pcm.add(buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer());
                    }
                    decoder.releaseOutputBuffer(index, false);
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                } else {
                    idle++;
                }
            }
            // place still runs after a cancel or an idle timeout, mixing in whatever was decoded
            // so far.
            place(pcm, sourceRate, sourceChannels, item, sum, rate, channels);
        } finally {
            if (decoder != null) {
                // stop can throw when the decoder never started, for example if configure failed.
                // The exception is swallowed so that both releases still run.
                try {
                    decoder.stop();
                } catch (Exception ignored) {
                }
                decoder.release();
            }
            extractor.release();
        }
    }

    private static void place(ShortArray pcm, int sourceRate, int sourceChannels, AudioComposeItem item,
                              float[] sum, int rate, int channels) {
        // Only whole interleaved frames are counted; a trailing partial frame is ignored.
        int sourceFrames = pcm.size / sourceChannels;
        if (sourceFrames == 0) {
            return;
        }
        // The item's length at the output rate: 22050 source frames at 22050 Hz become 44100
        // frames at 44100 Hz.
        int frames = (int) ((long) sourceFrames * rate / sourceRate);
        int totalFrames = sum.length / channels;
        int start = (int) ((long) item.composeStartMs * rate / 1000);
        // frame walks the output from the item's start to the end of the mix, and i walks the
        // item. An item longer than the rest of the mix is cut at the end.
        for (int frame = start, i = 0; frame < totalFrames; frame++, i++) {
            // At the item's end, a repeating item wraps i to 0 and plays again. frames == 0 stops
            // it as well, since there would be nothing to play.
            if (i >= frames) {
                if (!item.isRepeat || frames == 0) {
                    break;
                }
                i = 0;
            }
            // Nearest-lower resampling: from 22050 Hz to 44100 Hz, i = 3 maps to source 1, so each
            // source frame is used twice. source stays below sourceFrames because i < frames.
            int source = (int) ((long) i * sourceRate / rate);
            for (int c = 0; c < channels; c++) {
                // Extra output channels reuse the last source channel. Mono into stereo copies
                // channel 0 to both sides, while stereo into mono takes only the first channel.
                int sourceChannel = Math.min(c, sourceChannels - 1);
                sum[frame * channels + c] += pcm.data[source * sourceChannels + sourceChannel] * item.audioVolume;
            }
        }
    }

    /**
     * Growable buffer of decoded samples; only the first size entries of data are valid.
     */
    private static class ShortArray {
        short[] data = new short[8192];
        int size;

        void add(java.nio.ShortBuffer buffer) {
            int count = buffer.remaining();
            if (size + count > data.length) {
                // Grows to double the length or to exactly what is needed, whichever is larger: at
                // size 8000 of 8192, adding 1000 gives 16384.
                data = java.util.Arrays.copyOf(data, Math.max(data.length * 2, size + count));
            }
            // Copies the samples out and advances the buffer's position past them.
            buffer.get(data, size, count);
            size += count;
        }
    }
}
