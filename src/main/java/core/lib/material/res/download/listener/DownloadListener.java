package core.lib.material.res.download.listener;

/**
 * Progress of a material download, called on the main thread.
 */
public interface DownloadListener {

    void onStart();

    void onFailed();

    /** progress of max bytes; progress equals max once the material is in place. */
    void onProgress(int progress, int max);

    void onCancel();
}
