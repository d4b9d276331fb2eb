package common.res.gif.online.manager.download;

import android.content.Context;

import com.editor.base.lib.resource.magic.MagicPathResolver;

import common.res.gif.online.listener.download.DownloadListener;

import java.io.File;

import lib.media.common.core.base.download.DownloadManager;

import org.cynefen.lib.filter.gpu.gifsticker.PlusGifRes;

/**
 * Downloads an online GIF group through the DownloadManager: the zip at the header's zipUrl is
 * unpacked into its dataPath folder. The listener bound last to a key (the zip URL) hears the
 * download.
 */
public class GifResDownloadManager {

    public GifResDownloadManager(Context context) {
    }

    public void bindListener(final DownloadListener listener, String key) {
        if (listener == null) {
            return;
        }
        DownloadManager.getInstance().bindListener(new lib.media.common.core.base.download.DownloadListener() {
            @Override
            public void onStart() {
                listener.onDownloadStart();
            }

            @Override
            public void onProgress(int progress, int max) {
                listener.onProgress(progress, max);
            }

            @Override
            public void onError() {
                listener.onDownloadFailure();
            }

            @Override
            public void onSuccess() {
                listener.onDownloadSuccess();
            }
        }, key);
    }

    public boolean isDownloading(PlusGifRes res) {
        return DownloadManager.getInstance().isDownloading(res.getZipUrl());
    }

    /** True once the group's folder holds its files. */
    public boolean isDownloaded(PlusGifRes res) {
        String[] files = res.getDataPath() == null ? null : new File(res.getDataPath()).list();
        return files != null && files.length > 0;
    }

    public void download(final PlusGifRes res, DownloadListener listener, Context context) {
        bindListener(listener, res.getZipUrl());
        if (res.getDataPath() != null) {
            final File dir = new File(res.getDataPath());
            DownloadManager.getInstance().download(res.getZipUrl(), dir + ".zip.tmp", dir + ".zip", res.getZipUrl(),
                    zip -> MagicPathResolver.unpack(zip, dir));
        }
    }
}
