/*
 * Copies a raw 16-bit PCM file into a WAV file, behind a 44-byte header built from the input size,
 * the sample rate and the channel count. The one shared instance holds the listener and the cancel
 * flag. cancel() may set that flag from another thread to stop the copy at its next buffer.
 */
package app.audio.convert;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wraps raw 16-bit PCM in a WAV file, with progress and cancel.
 */
public class AudioProcessor {

    private static final AudioProcessor INSTANCE = new AudioProcessor();
    private volatile boolean cancelled;
    private ProgressListener progressListener;

    public interface ProgressListener {
        void onProgress(float progress);
    }

    public static AudioProcessor getInstance() {
        return INSTANCE;
    }

    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    public void cancel() {
        cancelled = true;
    }

    /** Returns false when the PCM can't be read, the WAV can't be written, or on cancel. */
    public boolean convertPcmToWav(String pcmPath, String wavPath, int sampleRate, int bufferSize, int channels) {
        // Cleared at each start, so a cancel() made before the call is ignored. A cancelled run
        // leaves the bytes already written in the output.
        cancelled = false;
        try (InputStream in = new FileInputStream(pcmPath); OutputStream out = new FileOutputStream(wavPath)) {
            // Taken by available() before any read. It sets the header's data size and is the
            // denominator of progress.
            long total = in.available();
            out.write(wavHeader(total, sampleRate, channels));
            // At least 4096 bytes, whatever bufferSize is.
            byte[] buffer = new byte[Math.max(bufferSize, 4096)];
            long done = 0;
            for (int n; (n = in.read(buffer)) > 0; ) {
                if (cancelled) {
                    return false;
                }
                out.write(buffer, 0, n);
                done += n;
                if (progressListener != null) {
                    progressListener.onProgress((float) done / total);
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static byte[] wavHeader(long dataLength, int sampleRate, int channels) {
        // Two bytes per sample: 44100 Hz stereo gives 44100 * 2 * 2 = 176400.
        long byteRate = sampleRate * channels * 2L;
        byte[] header = new byte[44];
        put(header, 0, "RIFF");
        putInt(header, 4, dataLength + 36);
        put(header, 8, "WAVEfmt ");
        putInt(header, 16, 16);
        // Two-byte fields set only their low byte; the high byte stays 0 from the new array.
        header[20] = 1;
        header[22] = (byte) channels;
        putInt(header, 24, sampleRate);
        putInt(header, 28, byteRate);
        header[32] = (byte) (channels * 2);
        header[34] = 16;
        put(header, 36, "data");
        putInt(header, 40, dataLength);
        return header;
    }

    private static void put(byte[] header, int at, String text) {
        for (int i = 0; i < text.length(); i++) {
            header[at + i] = (byte) text.charAt(i);
        }
    }

    private static void putInt(byte[] header, int at, long value) {
        for (int i = 0; i < 4; i++) {
            // Little-endian, as WAV needs: 176400 (0x2B110) is written as 10 B1 02 00.
            header[at + i] = (byte) (value >> (8 * i));
        }
    }
}
