package common.core.media.codec.encode.recorder;

/** What the recorders share. */
public abstract class EncoderBase {
    /** Progress of the last stage of a recording, 0..1. */
    public interface ProgressListener {
        void onProgress(float progress);
    }
}
