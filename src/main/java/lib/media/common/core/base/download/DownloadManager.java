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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The downloads of the app (music, magics, GIF groups): a file is fetched to tmpPath and renamed
 * to finalPath. Running downloads are known by their url; the listener hearing a download is the
 * one bound last to its key (the finalPath or the url, as the caller chose), so a recycled row can
 * take it over.
 */
public class DownloadManager {

    private static final DownloadManager INSTANCE = new DownloadManager();
    private final Set<String> running = ConcurrentHashMap.newKeySet();
    private final Map<String, DownloadListener> listeners = new ConcurrentHashMap<>();

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    public boolean isDownloading(String url) {
        return url != null && running.contains(url);
    }

    public void bindListener(DownloadListener listener, String key) {
        if (listener != null && key != null) {
            listeners.put(key, listener);
        }
    }

    /** A material listener, bound the same way: its end is progress equal to max. */
    public void bindListener(final core.lib.material.res.download.listener.DownloadListener listener, String key) {
        if (listener == null) {
            return;
        }
        bindListener(new DownloadListener() {
            @Override
            public void onStart() {
                listener.onStart();
            }

            @Override
            public void onProgress(int progress, int max) {
                listener.onProgress(Math.min(progress, max - 1), max);
            }

            @Override
            public void onError() {
                listener.onFailed();
            }

            @Override
            public void onSuccess() {
                listener.onProgress(1, 1);
            }
        }, key);
    }

    /** replace: the caller's flag; a download always replaces the file at finalPath. */
    public void download(boolean replace, Context context, final String url, final String tmpPath,
                         final String finalPath, DownloadListener listener) {
        bindListener(listener, finalPath);
        download(url, tmpPath, finalPath, finalPath, null);
    }

    /** Work on the downloaded file, done before the success is told. */
    public interface Then {
        void run(File file) throws IOException;
    }

    public void download(final String url, final String tmpPath, final String finalPath, final String key,
                         final Then then) {
        if (url == null || finalPath == null || !running.add(url)) {
            return;
        }
        report(key, -1, 0, null);
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                int end = -2;
                File tmp = new File(tmpPath);
                File target = new File(finalPath);
                try {
                    tmp.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(tmp)) {
                        fetch(url, out, key);
                    }
                    target.delete();
                    if (!tmp.renameTo(target)) {
                        throw new IOException("can't move " + tmp + " to " + target);
                    }
                    if (then != null) {
                        then.run(target);
                    }
                    end = -3;
                } catch (IOException e) {
                    e.printStackTrace();
                    tmp.delete();
                } finally {
                    report(key, end, 0, url);
                }
            }
        });
    }

    /** Copies what url serves to out; the listener bound to key (none if null) hears the bytes. */
    public void fetch(String url, OutputStream out, String key) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            int total = Math.max(1, connection.getContentLength());
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int done = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (key != null) {
                        report(key, done, total, null);
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * progress -1: started, -2: failed, -3: done, else bytes of max. An ended url leaves the
     * registry on the main thread as its listener is told, so the two never disagree there.
     */
    private void report(final String key, final int progress, final int max, final String ended) {
        TaskExecutor.MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (ended != null) {
                    running.remove(ended);
                }
                DownloadListener listener = listeners.get(key);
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
