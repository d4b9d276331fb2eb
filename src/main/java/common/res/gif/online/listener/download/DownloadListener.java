package common.res.gif.online.listener.download;

/** Hears the download of an online GIF group, on the main thread. */
public interface DownloadListener {
    void onDownloadStart();

    void onProgress(int current, int total);

    void onDownloadSuccess();

    void onDownloadFailure();
}
