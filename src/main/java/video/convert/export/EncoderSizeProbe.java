/*
 * Picks a width and height that the device's AVC encoder will configure with, by building a
 * MediaFormat for each candidate and trying MediaCodec.configure. probeWithVideo first reshapes
 * the requested size to the video's aspect ratio, keeping the longer requested side, and then
 * hands over to probe. The callback is invoked synchronously on the calling thread, exactly once:
 * onSize for the first accepted size, or onFailure.
 */
package video.convert.export;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

/**
 * Finds an output size the AVC encoder accepts: it tries the requested size, then smaller ones of
 * the same shape, 16 pixels narrower at a time, down to 16 pixels.
 */
public class EncoderSizeProbe {
    public interface Callback {
        void onSize(int width, int height);

        void onFailure();
    }

    /** As probe, with the shape of the video at path when it can be read (its rotation applied). */
    public void probeWithVideo(String path, int width, int height, int frameRate, int bitRate, int iFrameInterval, Callback callback) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // Missing or unparsable metadata throws here, and the catch then leaves the requested
            // width and height unchanged.
            int videoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int videoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            if ("90".equals(rotation) || "270".equals(rotation)) {
                int swap = videoWidth;
                videoWidth = videoHeight;
                videoHeight = swap;
            }
            // The larger requested side goes to the video's longer side. For example, 1280x720
            // requested for a 1080x1920 video gives 720x1280, since 1280 * 1080 / 1920 = 720 by
            // integer division.
            int side = Math.max(width, height);
            if (videoWidth >= videoHeight) {
                width = side;
                height = side * videoHeight / videoWidth;
            } else {
                height = side;
                width = side * videoWidth / videoHeight;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        probe(width, height, frameRate, bitRate, iFrameInterval, callback);
    }

    public void probe(int width, int height, int frameRate, int bitRate, int iFrameInterval, Callback callback) {
        float ratio = (float) height / width;
        // Widths are kept even and step down by 16. With 1280x720 the ratio is 0.5625, so a
        // rejected 1280x720 is followed by 1264x710, where 711 is rounded down to even. A width
        // under 16 goes straight to onFailure.
        for (int w = width & ~1; w >= 16; w -= 16) {
            int h = Math.round(w * ratio) & ~1;
            if (h >= 16 && accepts(w, h, frameRate, bitRate, iFrameInterval)) {
                callback.onSize(w, h);
                return;
            }
        }
        callback.onFailure();
    }

    private static boolean accepts(int width, int height, int frameRate, int bitRate, int iFrameInterval) {
        MediaCodec encoder = null;
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            // With no bit rate given, width * height * 4 bits per second is used: 1280 * 720 * 4 =
            // 3,686,400.
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate > 0 ? bitRate : width * height * 4);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            // configure throws for sizes or settings the encoder rejects, which counts as not
            // accepted. The encoder is released either way, so each try creates and frees one
            // codec.
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (encoder != null) {
                encoder.release();
            }
        }
    }
}
