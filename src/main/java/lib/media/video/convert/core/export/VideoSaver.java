/*
 * Wraps one VideoConvertTask built from a VideoConvertParam; callers set the cut offset and a
 * listener, then start the export, and later cancel or release it, each call going to the task.
 * prepare only reports whether the param has at least one input and an output path, and start does
 * not check it, so callers test prepare first.
 */
package lib.media.video.convert.core.export;

import android.content.Context;

import org.aurona.slideshow.save.VideoConvertParam;

import video.convert.export.VideoConvertTask;

/**
 * Saves the clips of a VideoConvertParam as one video (the save service's procMode 3) through
 * the editor export, VideoConvertTask.
 */
public class VideoSaver {
    public interface ExportListener {
        /** The decoder could not be made. */
        void onStart();

        /** The video is saved. */
        void onPause();

        void onProgress(float progress);

        void onFailure();

        void onUnsupportedFormat();

        void onNoVideoTrack();
    }

    /**
     * The param is kept only for prepare's check; the task reads its own reference.
     */
    private final VideoConvertParam param;
    private final VideoConvertTask task;

    public VideoSaver(Context context, VideoConvertParam param) {
        this.param = param;
        task = new VideoConvertTask(context, param);
    }

    public void setCutOffset(int offset) {
        task.setCutOffset(offset);
    }

    public void setListener(final ExportListener listener) {
        // The task's four callbacks are passed straight to listener when the task calls them, so
        // listener must not be null.
        task.setListener(new VideoConvertTask.ExportListener() {
            @Override
            public void onStart() {
                listener.onStart();
            }

            @Override
            public void onPause() {
                listener.onPause();
            }

            @Override
            public void onProgress(float progress) {
                listener.onProgress(progress);
            }

            @Override
            public void onFailure() {
                listener.onFailure();
            }
        });
    }

    /** false when there is nothing to save. */
    public boolean prepare() {
        return param.inputResList != null && !param.inputResList.isEmpty() && param.outputPath != null;
    }

    public void start() {
        task.startExport();
    }

    public void cancel() {
        task.cancelAudioCompose();
    }

    public void release() {
        task.release();
    }
}
