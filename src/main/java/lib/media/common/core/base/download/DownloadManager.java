package lib.media.common.core.base.download;

import android.content.Context;

import com.editor.base.lib.task.TaskExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file to tmpPath and renames it to finalPath. Running downloads are known by their
 * url; the listener hearing a download is bound by its finalPath, so a recycled row can take it
 * over.
 */
public class DownloadManager {

    private static final DownloadManager INSTANCE = new DownloadManager();
    private final Map<String, String> pathsByUrl = new ConcurrentHashMap<>();
    private final Map<String, DownloadListener> listeners = new ConcurrentHashMap<>();

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    public boolean isDownloading(String url) {
        return url != null && pathsByUrl.containsKey(url);
    }

    public void bindListener(DownloadListener listener, String localPath) {
        if (listener != null && localPath != null) {
            listeners.put(localPath, listener);
        }
    }

    /** replace: the caller's flag; a download always replaces the file at finalPath. */
    public void download(boolean replace, Context context, final String url, final String tmpPath,
                         final String finalPath, DownloadListener listener) {
        bindListener(listener, finalPath);
        if (url == null || finalPath == null || pathsByUrl.putIfAbsent(url, finalPath) != null) {
            return;
        }
        report(finalPath, -1, 0);
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    fetch(url, new File(tmpPath), new File(finalPath));
                    report(finalPath, -3, 0);
                } catch (IOException e) {
                    e.printStackTrace();
                    new File(tmpPath).delete();
                    report(finalPath, -2, 0);
                } finally {
                    pathsByUrl.remove(url);
                }
            }
        });
    }

    private void fetch(String url, File tmp, File target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            int total = Math.max(1, connection.getContentLength());
            tmp.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[8192];
                int done = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    report(target.getPath(), done, total);
                }
            }
        } finally {
            connection.disconnect();
        }
        target.delete();
        if (!tmp.renameTo(target)) {
            throw new IOException("can't move " + tmp + " to " + target);
        }
    }

    /** progress -1: started, -2: failed, -3: done, else bytes of max. */
    private void report(final String path, final int progress, final int max) {
        TaskExecutor.MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                DownloadListener listener = listeners.get(path);
                if (listener == null) {
                    return;
                }
                if (progress == -1) {
                    listener.onStart();
                } else if (progress == -2) {
                    listener.onError();
                } else if (progress == -3) {
                    listener.onSuccess();
                } else {
                    listener.onProgress(progress, max);
                }
            }
        });
    }
}
