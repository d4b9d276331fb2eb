package common.res.gif.online.manager.download;

import android.content.Context;

import com.editor.base.lib.resource.magic.MagicPathResolver;
import com.editor.base.lib.task.TaskExecutor;

import common.res.gif.online.listener.download.DownloadListener;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.cynefen.lib.filter.gpu.gifsticker.PlusGifRes;

/**
 * Downloads an online GIF group: the zip at the header's zipUrl is unpacked into its dataPath
 * folder. Listeners are kept per key (the zip URL), so the one bound last hears the download.
 */
public class GifResDownloadManager {

    private static final Map<String, DownloadListener> LISTENERS = new ConcurrentHashMap<>();
    private static final Set<String> DOWNLOADING = ConcurrentHashMap.newKeySet();

    public GifResDownloadManager(Context context) {
    }

    public void bindListener(DownloadListener listener, String key) {
        if (listener != null && key != null) {
            LISTENERS.put(key, listener);
        }
    }

    public boolean isDownloading(PlusGifRes res) {
        return res.getZipUrl() != null && DOWNLOADING.contains(res.getZipUrl());
    }

    /** True once the group's folder holds its files. */
    public boolean isDownloaded(PlusGifRes res) {
        String[] files = res.getDataPath() == null ? null : new File(res.getDataPath()).list();
        return files != null && files.length > 0;
    }

    public void download(final PlusGifRes res, DownloadListener listener, Context context) {
        final String url = res.getZipUrl();
        bindListener(listener, url);
        if (url == null || res.getDataPath() == null || !DOWNLOADING.add(url)) {
            return;
        }
        report(url, -1, 0);
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    MagicPathResolver.unpack(url, new File(res.getDataPath()), new MagicPathResolver.Progress() {
                        @Override
                        public void onProgress(int done, int max) {
                            report(url, done, max);
                        }
                    });
                    report(url, -3, 0);
                } catch (IOException e) {
                    e.printStackTrace();
                    report(url, -2, 0);
                } finally {
                    DOWNLOADING.remove(url);
                }
            }
        });
    }

    /** current -1: started, -2: failed, -3: done, else progress of total. */
    private static void report(final String url, final int current, final int total) {
        TaskExecutor.MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                DownloadListener listener = LISTENERS.get(url);
                if (listener == null) {
                    return;
                }
                if (current == -1) {
                    listener.onDownloadStart();
                } else if (current == -2) {
                    listener.onDownloadFailure();
                } else if (current == -3) {
                    listener.onDownloadSuccess();
                } else {
                    listener.onProgress(current, total);
                }
            }
        });
    }
}
