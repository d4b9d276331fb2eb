package base.material.common.net.resource.download;

/** Told how the download of a resource goes. */
public interface DownloadCallback {

    void onDownloadStart();

    void onProgress(int progress, int max);

    void onDownloadSuccess();

    void onDownloadFailed();
}
