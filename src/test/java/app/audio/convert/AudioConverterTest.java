/*
 * Drives AudioConverter under Robolectric's shadow codec, extractor and metadata retriever. source
 * registers an input track and a duration under a file path, and convert attaches a listener that
 * records each finishing callback in events, then calls prepare and start in that order. The tests
 * check three outputs: the MP3 frame header and size, a WAV that keeps every PCM byte despite a
 * very long declared duration, and the ADTS header of an AAC file.
 */
package app.audio.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioConverterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> events = new ArrayList<>();

    /**
     * Writes a one-byte file so the path exists, then registers the track and a 500 ms duration
     * under that path; the extension is m4a for the latm mime and mp3 otherwise.
     */
    private String source(String mime, int sampleRate, int channels, byte[] samples) throws Exception {
        File input = folder.newFile("in." + (mime.endsWith("latm") ? "m4a" : "mp3"));
        Files.write(input.toPath(), new byte[]{1});
        MediaFormat format = MediaFormat.createAudioFormat(mime, sampleRate, channels);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(input.getPath()), format, samples);
        ShadowMediaMetadataRetriever.addMetadata(input.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "500");
        return input.getPath();
    }

    private boolean convert(String input, String output, AudioConverter.OutputFormat format) {
        AudioConverter converter = new AudioConverter(input, output, format, false, 0, -1);
        converter.setListener(new AudioConverter.ConvertListener() {
            public void onProgress(float progress) {
            }

            public void onFinished() {
                events.add("finished");
            }

            public void onCancelled() {
                events.add("cancelled");
            }

            public void onNoAudioTrack() {
                events.add("no audio");
            }

            public void onPrepareFailed() {
                events.add("prepare failed");
            }
        });
        // start runs only when prepare returned true, so a failed prepare gives false without
        // start ever being called; progress callbacks are ignored, so events holds only the
        // outcome callbacks.
        return converter.prepare() && converter.start();
    }

    @Test
    public void decodedPcmIsEncodedToMp3() throws Exception {
        // the "decoder" hands the samples on as 16-bit PCM: half a second of a 440 Hz tone
        byte[] pcm = new byte[22050];
        // 22050 bytes are 11025 16-bit samples, half a second at 22050 Hz; each sample is stored
        // low byte first.
        for (int i = 0; i < pcm.length / 2; i++) {
            short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 22050));
            pcm[2 * i] = (byte) value;
            pcm[2 * i + 1] = (byte) (value >> 8);
        }
        // The registered decoder copies each input buffer straight to its output, so the track's
        // bytes reach the encoder as PCM unchanged.
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(32768, 32768, (in, out) -> out.put(in)));
        String input = source("audio/mpeg", 22050, 1, pcm);
        File output = new File(folder.getRoot(), "out/song.mp3");
        output.getParentFile().mkdirs();

        boolean ok = convert(input, output.getPath(), AudioConverter.OutputFormat.OUT_PUT_MP3);
        assertTrue(ok);
        assertEquals("[finished]", events.toString());
        byte[] mp3 = Files.readAllBytes(output.toPath());
        // every PCM byte reached the encoder: about 2 KB for half a second at 32 kbps
        assertTrue(mp3.length > 1500);
        // an MPEG-2 layer III frame (22.05 kHz) in mono
        assertEquals((byte) 0xFF, mp3[0]);
        // Masking drops the lowest bit of the second header byte, so the check holds whether or
        // not the frame carries a CRC.
        assertEquals(0xF2, mp3[1] & 0xFE);
        // The top two bits of the fourth header byte hold the channel mode.
        assertEquals(3, (mp3[3] & 0xFF) >> 6);
        // Neither tmp.data nor tmp.wav may be left beside the output once the conversion has
        // finished.
        assertFalse(new File(output.getParentFile(), "tmp.data").exists());
        assertFalse(new File(output.getParentFile(), "tmp.wav").exists());
    }

    @Test
    public void aRecordingOfFortyMinutesIsConvertedWhole() throws Exception {
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(32768, 32768, (in, out) -> out.put(in)));
        String input = source("audio/mpeg", 22050, 1, new byte[22050]);
        // Overrides the 500 ms duration with 2,400,000 ms, which is forty minutes, while the track
        // still holds only 22050 bytes; the WAV must carry all of them, so the declared length
        // must not change how much is written.
        ShadowMediaMetadataRetriever.addMetadata(input, MediaMetadataRetriever.METADATA_KEY_DURATION, "2400000");
        File output = new File(folder.getRoot(), "out/song.wav");
        output.getParentFile().mkdirs();

        assertTrue(convert(input, output.getPath(), AudioConverter.OutputFormat.OUT_PUT_WAV));
        // the 44-byte header and every PCM byte
        assertEquals(44 + 22050, output.length());
    }

    @Test
    public void aacHeadersTellTheSourceRateAndChannels() throws Exception {
        // A 300-byte track of the latm mime at 48 kHz in mono; only the header of the output is
        // checked.
        String input = source("audio/mp4a-latm", 48000, 1, new byte[300]);
        File output = new File(folder.getRoot(), "song.aac");

        assertTrue(convert(input, output.getPath(), AudioConverter.OutputFormat.OUT_PUT_AAC));
        byte[] aac = Files.readAllBytes(output.toPath());
        assertEquals((byte) 0xFF, aac[0]);
        assertEquals((byte) 0xF9, aac[1]);
        // AAC LC, sampling index 3 (48 kHz), one channel
        assertEquals(1 << 6 | 3 << 2, aac[2] & 0xFF);
        // The top two bits of the fourth byte are the low bits of the channel count.
        assertEquals(1, (aac[3] & 0xFF) >> 6);
    }
}
