/*
 * STAND-IN for the app's native audio library (a JNI MP3 saver), which can't be had here. It
 * encodes the WAV to MP3 in Java with the served encoder de.sciss:jump3r (LAME ported to Java).
 */
package org.cynefen.mediautils.audio;

import android.content.Context;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;

public class AudioNativeUtils {

    private volatile boolean stopped;
    private SaveProgressListener progressListener;
    private long sizeKB;

    public interface SaveProgressListener {
        void onProgress(float progress);
    }

    /** The native library's set-up; nothing to load here. */
    public static void initConfig(Context context) {
    }

    /** Asks a running saveAudio to stop; a later saveAudio starts afresh. */
    public void stopSave(int code) {
        stopped = true;
    }

    public void setSaveProgressListener(SaveProgressListener listener, long sizeKB) {
        this.progressListener = listener;
        this.sizeKB = sizeKB;
    }

    /** Encodes the 16-bit PCM of a 44-byte-header WAV to MP3; 0 on success, -1 on failure or stop. */
    public int saveAudio(String wavPath, String outPath, int sampleRate, int channels) {
        stopped = false;
        LameEncoder encoder = new LameEncoder(new AudioFormat(sampleRate, 16, channels, true, false),
                LameEncoder.BITRATE_AUTO, channels == 1 ? LameEncoder.CHANNEL_MODE_MONO
                : LameEncoder.CHANNEL_MODE_JOINT_STEREO, LameEncoder.QUALITY_MIDDLE, false);
        try (InputStream in = new FileInputStream(wavPath); OutputStream out = new FileOutputStream(outPath)) {
            if (in.skip(44) != 44) {
                return -1;
            }
            byte[] pcm = new byte[encoder.getPCMBufferSize()];
            byte[] mp3 = new byte[encoder.getMP3BufferSize()];
            long done = 44;
            for (int n; (n = in.readNBytes(pcm, 0, pcm.length)) > 0; ) {
                if (stopped) {
                    return -1;
                }
                out.write(mp3, 0, encoder.encodeBuffer(pcm, 0, n, mp3));
                done += n;
                if (progressListener != null && sizeKB > 0) {
                    progressListener.onProgress(Math.min(1f, done / 1000f / sizeKB));
                }
            }
            out.write(mp3, 0, encoder.encodeFinish(mp3));
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        } finally {
            encoder.close();
        }
    }
}
