/*
 * Tests AudioMixTask.mix, which places each AudioComposeItem at its start time with its volume,
 * repeats it when asked, and writes the mix as a WAV file. Each sound is fed as raw 16-bit PCM
 * through ShadowMediaExtractor and a decoder that passes bytes on unchanged. The output is read
 * back as a 44-byte header followed by 4-byte stereo frames at 44100 Hz.
 */
package video.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaFormat;

import org.aurona.audioutils.jninative.AudioComposeItem;
import org.aurona.audioutils.jninative.AudioConvertParam;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AudioMixTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void reset() {
        ShadowMediaCodec.clearCodecs();
        ShadowMediaExtractor.reset();
    }

    /** 100 ms of one 16-bit value, mono at 22050 Hz. */
    private AudioComposeItem sound(String path, short value, int startMs, float volume, boolean repeat) {
        // 2205 samples are 100 ms at 22050 Hz, at 2 bytes each, stored little-endian as WAV PCM
        // is.
        ByteBuffer pcm = ByteBuffer.allocate(2205 * 2).order(ByteOrder.LITTLE_ENDIAN);
        while (pcm.hasRemaining()) {
            pcm.putShort(value);
        }
        // Registers the bytes under the path, so an extractor opened on that path finds one raw
        // mono track at 22050 Hz.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat("audio/raw", 22050, 1), pcm.array());
        AudioComposeItem item = new AudioComposeItem();
        item.fileName = path;
        item.composeStartMs = startMs;
        item.audioVolume = volume;
        item.isRepeat = repeat;
        return item;
    }

    private static short frame(ByteBuffer wav, int frame) {
        // WAV data starts after a 44-byte header and each stereo 16-bit frame takes 4 bytes; this
        // reads the frame's left sample.
        return wav.getShort(44 + frame * 4);
    }

    @Test
    public void soundsArePlacedScaledRepeatedAndClipped() throws Exception {
        // The raw decoder copies bytes unchanged, so the mix sees the PCM exactly as written.
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        AudioConvertParam param = new AudioConvertParam();
        param.outputFileName = new File(context.getCacheDir(), "mix.wav").getAbsolutePath();
        param.durationMs = 400;
        param.audioList = new ArrayList<>();
        param.audioList.add(sound("/loud.raw", (short) 30000, 100, 1.2f, false));
        param.audioList.add(sound("/hum.raw", (short) 200, 0, 1f, true));

        assertTrue(new AudioMixTask(context, param, null).mix());

        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(new File(param.outputFileName).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // 400 ms at 44100 Hz is 17640 frames; at 4 bytes each plus the header, that makes 70604
        // bytes.
        assertEquals(44 + 17640 * 4, wav.capacity());
        // Offset 24 of the header holds the sample rate.
        assertEquals(44100, wav.getInt(24));
        assertEquals(200, frame(wav, 4409));
        // The loud sound starts at 100 ms, which is frame 4410. 30000 × 1.2 + 200 = 36200, which
        // overflows 16 bits and is clipped to 32767. Its 100 ms lasts until frame 8819, and frame
        // 4409 holds the hum alone.
        assertEquals(Short.MAX_VALUE, frame(wav, 4410));
        assertEquals(Short.MAX_VALUE, frame(wav, 8819));
        // The repeated hum goes on to the end; the loud sound does not repeat.
        assertEquals(200, frame(wav, 8820));
        assertEquals(200, frame(wav, 17639));
        // The right sample of the last frame carries the hum as well.
        assertEquals(200, wav.getShort(44 + 17639 * 4 + 2));
    }
}
