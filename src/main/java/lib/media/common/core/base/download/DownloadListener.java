package lib.media.common.core.base.download;

/**
 * Progress of one file download, called on the main thread.
 */
public interface DownloadListener {

    void onStart();

    void onProgress(int progress, int max);

    void onError();

    void onSuccess();
}
